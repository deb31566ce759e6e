package com.talrabex.las.command;

import java.io.Serializable;

/**
 * Selects task log entries (QueryService): of a task and/or of a collection.
 */
public class TaskLogQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Long taskId = null;
	protected Long collectionId = null;

	public Long getTaskId() { return taskId; }
	public void setTaskId(Long id) { this.taskId = id; }
	public Long getCollectionId() { return collectionId; }
	public void setCollectionId(Long id) { this.collectionId = id; }
}
