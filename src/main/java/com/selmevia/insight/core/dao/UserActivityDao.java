package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.UserActivity;

public interface UserActivityDao {
	/**
	 * Overloaded by int id and String userName. A numeric name held in a String takes the userName
	 * path.
	 */
	public UserActivity getUserActivity(int id);
	public UserActivity getUserActivity(String userName);
	public void saveUserActivity(UserActivity userActivity);
	public boolean isUserActivityAvailable(int id);
	public boolean isUserActivityAvailable(String userName);
}
