/*
 * A JAXB-bound bean that holds the restriction settings for one batch: a batch id, a query, the
 * permitted users, a scheduled time and an integer restriction type. The permitted-user list can
 * be read and written either as a list or as one comma-joined string. The scheduled time is
 * marshalled through LocalDateTimeAdapter.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.inscribe.domain.jaxb.LocalDateTimeAdapter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "batchRestrictionOptions")
@XmlType(name = "batchRestrictionOptions")
public class BatchRestrictionOptions {

	private Long batchId;

	private String query;
	
	/**
	 * Starts as an empty list, so the string getter works on a fresh instance.
	 */
	private List<String> permittedUserList = new ArrayList<>();
	
	private LocalDateTime runAt;

	private int restrictionType;
	
	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<String> getPermittedUserList() {
		return permittedUserList;
	}

	public void setPermittedUserList(List<String> permittedUserList) {
		this.permittedUserList = permittedUserList;
	}

	@XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
	public LocalDateTime getRunAt() {
		return runAt;
	}

	public void setRunAt(LocalDateTime runAt) {
		this.runAt = runAt;
	}
	
	/**
	 * Joins with a bare comma, so the users a and b yield "a,b", and an empty list yields "".
	 */
	public String getPermittedUsersAsString() {
		return String.join(",", permittedUserList);
	}
	
	public void setPermittedUsersFromString(String users) {
		// Null or empty input resets the list to empty rather than keeping the previous users.
		if(users != null && !users.isEmpty()) {
			// The regex also trims whitespace around each comma, so "a , b" gives a and b. The
			// result is wrapped in a new ArrayList because the fixed-size Arrays.asList view would
			// reject later adds.
			permittedUserList = new ArrayList<String>(Arrays.asList(users.split("\\s*,\\s*")));
		} else {
			permittedUserList = new ArrayList<String>();
		}
	}

	public int getRestrictionType() {
		return restrictionType;
	}

	public void setRestrictionType(int type) {
		this.restrictionType = type;
	}
}
