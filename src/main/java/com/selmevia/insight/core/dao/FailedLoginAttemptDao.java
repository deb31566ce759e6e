/*
 * Declares storage operations for failed login attempt records: fetch one, save one, test whether
 * one exists, and remove one; save takes the record itself rather than a name.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.FailedLoginAttempt;

/**
 * Every operation here identifies the attempt by user name.
 */
public interface FailedLoginAttemptDao {
    
    public FailedLoginAttempt getFailedLoginAttempt(String userName);
    
    public void saveFailedLoginAttempt(FailedLoginAttempt failedLoginAttempt);
    
    public boolean isFailedLoginAttemptAvailable(String userName);
    
    public void removeFailedLoginAttempt(String userName);

}
