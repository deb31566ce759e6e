/*
 * Declares authentication and user records against a data store: resolving an IP address or
 * credentials to an IpRange or Authenticable, listing and looking up users, checking a login name
 * for uniqueness, and saving a User. Data operations signal failure with Spring's unchecked
 * DataAccessException. generateRandomPassword and getDefaultCredentials declare none.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.util.Collection;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * Three authenticate overloads exist: by IP address alone, by an IP-plus-credentials token, and by
 * IP address, username and password.
 */
public interface AuthenticationDao {

    /**
     * This IP-only overload returns the narrower IpRange type, while both credential overloads
     * return Authenticable.
     */
    public IpRange authenticate(String ipAddress)throws DataAccessException;
    
    public Authenticable authenticate(IpAddressUsernamePasswordToken token)throws DataAccessException;
    
    public Authenticable authenticate(final String ipAddress, final String username, final String password)throws DataAccessException;
    
    /**
     * includeDisabled widens the result. Keys are Integer and values are String.
     */
    public Map<Integer, String> getAllUsersMap(boolean includeDisabled)throws DataAccessException;
    
    public boolean isUniqueName(final String loginName)throws DataAccessException;
    
    public Collection<User> getAllUsers()throws DataAccessException;
    
    public User getUser(int userId)throws DataAccessException;
    
    /**
     * Lookups by username or email address also require an IP address, unlike getUser(int).
     */
    public User getUser(String username, String ipAddress)throws DataAccessException;
    
    public User getUserByEmailAddress(String emailAddress, String ipAddress)throws DataAccessException;
    
    public void saveUser(User user)throws DataAccessException;
    
    /**
     * length is passed in by the caller, and no default length is declared here.
     */
    public String generateRandomPassword(int length);
    
    public Credentials getDefaultCredentials();
    
    
}
