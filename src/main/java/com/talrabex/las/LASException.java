/*
 * A checked exception for the LAS package that can carry, besides the usual message and cause, an
 * optional error code string. The code is not set by any constructor: a caller builds the
 * exception and then calls setErrorCode, usually with one of the public constants, and a handler
 * reads it back with getErrorCode. Until that happens the code is null, so handlers must allow for
 * a missing code. Each constant's value is a dotted "error." key, and a handler matching on a code
 * must compare against the constant, since several values do not spell out the constant's name.
 */
package com.talrabex.las;

/**
 * LASException is a generic exception class for showing error in various places of the <br>
 * LAS package. <br>
 */
//////////////////////////////////////////////////////////////////////////////////////////
public class LASException extends Exception {

    //Constants for error codes.
    public static final String ERROR_USER_SERVER_LOGIN =
            "error.user-server-login";
    /**
     * Codes for login and connection setup: a failed login to the user server, or a missing server
     * address or VC id.
     */
    public static final String ERROR_USER_SERVER_ADDRESS_REQUIRED =
            "error.user-server-address-required";
    public static final String ERROR_VC_ID_REQUIRED =
            "error.vc-id-required";
    public static final String ERROR_THEME_REQUIRED =
            "error.theme-required";
    public static final String ERROR_HEADER_GRAPHIC_URL_REQUIRED =
            "error.header-graphic-url-required";
    /**
     * Codes for required descriptive fields; the who, what, where, when, title and summary fields
     * each have their own code.
     */
    public static final String ERROR_WHO_FIELD_REQUIRED =
            "error.who-field-required";
    public static final String ERROR_WHAT_FILED_REQUIRED =
            "error.what-field-required";
    public static final String ERROR_WHERE_FIELD_REQUIRED =
            "error.where-field-required";
    public static final String ERROR_WHEN_FIELD_REQUIERD =
            "error.when-field-required";
    public static final String ERROR_TITLE_FIELD_REQUIRED =
            "error.title-field-required";
    public static final String ERROR_SUMMARY_FIELD_REQUIRED =
            "error.summary-field-required";
    public static final String ERROR_USER_GROUP_REQUIRED =
            "error.user-group-required";
    /**
     * The value here is "error.access-level-requied", not a hyphenated copy of the constant name,
     * so matching must use the constant.
     */
    public static final String ERROR_ACCESS_LEVEL_REQUIRED =
            "error.access-level-requied";
    /**
     * Codes for output and file problems: directory creation, file names, zip set-up and writing,
     * and input errors.
     */
    public static final String ERROR_DIRECTORY_PATH_REQUIRED =
            "error.directory-path-required";
    public static final String ERROR_COULD_NOT_CREATE_DEST_DIR =
            "error.could-not-create-dest-dir";
    public static final String ERROR_INVALID_FILE_NAME =
            "error.invalid-file-name";
    public static final String ERROR_NO_OUTPUT_FILE_NAME =
            "error.no-output-file-name";
    /**
     * The value "error.init-output-zip-file" omits the word "cannot" from the constant name.
     */
    public static final String ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE =
            "error.init-output-zip-file";
    /**
     * ERROR_OUTPUT maps to "error.while-writing", a value unrelated to the constant name.
     */
    public static final String ERROR_OUTPUT =
            "error.while-writing";
    public static final String ERROR_FILE_NAME_REQUIRED_FOR_ZIP =
            "error.file-name-required-for-zip";
    public static final String ERROR_INPUT =
            "error.input";
    public static final String ERROR_INVALID_COLLECTION_SELECTED =
            "error.invalid-collection-selected";
    public static final String ERROR_NO_COLLECTION_SELECTED =
            "error.no-collection-selected";
    public static final String ERROR_ACCESS_ENTITY =
            "error.access-entity";
    public static final String ERROR_ARCHIVE_IO_ERROR =
            "error.archive-io-error";
    public static final String ERROR_ARCHIVE_BUILDING_TEMPLATE =
            "error.archive-building-template";
    /**
     * Codes for scheduling, rescheduling and deleting jobs, including a job that does not exist
     * and a bad cron expression.
     */
    public static final String ERROR_SCHEDULE =
            "error.schedule";
    public static final String ERROR_RESCHEDULE =
            "error.reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_RESCHEDULE =
            "error.specified-job-does-not-exist-for-reschedule";
    public static final String ERROR_SPECIFIED_JOB_DOES_NOT_EXIST_FOR_DELETE =
            "error.specified-job-does-not-exist-for-delete";
    public static final String ERROR_DELETE_SCHEDULED_JOB =
            "error.delete-scheduled-job";
    public static final String ERROR_CRON_EXPRESSION =
            "error.cron-expression";
    /**
     * Codes for authentication and access, from a rejected login to a user lacking permission.
     */
    public static final String ERROR_USER_AUTHENTICATION =
            "error.user-authentication";
    public static final String ERROR_INVALID_LOGIN =
            "error.invalid-login";
    public static final String ERROR_INVALID_LOGIN_FROM_STUDIO =
            "error.invalid-login-from-studio";
    public static final String ERROR_RELOGIN_REQUIRED =
            "error.relogin-required";
    public static final String ERROR_USER_DOES_NOT_HAVE_PERMISSION =
            "error.user-does-not-have-permission";
    /**
     * Codes for a bad protocol, a bad URL, or a failed URL connection.
     */
    public static final String ERROR_INVALID_PROTOCOL =
            "error.invalid-protocol";
    public static final String ERROR_INVALID_URL =
            "error.invalid-url";
    public static final String ERROR_URL_CONNECTION =
            "error.url-connection";
    public static final String ERROR_USER_NAME_REQUIRED =
            "error.user-name-required";
    public static final String ERROR_PASSWORD_REQUIRED =
            "error.password-required";
    public static final String ERROR_INSTITUTION_ID_REQUIRED =
            "error.institution-id-required";
    public static final String ERROR_COLLECTION_ID_REQUIRED =
            "error.collection-id-required";
    /**
     * Codes for database queries on scheduled tasks and their logs.
     */
    public static final String ERROR_DB_RECORDING_TASK_AND_OR_TASK_LOG =
            "error.db-recording-task-and-or-task-log";
    public static final String ERROR_QUERY_NUMBER_OF_SCHEDULED_TASKS =
            "error.query-number-of-scheduled-tasks";
    public static final String ERROR_QUERY_SCHEDULED_TASK_LIST =
            "error.query-scheduled-task-list";
    public static final String ERROR_QUERY_TASK_LOG =
            "error.query-task-log";
    public static final String ERROR_QUERY_TASK_LOG_LIST =
            "error.query-task-log-list";
    /**
     * These two values use underscores ("error.query_task_name", "error.query_task_id") while the
     * others use hyphens, so a code cannot be rebuilt from the constant name by a rule.
     */
    public static final String ERROR_QUERY_TASK_NAME =
            "error.query_task_name";
    public static final String ERROR_QUERY_TASK_ID =
            "error.query_task_id";
    /**
     * Codes for the time fields of a schedule. Each of day of week, day of month, seconds,
     * minutes, hours and month has one code for a value that is not valid and one for a value out
     * of bound.
     */
    public static final String ERROR_DAY_OF_WEEK_OUT_OF_BOUND =
            "error.day-of-week-out-of-bound";
    public static final String ERROR_DAY_OF_MONTH_OUT_OF_BOUND =
            "error.day-of-month-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_DAY_OF_WEEK =
            "error.invalid-value-for-day-of-week";
    public static final String ERROR_INVALID_VALUE_FOR_DAY_OF_MONTH =
            "error.invalid-value-for-day-of-month";
    public static final String ERROR_INVALID_VALUE_FOR_SECONDS =
            "error.invalid-value-for-seconds";
    public static final String ERROR_SECONDS_OUT_OF_BOUND =
            "error.seconds-out-of-bound";
    public static final String ERROR_MINUTES_OUT_OF_BOUND =
            "error.minutes-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_MINUTES =
            "error.invalid-value-for-minutes";
    public static final String ERROR_HOURS_OUT_OF_BOUND =
            "error.hours-out-of-bound";
    public static final String ERROR_INVALID_VALUE_FOR_HOURS =
            "error.invalid-value-for-hours";
    public static final String ERROR_INVALID_VALUE_FOR_MONTH =
            "error.invalid-value-for-month";
    public static final String ERROR_MONTH_OUT_OF_BOUND =
            "error.month-out-of-bound";
    /**
     * Codes for parts a schedule type needs: a weekly schedule needs a day of week, and a monthly
     * one needs a month and a day of month. The first two values read "requierd", so only the
     * constants match them exactly.
     */
    public static final String ERROR_DAY_OF_WEEK_REQUIRED_FOR_WEEKLY =
            "error.day-of-week-requierd-for-weekly";
    public static final String ERROR_MONTH_REQUIRED_FOR_MONTHLY =
            "error.month-requierd-for-monthly";
    public static final String ERROR_DAY_OF_MONTH_REQUIRED_FOR_MONTHLY =
            "error.day-of-month-required-for-monthly";
    /**
     * The value "error.run-immedidately-failed" differs in spelling from the constant name.
     */
    public static final String ERROR_RUN_IMMEDIATELY_FAILED =
            "error.run-immedidately-failed";
    public static final String ERROR_SCHEDULER =
            "error.scheduler";
    public static final String ERROR_STATUS_SELECTION =
            "error.status-selection";
    /**
     * Codes for bounds on field selection: the configured minimum and maximum field lengths, and
     * too few or too many fields chosen.
     */
    public static final String ERROR_CONFIG_MIN_MAX_FIELD_LENGTHS =
            "error.config-min-max-field-lengths";
    public static final String ERROR_FIELD_MIN_SELECTION =
            "error.field-min-selection";
    public static final String ERROR_FIELD_MAX_SELECTION =
            "error.field-max-selection";
    public static final String ERROR_SINGLE_COLLECTION_INDEX_CREATION =
            "error.single-collection-index-creation";
    public static final String ERROR_CANNOT_RECOVER_FIELD =
            "error.cannot-recover-field";
    public static final String ERROR_DB_AT_TASK_EXECUTION =
            "error.db-at-task-execution";
    public static final String ERROR_TASK_EXECUTION =
            "error.task-execution";
    public static final String ERROR_MEDIA_SEARCH_INDEX_DIRECTORY_PATH_NOT_SPECIFIED =
            "error.media-search-index-directory-path-not-specified";
    public static final String ERROR_EXPORT_TO_LUNA_SERVER =
            "error.export-to-luna-server";
    public static final String ERROR_ARCHIVER_NO_RESULT_OBTAINED =
            "error.archiver-no-results-obtained";
    public static final String ERROR_COULD_NOT_OBTAIN_GROUP_INFO =
            "error.could-not-obtain-group-info";
    /**
     * The constant name and its value both read "delte"; the next constant covers deletion alone.
     */
    public static final String ERROR_CANNOT_RESCHEDULE_OR_DELTE_TASK_WHILE_EXECUTING =
            "error.cannot-reschedule-or-delte-task-while-executing";
    public static final String ERROR_CANNOT_DELETE_TASK_WHILE_EXECUTING =
            "error.cannot-delete-task-while-executing";
    public static final String ERROR_WHILE_ADJUSTING_TASK_STATUS =
            "error.while-adjusting-task-status";
    public static final String ERROR_INSIGHT_USER_LOGIN =
            "error.insight-user-login";
    public static final String ERROR_FILE_UPLOAD_FAILED =
            "error.file-upload-failed";
    public static final String ERROR_INDEX_MERGE =
            "error.index-merge";
    public static final String ERROR_NEED_USER_ACCOUNT_MANAGE_PERMISSION =
            "error.need-user-account-manage-permission";
    public static final String ERROR_FILE_UPLOAD_OUTPUT =
            "error.file-upload-output";
    /**
     * The value spells "maintanance" while the constant reads MAINTENANCE.
     */
    public static final String ERROR_LUNA_MAINTENANCE_COMMAND_NOT_SET =
            "error.luna-maintanance-command-not-set";
    public static final String ERROR_LUNA_MAINTENANCE_COMMAND_EXECUTION =
            "error.luna-maintenance-command-execution";
    public static final String ERROR_REMOVE_FILE =
            "error.remove-file";
    public static final String ERROR_RENAME_FILE =
            "error.rename-file";
    public static final String ERROR_NO_FILE_TO_UPLOAD =
            "error.no-file-to-upload";
    public static final String ERROR_INVALID_DIRECTORY_NAME =
            "error.invalid-directory-name";
    public static final String ERROR_INVALID_URL_FOR_LOADER_RESCHEDULE =
            "error.invalid-url-for-loader-reschedule";
    public static final String ERROR_INVALID_URL_FOR_NON_LOADER_RESCHEDULE =
            "error.invalid-url-for-non-loader-reschedule";
    public static final String ERROR_UNIQUE_COLLECTION_ID_NOT_AVAILABLE =
            "error.unique-collection-id-not-available";
    public static final String ERROR_COLLECTION_INFO_NOT_AVAILABLE =
            "error.collection-info-not-available";
    /**
     * The constant name reads TEMPLAGTE while its value reads "error.cannot-write-template".
     */
    public static final String ERROR_CANNOT_WRITE_TEMPLAGTE =
            "error.cannot-write-template";
    public static final String ERROR_CHECK_USER_MANAGER_AND_COLLECTION_MANAGER_FOR_MEDE =
            "error.check-user-manager-and-collection-manager-for-mede";
    public static final String ERROR_NO_ENTITY_RECORD_IN_ARCHIVE_FILE=
            "error.no-entity-record-in-archive-file";
    public static final String ERROR_CAN_NOT_ADD_SELECTED_COLLECTION=
            "error.can-not-add-selected-collection";
	/**
	 * The value "error.can-not-access-parent-collection" writes "can-not" where the constant name
	 * reads CANNOT.
	 */
	public static final String ERROR_CANNOT_ACCESS_PARENT_COLLECTION =
            "error.can-not-access-parent-collection";


