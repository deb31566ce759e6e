package com.talrabex.las.task;

/**
 * A scheduled LAS task (loader, archiver, index creator): its id, its name (the Quartz job name)
 * and its status (active, inactive, in-progress, deleted).
 */
public interface Task {

	public Long getId();

	public String getName();

	public String getStatus();
}
