/*
 * Holds two optional task criteria, taskId and taskName, each null until set; the accessors store
 * and return them unchanged.
 */
package com.talrabex.las.command;

import java.io.Serializable;

/**
 * Selects scheduled tasks (QueryService): by id or by name.
 */
public class TaskQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Long taskId = null;
	protected String taskName = null;

	public Long getTaskId() { return taskId; }
	public void setTaskId(Long id) { this.taskId = id; }
	public String getTaskName() { return taskName; }
	public void setTaskName(String name) { this.taskName = name; }
}
