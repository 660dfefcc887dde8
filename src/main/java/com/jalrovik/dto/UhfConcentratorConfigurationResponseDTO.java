/*
 * Response that bundles the whole concentrator setup: one reader configuration per workstation,
 * the antenna, region and tag filter lists, and one concentrator-wide configuration entity. Every
 * field starts null and is filled through its setter, and the getters return the stored references
 * unchanged.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.AntennaEntity;
import com.jalrovik.entities.ConcentratorConfigurationEntity;
import com.jalrovik.entities.RegionEntity;
import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

/**
 * Data transfer object holding the settings of the UHF Concentrator.
 */
public class UhfConcentratorConfigurationResponseDTO extends RestBasicResponseDTO {
	/**
	 * Each entry links a workstation to its reader configuration;
	 * WorkstationUhfReaderConfigurationDTO can pull out just the configuration entities from this
	 * list.
	 */
	private List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurations;
	private List<AntennaEntity> uhfAntennas;
	private List<RegionEntity> uhfRegions;
	private List<TagFilterEntity> uhfTagFilters;
	/**
	 * Unlike the other fields, this holds one entity, not a list.
	 */
	private ConcentratorConfigurationEntity uhfConfigurationEntity;

	public List<WorkstationUhfReaderConfigurationDTO> getWorkstationUhfReaderConfigurations() {
		return workstationUhfReaderConfigurations;
	}

	public void setWorkstationUhfReaderConfigurations(
			List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurations) {
		this.workstationUhfReaderConfigurations = workstationUhfReaderConfigurations;
	}

	public List<AntennaEntity> getUhfAntennas() {
		return uhfAntennas;
	}

	public void setUhfAntennas(List<AntennaEntity> uhfAntennas) {
		this.uhfAntennas = uhfAntennas;
	}

	public List<RegionEntity> getUhfRegions() {
		return uhfRegions;
	}

	public void setUhfRegions(List<RegionEntity> uhfRegions) {
		this.uhfRegions = uhfRegions;
	}

	public List<TagFilterEntity> getUhfTagFilters() {
		return uhfTagFilters;
	}

	public void setUhfTagFilters(List<TagFilterEntity> uhfTagFilters) {
		this.uhfTagFilters = uhfTagFilters;
	}

	public ConcentratorConfigurationEntity getUhfConfigurationEntity() {
		return uhfConfigurationEntity;
	}

	public void setUhfConfigurationEntity(ConcentratorConfigurationEntity uhfConfigurationEntity) {
		this.uhfConfigurationEntity = uhfConfigurationEntity;
	}

	@Override
	public String toString() {
		// The printed prefix is UhfConcentratorConfigurationDTO rather than the class name, which
		// matters when searching logs for this object.
		return "UhfConcentratorConfigurationDTO [workstationUhfReaderConfigurations="
				+ workstationUhfReaderConfigurations + ", uhfAntennas=" + uhfAntennas + ", uhfRegions=" + uhfRegions
				+ ", uhfTagFilters=" + uhfTagFilters + ", uhfConfigurationEntity=" + uhfConfigurationEntity + "]";
	}

}
