package com.jalrovik.dto;

/**
 * The multi read scan batch created by the server.
 */
public class MultiReadScanBatchResponseDTO extends RestBasicResponseDTO {
	/**
	 * The id the server gave the new batch; 0 when the response has no id.
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "MultiReadScanBatchResponseDTO [id=" + id + "]";
	}
}
