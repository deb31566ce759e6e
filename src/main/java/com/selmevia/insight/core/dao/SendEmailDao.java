/*
 * Declares sending of a forgotten-password email and a new-registration email. Each method
 * declares DataAccessException.
 */
package com.selmevia.insight.core.dao;

import org.springframework.dao.DataAccessException;

public interface SendEmailDao {
	
	public void sendForgotPassword(String toAddress, String firstName, String password) throws DataAccessException;
	public void sendNewRegistrationEmail(String toAddress, String username) throws DataAccessException; 
	
}
