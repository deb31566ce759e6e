package com.talrabex.las.command;

/**
 * When a task runs: a cron expression, or the parts CronService builds one from (seconds,
 * minutes, hours, and either days of the week or months and days of the month).
 */
public interface Schedule {

	public String getCronExpression();

	public void setCronExpression(String cronExpression);

	public String[] getSeconds();

	public String[] getMinutes();

	public String[] getHours();

	public boolean isWeekly();

	public String[] getDayOfWeek();

	public String[] getDayOfMonth();

	public String[] getMonth();
}
