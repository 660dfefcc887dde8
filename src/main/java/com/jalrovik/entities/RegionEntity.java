/*
 * JPA entity for a region, keyed by an id that the caller assigns.
 */
package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class RegionEntity implements Serializable {

	/**
	 * Not generated: the stored key is the regionId carried by the incoming object, so RegionDao's
	 * merge updates by that value.
	 */
	@Id
	private long regionId;

	private String description;

	/**
	 * JPA needs a no-argument constructor to build entities when loading them.
	 */
	public RegionEntity() {
	}

	public long getRegionId() {
		return regionId;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "RegionEntity [regionId=" + regionId + ", description=" + description + "]";
	}
}
