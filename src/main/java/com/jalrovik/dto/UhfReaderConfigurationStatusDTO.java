/*
 * Request that pairs a list of reader configuration ids with a single status value given for the
 * whole list.
 */
package com.jalrovik.dto;

import java.util.List;

public class UhfReaderConfigurationStatusDTO extends UhfBasicRequestDTO {
	/**
	 * Holds boxed ids, so it may contain null entries; the list itself is null after the no-arg
	 * constructor.
	 */
	private List<Long> uhfReaderConfigurationList;
	/**
	 * Stays 0 unless it is set.
	 */
	private int status;

	public UhfReaderConfigurationStatusDTO() {
	}

	public UhfReaderConfigurationStatusDTO(List<Long> uhfReaderConfigurationList, int status) {
		this.uhfReaderConfigurationList = uhfReaderConfigurationList;
		this.status = status;
	}

	public List<Long> getUhfReaderConfigurationList() {
		return uhfReaderConfigurationList;
	}

	public void setUhfReaderConfigurationList(List<Long> uhfReaderConfigurationList) {
		this.uhfReaderConfigurationList = uhfReaderConfigurationList;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "UhfReaderConfigurationStatusDTO [uhfReaderConfigurationList=" + uhfReaderConfigurationList
				+ ", status=" + status + "]";
	}
}
