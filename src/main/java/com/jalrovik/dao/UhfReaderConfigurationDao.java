/*
 * Stores the reader configurations and pairs each one with its workstation through WorkstationDao,
 * returning only the readers that have one.
 */
package com.jalrovik.dao;

import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.ReaderConfigurationEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UhfReaderConfigurationDao extends AbstractDao<ReaderConfigurationEntity> {

	@Autowired
	private WorkstationDao workstationDao;

	public UhfReaderConfigurationDao() {
		super(ReaderConfigurationEntity.class);
	}

	public void updateUhfReaderConfiguration(List<ReaderConfigurationEntity> readerConfigurations) {
		replaceAll(readerConfigurations);
	}

	public boolean hasLocalConfiguration() {
		// A failed read counts as no local configuration.
		return read(em -> !findAll(em).isEmpty(), false);
	}

	/**
	 * @return the stored reader configurations with the workstations they belong to
	 */
	public List<WorkstationUhfReaderConfigurationDTO> getReaders() {
		List<WorkstationUhfReaderConfigurationDTO> readers = new ArrayList<>();
		// If the read fails the loop sees an empty list, so the result is empty too.
		for (ReaderConfigurationEntity readerConfiguration : read(this::findAll, new ArrayList<ReaderConfigurationEntity>())) {
			WorkstationUhfReaderConfigurationDTO reader = WorkstationUhfReaderConfigurationDTO
					.createWorkstationUhfReaderConfigurationDTOFromReaderConfigurationEntity(readerConfiguration);
			// One workstation lookup per configuration, run outside the read above.
			reader.setWorkstationEntity(
					workstationDao.getEntityForConfigurationId(readerConfiguration.getUhfReaderConfigurationId()));
			// Configurations with no workstation are left out of the result.
			if (reader.getWorkstationEntity() != null) {
				readers.add(reader);
			}
		}
		return readers;
	}
}
