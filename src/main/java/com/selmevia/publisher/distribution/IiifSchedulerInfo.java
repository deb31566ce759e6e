/*
 * Holds the settings of one scheduled task as a serializable bean: its identity and description,
 * the collection it concerns, a cron expression, separate hour, minute, second, day and month
 * selections, and flags for immediate runs, duplicates and reloads. Each getter returns its field
 * as stored and each setter replaces it, with no checks or conversion. So cronExpression and the
 * selection arrays are kept apart, and nothing here derives one from the other. The upper-case
 * String constants are key names whose values equal their own names, while ACTIVE and INACTIVE are
 * status values.
 */
package com.selmevia.publisher.distribution;

import com.talrabex.las.command.Schedule;

import java.io.Serializable;

public class IiifSchedulerInfo implements Serializable, Schedule
{

  /**
   * Kept fixed so serialized instances still load after changes that Java serialization treats as
   * compatible.
   */
  private static final long serialVersionUID = -3144280985575964500L;

  public static final String TASK_NAME = "TASK_NAME";

  public static final String TASK_TYPE = "TASK_TYPE";

  public static final String DESCRIPTION = "DESCRIPTION";

  public static final String ID = "ID";

  public static final String URI = "URI";

  public static final String COLLECTION_ID = "COLLECTION_ID";

  public static final String COLLECTION_NAME = "COLLECTION_NAME";

  public static final String INSTITUTION_NAME = "INSTITUTION_NAME";

  public static final String COLLECTION_TYPE = "COLLECTION_TYPE";

  public static final String CRON_EXPRESSION = "CRON_EXPRESSION";

  public static final String RUN_SCHEDULED_TASK_IMMEDIATELY = "RUN_SCHEDULED_TASK_IMMEDIATELY";

  public static final String STATUS = "STATUS";

  /**
   * Status values; a new instance starts with ACTIVE.
   */
  public static final String ACTIVE = "active";

  public static final String INACTIVE = "inactive";

  /**
   * Boxed so it can be null, which it is until setTaskId is called.
   */
  protected Long taskId = null;

  protected String taskName = null;

  protected String description = null;

  protected String uri = null;

  /**
   * Kept as text here, while CollectionDistribution takes collection ids as long values.
   */
  protected String collectionId = null;

  protected String collectionName = null;

  protected String institutionName = null;

  protected String collectionType = null;

  /**
   * Starts as an empty string, unlike the other String fields, which start null.
   */
  protected String taskType = "";

  /**
   * The arrays are kept by reference: setters store the caller's array and getters return that
   * same array, so changing its elements changes this object's state.
   */
  protected String[] hours = null;

  protected String[] minutes = null;

  protected String[] seconds = null;

  /**
   * Defaults to true; nothing in this class ties it to dayOfWeek or dayOfMonth, which are set
   * separately.
   */
  protected boolean weekly = true;

  protected String[] dayOfWeek = null;

  protected String[] dayOfMonth = null;

  protected String[] month = null;

  protected String cronExpression = null;

  protected boolean runScheduledTaskImmediately = false;

  /**
   * These flags start false and change only through their setters, whose getters use the get
   * prefix rather than is.
   */
  protected boolean sameTaskAlreadyScheduled = false;

  protected String status = ACTIVE;

  protected boolean reload = false;


  public void setTaskId(Long theTaskId) {
    this.taskId = theTaskId;
  }

  public Long getTaskId() {
    return this.taskId;
  }

  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String theTaskName) {
    this.taskName = theTaskName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String theDescription) {
    this.description = theDescription;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String c) {
    this.collectionName = c;
  }

  public String getCronExpression() {
    return cronExpression;
  }

  public void setCronExpression(String theCronExpression) {
    this.cronExpression = theCronExpression;
  }

  public void setHours(String[] theHours) {
    this.hours = theHours;
  }

  public String[] getHours() {
    return this.hours;
  }

  /**
   * @param theMinutes the minutes to set
   */
  public void setMinutes(String[] theMinutes) {
    this.minutes = theMinutes;
  }

  /**
   * @return the minutes
   */
  public String[] getMinutes() {
    return this.minutes;
  }

  /**
   * @param theSeconds the seconds to set
   */
  public void setSeconds(String[] theSeconds) {
    this.seconds = theSeconds;
  }

  /**
   * @return the seconds
   */
  public String[] getSeconds() {
    return this.seconds;
  }



  public void setWeekly(boolean b) {
    this.weekly = b;
  }

  /**
   * @return the weekly
   */
  public boolean isWeekly() {
    return this.weekly;
  }

  /**
   * @param theDayOfWeek the dayOfWeek to set
   */
  public void setDayOfWeek(String[] theDayOfWeek) {
    this.dayOfWeek = theDayOfWeek;
  }

  /**
   * @return the dayOfWeek
   */
  public String[] getDayOfWeek() {
    return this.dayOfWeek;
  }

  /**
   * @param theDayOfMonth the dayOfMonth to set
   */
  public void setDayOfMonth(String[] theDayOfMonth) {
    this.dayOfMonth = theDayOfMonth;
  }

  /**
   * @return the dayOfMonth
   */
  public String[] getDayOfMonth() {
    return this.dayOfMonth;
  }

  /**
   * @param theMonth the month to set
   */
  public void setMonth(String[] theMonth) {
    this.month = theMonth;
  }

  /**
   * @return the month
   */
  public String[] getMonth() {
    return this.month;
  }

  /**
   * @param b the runScheduledTaskImmediately to set
   */
  public void setRunScheduledTaskImmediately(boolean b) {
    this.runScheduledTaskImmediately = b;
  }

  /**
   * @return the runScheduledTaskImmediately
   */
  public boolean isRunScheduledTaskImmediately() {
    return this.runScheduledTaskImmediately;
  }

  /**
   * Stored as given, null included; nothing limits it to ACTIVE or INACTIVE.
   */
  public void setStatus(String s) {
    this.status = s;
  }

  public String getStatus() {
    return this.status;
  }

  public void setTaskType(String t) {
    this.taskType = t;
  }

  public String getTaskType() {
    return this.taskType;
  }

  public boolean getSameTaskAlreadyScheduled() {
    return this.sameTaskAlreadyScheduled;
  }

  public void setSameTaskAlreadyScheduled(boolean b) {
    this.sameTaskAlreadyScheduled = b;
  }

  public boolean getReload() {
    return this.reload;
  }

  public void setReload(boolean b) {
    this.reload = b;
  }

  /**
   * @return the uri
   */
  public String getUri() {
    return uri;
  }

  /**
   * @param uri the uri to set
   */
  public void setUri(String uri) {
    this.uri = uri;
  }

  /**
   * @return the collectionId
   */
  public String getCollectionId() {
    return collectionId;
  }

  /**
   * @param collectionId the collectionId to set
   */
  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  /**
   * @return the institutionName
   */
  public String getInstitutionName() {
    return institutionName;
  }

  /**
   * @param institutionName the institutionName to set
   */
  public void setInstitutionName(String institutionName) {
    this.institutionName = institutionName;
  }

  /**
   * @return the collectionType
   */
  public String getCollectionType() {
    return collectionType;
  }

  /**
   * @param collectionType the collectionType to set
   */
  public void setCollectionType(String collectionType) {
    this.collectionType = collectionType;
  }





}
