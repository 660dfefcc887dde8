/*
 * Stores the antenna settings in the local database: the whole set is replaced at once, and read
 * back for one reader configuration.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.AntennaEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class AntennaDao extends AbstractDao<AntennaEntity> {

	public AntennaDao() {
		super(AntennaEntity.class);
	}

	public void updateUhfAntennaConfiguration(List<AntennaEntity> antennas) {
		replaceAll(antennas);
	}

	public List<AntennaEntity> getAntennaEntityListForReaderConfiguration(long uhfReaderConfigurationId) {
		// Matches on the stored reader configuration id. It returns an empty list both when
		// nothing matches and when the query fails.
		return read(em -> em.createQuery(
				"SELECT a FROM AntennaEntity a WHERE a.uhfReaderConfigurationId = :id", AntennaEntity.class)
				.setParameter("id", uhfReaderConfigurationId).getResultList(), new ArrayList<>());
	}
}
