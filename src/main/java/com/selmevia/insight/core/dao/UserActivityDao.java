package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.UserActivity;

public interface UserActivityDao {
	/**
	 * Overloaded by int id and String ipAddress. A numeric value held in a String takes the ipAddress
	 * path.
	 */
	public UserActivity getUserActivity(int id);
	public UserActivity getUserActivity(String ipAddress);
	public void saveUserActivity(UserActivity userActivity);
	public boolean isUserActivityAvailable(int id);
	public boolean isUserActivityAvailable(String ipAddress);
}
