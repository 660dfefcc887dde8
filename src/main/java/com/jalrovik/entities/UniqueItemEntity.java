/*
 * Records one scanned code together with the workstation that read it, the scan time and a
 * container flag, while the JPA provider assigns the id.
 */
package com.jalrovik.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class UniqueItemEntity {
	@Id
	@GeneratedValue
	private long id;
	private String idCode;
	private long scanTimeStamp;
	private boolean containerTag;
	/**
	 * Many items can reference the same WorkstationEntity.
	 */
	@ManyToOne
	private WorkstationEntity reader;

	public UniqueItemEntity() {
	}

	public UniqueItemEntity(String idCode, WorkstationEntity reader,
			boolean containerTag) {
		this.idCode = idCode;
		this.reader = reader;
		// The time is taken when the object is built, not when it is persisted; the no-arg
		// constructor leaves it at 0.
		this.scanTimeStamp = System.currentTimeMillis();
		this.containerTag = containerTag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public WorkstationEntity getReader() {
		return reader;
	}

	public void setReader(WorkstationEntity reader) {
		this.reader = reader;
	}

	public long getScanTimeStamp() {
		return scanTimeStamp;
	}

	public void setScanTimeStamp(long scanTimeStamp) {
		this.scanTimeStamp = scanTimeStamp;
	}

	/**
	 * There is no setter, so the flag is fixed by the three-argument constructor or by loading
	 * from the database.
	 */
	public boolean isContainerTag() {
		return containerTag;
	}
}
