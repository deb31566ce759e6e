/*
 * One entry in a task's run history, holding start and end times, a result code and notes, linked
 * to the task it belongs to.
 */
package com.selmevia.publisher.distribution.task;

import java.io.Serializable;
import java.util.Date;

public class IiifTaskLog implements Serializable {

	private static final long serialVersionUID = -7023790133332954282L;

	/**
	 * These are result codes: the scheduler service records SCHEDULED or RESCHEDULED when it
	 * schedules a job, and records a deleted job with the text deleted.
	 */
	public static final String COMPLETED = "completed";
	public static final String RUN_IMMEDIATELY_COMPLETED = "run-immediately-completed";
	public static final String SCHEDULED = "scheduled";
	public static final String DELETED = "deleted";
	public static final String RESCHEDULED = "rescheduled";
	
	protected Long id = null;
	protected int index = 0;
	protected Date startTime = null;
	protected Date endTime = null;
	/**
	 * Transient, so a deserialized log has a null parent until setParent is called again.
	 */
	protected transient IiifTask parent = null;
	protected String result = null;
	protected String notes = null;

	public void setId(Long id) {
		this.id = id;
	}

	public void setParent(IiifTask task) {
		this.parent = task;
	}

	public IiifTask getParent() {
		return parent;
	}

	public Long getId() {
		return id;
	}
	
	/**
	 * Throws NullPointerException when no parent is set.
	 */
	public Long getTaskId() {
		return parent.getId();
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String logs) {
		this.notes = logs;
	}


	

	

}
