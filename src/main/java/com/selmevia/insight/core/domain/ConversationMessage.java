/*
 * ConversationMessage is a JPA entity in which each row is one chat message, with its key assigned
 * by the database.
 */
package com.selmevia.insight.core.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One message of an AI chat session, kept in CONVERSATIONMESSAGES. mode tells the chat modes of a
 * session apart.
 */
@Entity
@Table(name = "CONVERSATIONMESSAGES")
public class ConversationMessage {

	/**
	 * There is no setter, because the identity column fills the id. On a new object it stays null
	 * until the persistence provider inserts it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	/**
	 * Both sessionId and timestamp are mapped as not nullable, so both must be set before the
	 * message is saved.
	 */
	@Column(name = "SESSIONID", nullable = false)
	private String sessionId;

	/**
	 * mode is an Integer, so unlike the required columns it may be left null.
	 */
	@Column(name = "MODE")
	private Integer mode;

	@Column(name = "CONTENT")
	private String content;

	/**
	 * TIMESTAMP keeps the time of day as well as the date, so messages of one session can be
	 * ordered by this value.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "MESSAGETIMESTAMP", nullable = false)
	private Date timestamp;

	public Long getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
