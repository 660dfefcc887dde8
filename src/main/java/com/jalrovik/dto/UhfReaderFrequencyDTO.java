/*
 * Serializable bean that describes one reader channel by index, whether it is active and which hop
 * table it belongs to; with only the implicit constructor, every field starts at 0 or false.
 */
package com.jalrovik.dto;

import java.io.Serializable;

public class UhfReaderFrequencyDTO implements Serializable {
	private int channelIndex;
	private boolean active;
	private int hopTableId;

	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getHopTableId() {
		return hopTableId;
	}

	public void setHopTableId(int hopTableId) {
		this.hopTableId = hopTableId;
	}
}
