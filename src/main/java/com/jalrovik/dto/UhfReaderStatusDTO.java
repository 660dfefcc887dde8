/*
 * Serializable status snapshot of a reader: an integer status code and the time it was last seen,
 * with public constants for the codes and two string keys.
 */
package com.jalrovik.dto;

import java.io.Serializable;
import java.sql.Timestamp;

public class UhfReaderStatusDTO implements Serializable {
	public static final String UHF_STATUS = "UHFReaderStatus.hostName";
	public static final String TIMESTAMP_LAST_SEEN = "UHFReaderStatus.timeStampLastSeen";

	public static final int STATUS_NOT_RESPONDING = -1;
	public static final int STATUS_NOT_IN_USE = 0;
	public static final int STATUS_CONNECTED = 1;
	/**
	 * fillDefaultValues sets this sentinel. A DTO that never calls it keeps status 0, which equals
	 * STATUS_NOT_IN_USE, so the two cases cannot be told apart.
	 */
	public static final int STATUS_DEFAULT = -999;

	private int status;
	private Timestamp timeStampLastSeen;

	/**
	 * Sets only the status; timeStampLastSeen stays null.
	 */
	public void fillDefaultValues() {
		this.status = STATUS_DEFAULT;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getTimeStampLastSeen() {
		return timeStampLastSeen;
	}

	public void setTimeStampLastSeen(Timestamp timeStampLastSeen) {
		this.timeStampLastSeen = timeStampLastSeen;
	}

	@Override
	public String toString() {
		return "UHFReaderStatusDTO [status=" + status + ", timeStampLastSeen=" + timeStampLastSeen + "]";
	}

}
