/*
 * One scanned tag: its id code, a timestamp held as a long, and whether it is a container tag.
 */
package com.jalrovik.dto;

import java.io.Serializable;
import java.sql.Timestamp;

public class UniqueItemDTO implements Serializable {
	private String idCode;
	private long timestamp;
	private boolean containerTag;

	public UniqueItemDTO() {
	}

	public UniqueItemDTO(String idCode, long timestamp, boolean containerTag) {
		super();
		this.idCode = idCode;
		this.timestamp = timestamp;
		this.containerTag = containerTag;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(boolean containerTag) {
		this.containerTag = containerTag;
	}

	@Override
	public String toString() {
		// The long is wrapped in a java.sql.Timestamp, which reads it as milliseconds since the
		// epoch, so 0 prints as the epoch start in the local time zone.
		return "idCode: " + idCode + " timestamp: " + new Timestamp(timestamp) + " containerTag: " + containerTag;
	}
}
