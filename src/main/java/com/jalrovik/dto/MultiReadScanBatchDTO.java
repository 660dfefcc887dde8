/*
 * Request body for a multi read scan batch. OnlineModeProcessor fills it through setters to create
 * a batch, then stores the id the server returns. The id-only constructor builds the request to
 * delete a batch.
 */
package com.jalrovik.dto;

import java.sql.Timestamp;

/**
 * Request to create or delete a multi read scan batch of a workstation.
 */
public class MultiReadScanBatchDTO extends UhfBasicRequestDTO {
	private long id;
	/**
	 * The creation time of the batch, as a java.sql.Timestamp.
	 */
	private Timestamp timestamp;
	private long workstationId;
	private long businessUnitId;

	public MultiReadScanBatchDTO() {
	}

	/**
	 * Only the id is set. The other fields stay null or 0, which is enough for a delete request.
	 */
	public MultiReadScanBatchDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getWorkstationId() {
		return workstationId;
	}

	public void setWorkstationId(long workstationId) {
		this.workstationId = workstationId;
	}

	public long getBusinessUnitId() {
		return businessUnitId;
	}

	public void setBusinessUnitId(long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

	@Override
	public String toString() {
		return "MultiReadScanBatchDTO [id=" + id + ", timestamp=" + timestamp + ", workstationId=" + workstationId
				+ ", businessUnitId=" + businessUnitId + "]";
	}
}
