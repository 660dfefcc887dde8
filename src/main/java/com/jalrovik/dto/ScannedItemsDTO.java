/*
 * Request body for one sub-batch: the batch id, the sub-batch number within that batch and the set
 * of scanned items, filled through the constructor or the setters.
 */
package com.jalrovik.dto;

import java.util.Set;

/**
 * Data transfer object holding the scanned items of a sub-batch sent through a
 * REST controller.
 */
public class ScannedItemsDTO extends UhfBasicRequestDTO {
	private long batchID;
	private int subBatchNr;
	private Set<UniqueItemDTO> itemsScanned;

	public ScannedItemsDTO() {
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set also show in this DTO.
	 */
	public ScannedItemsDTO(long batchID, int subBatchNr, Set<UniqueItemDTO> itemsScanned) {
		super();
		this.batchID = batchID;
		this.subBatchNr = subBatchNr;
		this.itemsScanned = itemsScanned;
	}

	public long getBatchID() {
		return batchID;
	}

	public void setBatchID(long batchID) {
		this.batchID = batchID;
	}

	public int getSubBatchNr() {
		return subBatchNr;
	}

	public void setSubBatchNr(int subBatchNr) {
		this.subBatchNr = subBatchNr;
	}

	public Set<UniqueItemDTO> getItemsScanned() {
		return itemsScanned;
	}

	public void setItemsScanned(Set<UniqueItemDTO> itemsScanned) {
		this.itemsScanned = itemsScanned;
	}

	@Override
	public String toString() {
		// Each item prints through UniqueItemDTO.toString, which shows its timestamp as a date.
		return "ScannedItemsDTO [batchID=" + batchID + ", subBatchNr=" + subBatchNr + ", itemsScanned=" + itemsScanned
				+ "]";
	}
}
