package com.talrabex.las.task;

import com.talrabex.las.command.SchedulerInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A task scheduled in Quartz: its settings (the SchedulerInformation it was scheduled with), its
 * status, the time of its last successful run and the log of its runs and scheduling changes.
 */
public class ScheduledTask extends AbstractTask {

	protected SchedulerInformation schedulerInformation = null;
	protected Date lastSuccessTime = null;
	protected List<TaskLog> taskLogs = Collections.synchronizedList(new ArrayList<TaskLog>());

	public SchedulerInformation getSchedulerInformation() { return schedulerInformation; }
	public void setSchedulerInformation(SchedulerInformation si) { this.schedulerInformation = si; }
	public Date getLastSuccessTime() { return lastSuccessTime; }
	public void setLastSuccessTime(Date d) { this.lastSuccessTime = d; }
	public List<TaskLog> getTaskLogs() { return taskLogs; }

	public String toString() {
		return "ScheduledTask[" + id + ", " + name + ", " + status + "]";
	}
}
