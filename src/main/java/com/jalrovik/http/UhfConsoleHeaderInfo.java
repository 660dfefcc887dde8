/*
 * Holds header data for a UHF console view: plant identity, concentrator code and description,
 * last connection time, per-reader status entries, license details and a reader IP.
 * refreshUhfHeaderInfo fills the plant and concentrator fields from the injected ConfigurationDao
 * and ApplicationProperties, and every other field changes only through its setter.
 * getTimeOfLastConnectionBeatufied formats the stored timestamp for display.
 */
package com.jalrovik.http;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dao.ConfigurationDao;
import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;

import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UhfConsoleHeaderInfo {
	
	private String plantCode;
	
	private String plantName;
	
	private String concentratorCode;
	
	private String concentratorDescription;
	
	/**
	 * Epoch milliseconds; the default 0 formats as the 1970 epoch instant in the JVM's default
	 * time zone.
	 */
	private long timeOfLastConnection;
	
	private List<UhfStatusInfo> uhfStatusInfoList;
	
	private LicenseCheckerUHFConcentratorDTO licenseConcentratorInfo;

	// Speedway reader IP
	private String speedWayConnectReaderIp;
	
	/**
	 * refreshUhfHeaderInfo needs both injected beans, so on an instance created with new it fails
	 * with a null reference.
	 */
	@Autowired
	private ConfigurationDao configurationDao;
	
	@Autowired
	private ApplicationProperties property;
	
	/**
	 * @return the plantName
	 */
	public String getPlantName() {
		return plantName;
	}

	/**
	 * @param plantName the plantName to set
	 */
	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	/**
	 * @return the concentratorCode
	 */
	public String getConcentratorCode() {
		return concentratorCode;
	}

	/**
	 * @param concentratorCode the concentratorCode to set
	 */
	public void setConcentratorCode(String concentratorCode) {
		this.concentratorCode = concentratorCode;
	}

	/**
	 * @return the timeOfLastConnection
	 */
	public long getTimeOfLastConnection() {
		return timeOfLastConnection;
	}
	
	public String getTimeOfLastConnectionBeatufied() {
		// A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
		// shared between callers; the month name follows the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM yyyy");
		// The long is boxed, and DateFormat.format treats a Number as epoch milliseconds.
		return sdf.format(getTimeOfLastConnection());
	}

	/**
	 * @param timeOfLastConnection the timeOfLastConnection to set
	 */
	public void setTimeOfLastConnection(long timeOfLastConnection) {
		this.timeOfLastConnection = timeOfLastConnection;
	}

	public LicenseCheckerUHFConcentratorDTO getLicenseConcentratorInfo() {
		return licenseConcentratorInfo;
	}

	public void setLicenseConcentratorInfo(LicenseCheckerUHFConcentratorDTO licenseConcentratorInfo) {
		this.licenseConcentratorInfo = licenseConcentratorInfo;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}
	
	public String getConcentratorDescription() {
		return concentratorDescription;
	}

	public void setConcentratorDescription(String concentratorDescription) {
		this.concentratorDescription = concentratorDescription;
	}
	
	public List<UhfStatusInfo> getUhfStatusInfoList() {
		return uhfStatusInfoList;
	}

	public void setUhfStatusInfoList(List<UhfStatusInfo> uhfStatusInfoList) {
		this.uhfStatusInfoList = uhfStatusInfoList;
	}

	/**
	 * Reinitialize header info from the latest parameters 
	 */
	public void refreshUhfHeaderInfo() {
		// Without a general configuration all four fields keep their earlier values, even the
		// concentrator code, which comes from application properties instead.
		if (configurationDao.getGeneralConfiguration() != null) {
			this.setPlantCode(configurationDao.getGeneralConfiguration().getPlantCode());
			this.setPlantName(configurationDao.getGeneralConfiguration().getPlantName());
			this.setConcentratorCode(property.concentratorCode);
			this.setConcentratorDescription(configurationDao.getGeneralConfiguration().getConcentratorDescription());
		}
	}

	public String getSpeedWayConnectReaderIp() {
		return speedWayConnectReaderIp;
	}

	public void setSpeedWayConnectReaderIp(String speedWayConnectReaderIp) {
		this.speedWayConnectReaderIp = speedWayConnectReaderIp;
	}

	
}
