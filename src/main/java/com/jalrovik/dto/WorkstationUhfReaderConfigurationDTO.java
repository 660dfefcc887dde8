/*
 * Serializable payload that ties one workstation entity to one reader configuration entity,
 * together with tag validation limits, a region flag, a brand number and the reader's frequency
 * list. Two static helpers convert between this DTO and bare reader configuration entities: one
 * pulls the entities out of a list of DTOs, and the other wraps a single entity in a new DTO.
 * WorkstationDao.addReader reads only the workstation entity from it.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.ReaderConfigurationEntity;
import com.jalrovik.entities.WorkstationEntity;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Links a workstation to the configuration of its UHF reader.
 * {@link WorkstationUhfReaderConfigurationDTO#readerConfigurationEntity} keeps
 * information related to an UHF reader.
 */
public class WorkstationUhfReaderConfigurationDTO implements Serializable {
	private ReaderConfigurationEntity readerConfigurationEntity;
	/**
	 * WorkstationDao.addReader copies the id, description, business unit and reader configuration
	 * id from this entity; if it is null, addReader logs the NullPointerException and edits
	 * nothing.
	 */
	private WorkstationEntity workstationEntity;
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	private boolean regionDisableFixedFreqMode;
	private long readerBrandNumber;
	private List<UhfReaderFrequencyDTO> allUhfReaderFrequencies;

	public ReaderConfigurationEntity getReaderConfigurationEntity() {
		return readerConfigurationEntity;
	}

	public void setReaderConfigurationEntity(ReaderConfigurationEntity readerConfigurationEntity) {
		this.readerConfigurationEntity = readerConfigurationEntity;
	}

	public WorkstationEntity getWorkstationEntity() {
		return workstationEntity;
	}

	public void setWorkstationEntity(WorkstationEntity workstationEntity) {
		this.workstationEntity = workstationEntity;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}

	public void setTagValidationInterval(long tagValidationInterval) {
		this.tagValidationInterval = tagValidationInterval;
	}

	public long getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}

	public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}

	public boolean isRegionDisableFixedFreqMode() {
		return regionDisableFixedFreqMode;
	}

	public void setRegionDisableFixedFreqMode(boolean regionDisableFixedFreqMode) {
		this.regionDisableFixedFreqMode = regionDisableFixedFreqMode;
	}

	public long getReaderBrandNumber() {
		return readerBrandNumber;
	}

	public void setReaderBrandNumber(long readerBrandNumber) {
		this.readerBrandNumber = readerBrandNumber;
	}

	public List<UhfReaderFrequencyDTO> getAllUhfReaderFrequencies() {
		return allUhfReaderFrequencies;
	}

	public void setAllUhfReaderFrequencies(List<UhfReaderFrequencyDTO> allUhfReaderFrequencies) {
		this.allUhfReaderFrequencies = allUhfReaderFrequencies;
	}

	/**
	 * Maps each DTO to its reader configuration entity, keeping size and order; for example, DTOs
	 * holding cfgA and null give [cfgA, null]. A null list or a null element throws
	 * NullPointerException.
	 */
	public static List<ReaderConfigurationEntity> extractReaderConfigurationEntityListFromWorkstationUhfReaderConfigurationDTOList(
			List<WorkstationUhfReaderConfigurationDTO> workstationUhfReaderConfigurationDTOList) {

		return workstationUhfReaderConfigurationDTOList.stream()
				.map(WorkstationUhfReaderConfigurationDTO::getReaderConfigurationEntity).collect(Collectors.toList());
	}

	/**
	 * Creates a {@link WorkstationUhfReaderConfigurationDTO} holding only the
	 * given {@link ReaderConfigurationEntity}.
	 * 
	 * @param readerConfigurationEntity the reader configuration to wrap
	 * @return the new DTO
	 */
	public static WorkstationUhfReaderConfigurationDTO createWorkstationUhfReaderConfigurationDTOFromReaderConfigurationEntity(
			ReaderConfigurationEntity readerConfigurationEntity) {
		// Every other field keeps its default: workstationEntity and the frequency list are null,
		// the numbers are 0 and the flag is false.
		WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO = new WorkstationUhfReaderConfigurationDTO();

		// set a new reader configuration
		workstationUhfReaderConfigurationDTO.setReaderConfigurationEntity(readerConfigurationEntity);

		return workstationUhfReaderConfigurationDTO;
	}

	@Override
	public String toString() {
		// Nested entities and frequency DTOs print through their own toString;
		// UhfReaderFrequencyDTO defines none, so its entries show only the type name and hash
		// code.
		return "WorkstationUhfReaderConfigurationDTO [readerConfigurationEntity=" + readerConfigurationEntity
				+ ", workstationEntity=" + workstationEntity + ", tagValidationInterval=" + tagValidationInterval
				+ ", tagValidationMaxBatchSize=" + tagValidationMaxBatchSize + ", regionDisableFixedFreqMode="
				+ regionDisableFixedFreqMode + ", readerBrandNumber=" + readerBrandNumber + ", allUhfReaderFrequencies="
				+ allUhfReaderFrequencies + "]";
	}
}
