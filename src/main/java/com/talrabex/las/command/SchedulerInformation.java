/*
 * Carries one task's settings as a serializable bean: each field is set and read through a plain
 * accessor with no checks or conversion, and the array setters keep the very array passed in, so
 * later changes to that array show through the getter. Implementing Schedule lets schedule code
 * read the cron expression and its parts from the same object that holds the task and collection
 * details. Unset references stay null, collectionId stays 0, weekly starts true and
 * sameTaskAlreadyScheduled starts false.
 */
package com.talrabex.las.command;

import java.io.Serializable;

/**
 * The form and the stored settings of one LAS task: what it is (task name and type), whose
 * collection it works on (user server, user, institution, collection, vc id), the fields chosen
 * for the who/what/where/when, title and summary of the index, and when it runs (a cron
 * expression or its parts, see CronService).
 */
public class SchedulerInformation implements Serializable, Schedule {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A Long, so it stays null until a task id is set, unlike collectionId, which cannot be
	 * absent.
	 */
	protected Long taskId = null;
	protected String taskName = null;
	/** loader, archiver, collection-index-creator or archiver-collection-index-creator */
	protected String taskType = null;
	protected String userServerAddress = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * CollectionIndexCreator matches this against each archive's institution id with
	 * StringUtils.equals, so a null here matches only an archive whose institution id is also
	 * null.
	 */
	protected String institutionId = null;
	/**
	 * Primitive, so an unset id reads as 0. CollectionIndexCreator turns it into a decimal string
	 * and compares that exactly with the archive's collection id: 42 matches "42" but not "042".
	 */
	protected long collectionId = 0;
	protected String vcId = null;
	protected String collectionName = null;
	/**
	 * CollectionIndexCreator reads every *.zip file directly in this directory, in sorted name
	 * order. If the path cannot be listed, or is null, the task fails with its collection-index
	 * error.
	 */
	protected String directoryPath = null;
	protected String targetURL = null;
	protected String headerGraphicURL = null;
	protected String[] availableHeaderGraphicURLs = null;
	/**
	 * The field lists and the display name lists below are stored independently, and nothing in
	 * this class keeps their lengths or order in step.
	 */
	protected String[] whatFields = null;
	protected String[] whoFields = null;
	protected String[] whereFields = null;
	protected String[] whenFields = null;
	protected String[] titleFields = null;
	protected String[] summaryFields = null;
	protected String[] whatFieldDisplayNames = null;
	protected String[] whoFieldDisplayNames = null;
	protected String[] whereFieldDisplayNames = null;
	protected String[] whenFieldDisplayNames = null;
	protected String[] titleFieldDisplayNames = null;
	protected String[] summaryFieldDisplayNames = null;
	/**
	 * Stored apart from the seconds-to-month parts: setting the expression does not update the
	 * parts, and setting the parts does not update the expression.
	 */
	protected String cronExpression = null;
	protected String[] seconds = null;
	protected String[] minutes = null;
	protected String[] hours = null;
	/**
	 * Starts true, so until setWeekly(false) is called the schedule reports itself weekly and the
	 * day-of-week part is the one that applies. dayOfMonth and month are kept either way.
	 */
	protected boolean weekly = true;
	protected String[] dayOfWeek = null;
	protected String[] dayOfMonth = null;
	protected String[] month = null;
	/**
	 * Starts false. Only its setter changes it, and nothing else in this class reads it.
	 */
	protected boolean sameTaskAlreadyScheduled = false;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long v) {
		this.taskId = v;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String v) {
		this.taskName = v;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String v) {
		this.taskType = v;
	}

	public String getUserServerAddress() {
		return userServerAddress;
	}

	public void setUserServerAddress(String v) {
		this.userServerAddress = v;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String v) {
		this.userName = v;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String v) {
		this.password = v;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String v) {
		this.institutionId = v;
	}

	public long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(long v) {
		this.collectionId = v;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String v) {
		this.vcId = v;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String v) {
		this.collectionName = v;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public void setDirectoryPath(String v) {
		this.directoryPath = v;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public void setTargetURL(String v) {
		this.targetURL = v;
	}

	public String getHeaderGraphicURL() {
		return headerGraphicURL;
	}

	public void setHeaderGraphicURL(String v) {
		this.headerGraphicURL = v;
	}

	public String[] getAvailableHeaderGraphicURLs() {
		return availableHeaderGraphicURLs;
	}

	public void setAvailableHeaderGraphicURLs(String[] v) {
		this.availableHeaderGraphicURLs = v;
	}

	public String[] getWhatFields() {
		return whatFields;
	}

	public void setWhatFields(String[] v) {
		this.whatFields = v;
	}

	public String[] getWhoFields() {
		return whoFields;
	}

	public void setWhoFields(String[] v) {
		this.whoFields = v;
	}

	public String[] getWhereFields() {
		return whereFields;
	}

	public void setWhereFields(String[] v) {
		this.whereFields = v;
	}

	public String[] getWhenFields() {
		return whenFields;
	}

	public void setWhenFields(String[] v) {
		this.whenFields = v;
	}

	public String[] getTitleFields() {
		return titleFields;
	}

	public void setTitleFields(String[] v) {
		this.titleFields = v;
	}

	public String[] getSummaryFields() {
		return summaryFields;
	}

	public void setSummaryFields(String[] v) {
		this.summaryFields = v;
	}

	public String[] getWhatFieldDisplayNames() {
		return whatFieldDisplayNames;
	}

	public void setWhatFieldDisplayNames(String[] v) {
		this.whatFieldDisplayNames = v;
	}

	public String[] getWhoFieldDisplayNames() {
		return whoFieldDisplayNames;
	}

	public void setWhoFieldDisplayNames(String[] v) {
		this.whoFieldDisplayNames = v;
	}

	public String[] getWhereFieldDisplayNames() {
		return whereFieldDisplayNames;
	}

	public void setWhereFieldDisplayNames(String[] v) {
		this.whereFieldDisplayNames = v;
	}

	public String[] getWhenFieldDisplayNames() {
		return whenFieldDisplayNames;
	}

	public void setWhenFieldDisplayNames(String[] v) {
		this.whenFieldDisplayNames = v;
	}

	public String[] getTitleFieldDisplayNames() {
		return titleFieldDisplayNames;
	}

	public void setTitleFieldDisplayNames(String[] v) {
		this.titleFieldDisplayNames = v;
	}

	public String[] getSummaryFieldDisplayNames() {
		return summaryFieldDisplayNames;
	}

	public void setSummaryFieldDisplayNames(String[] v) {
		this.summaryFieldDisplayNames = v;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String v) {
		this.cronExpression = v;
	}

	public String[] getSeconds() {
		return seconds;
	}

	public void setSeconds(String[] v) {
		this.seconds = v;
	}

	public String[] getMinutes() {
		return minutes;
	}

	public void setMinutes(String[] v) {
		this.minutes = v;
	}

	public String[] getHours() {
		return hours;
	}

	public void setHours(String[] v) {
		this.hours = v;
	}

	public boolean isWeekly() {
		return weekly;
	}

	public void setWeekly(boolean v) {
		this.weekly = v;
	}

	public String[] getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String[] v) {
		this.dayOfWeek = v;
	}

	public String[] getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String[] v) {
		this.dayOfMonth = v;
	}

	public String[] getMonth() {
		return month;
	}

	public void setMonth(String[] v) {
		this.month = v;
	}

	public boolean getSameTaskAlreadyScheduled() {
		return sameTaskAlreadyScheduled;
	}

	public void setSameTaskAlreadyScheduled(boolean v) {
		this.sameTaskAlreadyScheduled = v;
	}

}
