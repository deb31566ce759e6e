/*
 * Extends the Quartz Job contract so a scheduled job exposes its task, runs it directly and names
 * its entity.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifTask;

import org.quartz.Job;

public interface IiifQuartzJob extends Job {
    public IiifTask getTask();
    public void setTask(IiifTask theTask);
    public void execute() throws Exception;
    public String getClassName();
}
