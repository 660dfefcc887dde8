/*
 * Keeps the concentrator's single general configuration by replacing the stored row, and reads it
 * back.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.ConcentratorConfigurationEntity;

import java.util.Collections;

import org.springframework.stereotype.Repository;

@Repository
public class ConfigurationDao extends AbstractDao<ConcentratorConfigurationEntity> {

	public ConfigurationDao() {
		super(ConcentratorConfigurationEntity.class);
	}

	public void updateGeneralConfiguration(ConcentratorConfigurationEntity configuration) {
		// A non-null configuration becomes the only stored row, while null leaves the table empty.
		replaceAll(configuration == null ? null : Collections.singletonList(configuration));
	}

	public ConcentratorConfigurationEntity getGeneralConfiguration() {
		// Returns the first row found, or null when there is none or the read fails.
		return read(em -> findAll(em).stream().findFirst().orElse(null), null);
	}
}
