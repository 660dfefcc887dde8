/*
 * Holds one persisted scan-batch record made of an id, a deletion flag and a creation time, with
 * accessors for each and a toString that prints all three.
 */
package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class MultiReadScanBatchEntity implements Serializable {
	/**
	 * The id is not generated, so callers must set it before persisting, otherwise every new row
	 * gets 0.
	 */
	@Id
	private long multiReadScanBatchId;
	private boolean eligibleForDeletion;
	private long creationTimestamp;

	/**
	 * The no-arg constructor leaves creationTimestamp at 0 until setCreationTimestamp is called.
	 */
	public MultiReadScanBatchEntity() {
	}

	public long getMultiReadScanBatchId() {
		return multiReadScanBatchId;
	}

	public void setMultiReadScanBatchId(long multiReadScanBatchId) {
		this.multiReadScanBatchId = multiReadScanBatchId;
	}

	public boolean isEligibleForDeletion() {
		return eligibleForDeletion;
	}

	public void setEligibleForDeletion(boolean eligibleForDeletion) {
		this.eligibleForDeletion = eligibleForDeletion;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	@Override
	public String toString() {
		return "MultiReadScanBatchEntity [multiReadScanBatchId="
				+ multiReadScanBatchId + ", eligibleForDeletion="
				+ eligibleForDeletion + ", creationTimestamp="
				+ creationTimestamp + "]";
	}

}
