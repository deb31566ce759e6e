package com.talrabex.las.task;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a task's log (taskId names the task): when a run (or a scheduling change) started and ended, its result
 * code and notes.
 */
public class TaskLog implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Long id = null;
	protected Long taskId = null;
	protected Date startTime = null;
	protected Date endTime = null;
	protected String result = null;
	protected String notes = null;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public Long getTaskId() { return taskId; }
	public void setTaskId(Long id) { this.taskId = id; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date d) { this.startTime = d; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date d) { this.endTime = d; }
	public String getResult() { return result; }
	public void setResult(String r) { this.result = r; }
	public String getNotes() { return notes; }
	public void setNotes(String n) { this.notes = n; }
}