    //Error code.
    protected String errorCode = null;

    /**
     * A fixed serialVersionUID keeps serialized instances readable across rebuilds as long as the
     * serialized fields, including errorCode, stay compatible. Java serialization honours the
     * field even though it is not private.
     */
    static final long serialVersionUID = 1114112;

////////////////////////////////////////////////////////////////////////////////////
    /**
    * Creates a <code>LASException</code> with no detail message.
    */
    public LASException() {
    // Both message and cause stay null, and errorCode stays null until setErrorCode is called.
    super();
    }//end LASException()

////////////////////////////////////////////////////////////////////////////////////
    /**
    * @param message   the detail message.
    */
    public LASException(String message) {
    // The message is what getMessage returns; the cause stays unset, though Throwable.initCause
    // can still set it once.
    super(message);
    }//end LASException()

////////////////////////////////////////////////////////////////////////////////////
    /**
    * @param cause   the cause.
    */
    public LASException(Throwable cause){
    // Throwable sets the message to cause.toString() when the cause is not null, so getMessage
    // gives the wrapped exception's text; a null cause leaves the message null.
    super(cause);
    }//end LASException()

////////////////////////////////////////////////////////////////////////////////////
    /**
    * @param message   the detail message.
    * @param cause   the cause.
    */
    public LASException(String message, Throwable cause){
        // Here the message is kept as given and is not built from the cause.
        super(message, cause);
    }//end LASException()

////////////////////////////////////////////////////////////////////////////////////
    public void setErrorCode(String theErrorCode) {
        // No check is made: any string, null included, replaces the current code, so codes outside
        // the constants above are accepted too.
        errorCode = theErrorCode;
    }//end setErrorCode()

////////////////////////////////////////////////////////////////////////////////////
    public String getErrorCode() {
        // Returns null for any instance whose code was never set, since no constructor assigns
        // one.
        return errorCode;
    }//end getErrorCode()

}//end class LASException
