/*
 * Abstract serializable base that holds a record id, system user id and timestamp with getters and
 * setters. The protected id field and no-arg constructor are open to subclasses.
 */
package com.jalrovik.authentication.entities;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Defines all persistent values during http request
 * 
 */
public abstract class PersistentResource implements Serializable {

	protected long id;
	private long systemUserID;
	private Timestamp timestamp;

	protected PersistentResource() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

}
