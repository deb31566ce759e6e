package com.selmevia.insight.core.domain;

/**
 * Records a user's or an IP address's most recent export size and time, used for display in
 * toString.
 */
public class UserActivity {
	
	protected User user;
	protected int lastExportSize;
	protected long lastExportTimeMilli;
	protected String ipAddress;
	
	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}
	/**
	 * @param user the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}
	/**
	 * @return the lastExportSize
	 */
	public int getLastExportSize() {
		return lastExportSize;
	}
	/**
	 * @param lastExportSize the lastExportSize to set
	 */
	public void setLastExportSize(int lastExportSize) {
		this.lastExportSize = lastExportSize;
	}
	/**
	 * @return the lastExportTimeMilli
	 */
	public long getLastExportTimeMilli() {
		return lastExportTimeMilli;
	}
	/**
	 * @param lastExportTimeMilli the lastExportTimeMilli to set
	 */
	public void setLastExportTimeMilli(long lastExportTimeMilli) {
		this.lastExportTimeMilli = lastExportTimeMilli;
	}
	
	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	@Override
	public String toString() {
		// When no user is attached, the IP address serves as the label. A user with a null
		// username prints "null".
		String user_info = this.user != null ? this.user.getUsername() : this.ipAddress;
		return "UserActivity [" + user_info + "]: " 
			   + "(ipAddress: " + this.ipAddress + " lastExportSize: " + this.lastExportSize 
			   + " lastExportTimeMilli: " + this.lastExportTimeMilli + ")";
	}
	
	
	

}
