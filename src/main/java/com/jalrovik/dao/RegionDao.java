/*
 * Swaps the stored regions for a new list, all in one transaction.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.RegionEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class RegionDao extends AbstractDao<RegionEntity> {

	public RegionDao() {
		super(RegionEntity.class);
	}

	public void updateRegions(List<RegionEntity> regions) {
		// A null list clears the regions. Rows are merged by their regionId.
		replaceAll(regions);
	}
}
