/*
 * Wraps a commons-logging Log named after the runtime class of the object given to the
 * constructor, and forwards messages and exceptions to it only when the matching level is enabled.
 * The two AndThrow methods log a DataAccessException and then rethrow it, so a caller can log and
 * propagate in one statement.
 */
package com.selmevia.insight.core.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

/**
 * A class holding util methods for dealing with logging.
 *
 */
public class LogUtils {

    /**
     * Replaceable through setLog, so the category need not match the constructor's class.
     */
    protected Log log;

    public LogUtils(Object o) {

        // A subclass instance names the logger after the subclass; a null argument throws
        // NullPointerException.
        this.log = LogFactory.getLog(o.getClass());
    }

    public void infoAndThrow(DataAccessException dae) throws DataAccessException {

        if (this.log.isInfoEnabled()) {
            this.log.info(dae);
        }
        // Rethrown whether or not it was logged, so this method never returns normally.
        throw dae;
    }

    public void errorAndThrow(DataAccessException dae) throws DataAccessException {

        if (this.log.isErrorEnabled()) {
            this.log.error(dae);
        }
        throw dae;
    }

    public void info(Exception e) {

        if (this.log.isInfoEnabled()) {
            // The exception is passed as the message object, not as the throwable argument.
            this.log.info(e);
        }
    }

    public void info(String message, Exception e) {

        if (this.log.isInfoEnabled()) {
            this.log.info(message, e);
        }
    }

    public void debug(String message) {

        if (this.log.isDebugEnabled()) {
            this.log.debug(message);
        }
    }

    public void debug(String message, Exception e) {

        if (this.log.isDebugEnabled()) {
            this.log.debug(message, e);
        }
    }

    public void error(Exception e) {

        if (this.log.isErrorEnabled()) {
            this.log.error(e);
        }
    }

    public void error(String message, Exception e) {

        if (this.log.isErrorEnabled()) {
            this.log.error(message, e);
        }
    }

    public void info(CharSequence message) {

        if (this.log.isInfoEnabled()) {
            // toString runs only when info is enabled, so building the text is skipped otherwise.
            this.log.info(message.toString());
        }
    }

    public void error(CharSequence message) {

        if (this.log.isErrorEnabled()) {
            this.log.error(message.toString());
        }
    }

    public Log getLog() {

        return this.log;
    }

    public void setLog(Log log) {

        this.log = log;
    }
}
