package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.FailedLoginAttempt;

/**
 * Every operation here identifies the attempt by email address.
 */
public interface FailedLoginAttemptDao {
    
    public FailedLoginAttempt getFailedLoginAttempt(String emailAddress);
    
    public void saveFailedLoginAttempt(FailedLoginAttempt failedLoginAttempt);
    
    public boolean isFailedLoginAttemptAvailable(String emailAddress);
    
    public void removeFailedLoginAttempt(String emailAddress);

}
