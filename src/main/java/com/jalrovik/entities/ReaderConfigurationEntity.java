package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Reader settings row. The id is assigned by the caller, not generated. The fields are protected,
 * so subclasses read them directly and bypass the accessors.
 */
@Entity
public class ReaderConfigurationEntity implements Serializable {
	@Id
	protected long uhfReaderConfigurationId;	
	protected String ipAddress;	
	protected int portNumber;
	protected String description;
	protected long regionId;
	/**
	 * The FREQ_AUTOSET_* constants define 1 and 2 for this field. The field starts at 0, which
	 * matches neither, and the setter accepts any int.
	 */
	protected int freqAutoSet;
	protected int maxNumberOfAntennas;
	protected int readerMode;
	/**
	 * The SEARCH_MODE_* constants cover 0 to 3, and the default 0 equals
	 * SEARCH_MODE_READER_SELECTS. No range check is made.
	 */
	protected int searchMode;
	/**
	 * The SESSION_* constants cover 0 to 3, and the default 0 equals SESSION_0. The setter accepts
	 * any int.
	 */
	protected int sessionNumber;
	/**
	 * Nothing here keeps minPower at or below maxPower or requires a positive incrementPower.
	 * Callers stepping between them must guard against a zero or negative step.
	 */
	protected int minPower;
	protected int maxPower;
	protected double incrementPower;
	/**
	 * Starts at 0, not TIMEOUT_PERIOD_DEFAULT_VALUE (1000). This class never applies that constant
	 * itself.
	 */
	protected int timeoutPeriod;
	protected int readerStartStopControl;
	/**
	 * Both values default to 0 when unset.
	 */
	protected long ldcEmptyFieldTimeout;
	protected long ldcFieldPingInterval;
	protected boolean antennaHub;
	
	/**
	 * Static constants are not persisted. They only name the int values stored in the fields
	 * above.
	 */
	public static final int TIMEOUT_PERIOD_DEFAULT_VALUE = 1000;
	public static final int FREQ_AUTOSET_AUTOMATIC = 1;
	public static final int FREQ_AUTOSET_MANUAL = 2;		
	public static final int SEARCH_MODE_READER_SELECTS = 0;
	public static final int SEARCH_MODE_SINGLE_TARGET = 1;
	public static final int SEARCH_MODE_DUAL_TARGET = 2;
	public static final int SEARCH_MODE_SINGLE_TARGET_WITH_SUPPRESSION = 3;
	public static final int SESSION_0 = 0;
	public static final int SESSION_1 = 1;
	public static final int SESSION_2 = 2;
	public static final int SESSION_3 = 3;
		
	/**
	 * JPA needs a no-arg constructor. It sets nothing, so every number starts at 0, every string
	 * at null and antennaHub at false.
	 */
	public ReaderConfigurationEntity() {
	}

    
    /**
     * @return the uhfReaderConfigurationId
     */
    public long getUhfReaderConfigurationId() {
        return uhfReaderConfigurationId;
    }

    
    /**
     * @param uhfReaderConfigurationId the uhfReaderConfigurationId to set
     */
    public void setUhfReaderConfigurationId(long uhfReaderConfigurationId) {
        this.uhfReaderConfigurationId = uhfReaderConfigurationId;
    }

    
    /**
     * @return the ipAddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    
    /**
     * @param ipAddress the ipAddress to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    
    /**
     * @return the portNumber
     */
    public int getPortNumber() {
        return portNumber;
    }

    
    /**
     * @param portNumber the portNumber to set
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    
    /**
     * @return the regionId
     */
    public long getRegionId() {
        return regionId;
    }

    
    /**
     * @param regionId the regionId to set
     */
    public void setRegionId(long regionId) {
        this.regionId = regionId;
    }

    
    /**
     * @return the freqAutoSet
     */
    public int getFreqAutoSet() {
        return freqAutoSet;
    }

    
    /**
     * @param freqAutoSet the freqAutoSet to set
     */
    public void setFreqAutoSet(int freqAutoSet) {
        this.freqAutoSet = freqAutoSet;
    }

    
    /**
     * @return the maxNumberOfAntennas
     */
    public int getMaxNumberOfAntennas() {
        return maxNumberOfAntennas;
    }

    
    /**
     * @param maxNumberOfAntennas the maxNumberOfAntennas to set
     */
    public void setMaxNumberOfAntennas(int maxNumberOfAntennas) {
        this.maxNumberOfAntennas = maxNumberOfAntennas;
    }

    
    /**
     * @return the readerMode
     */
    public int getReaderMode() {
        return readerMode;
    }

    
    /**
     * @param readerMode the readerMode to set
     */
    public void setReaderMode(int readerMode) {
        this.readerMode = readerMode;
    }

    
    /**
     * @return the searchMode
     */
    public int getSearchMode() {
        return searchMode;
    }

    
    /**
     * @param searchMode the searchMode to set
     */
    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    
    /**
     * @return the sessionNumber
     */
    public int getSessionNumber() {
        return sessionNumber;
    }

    
    /**
     * @param sessionNumber the sessionNumber to set
     */
    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    
    /**
     * @return the minPower
     */
    public int getMinPower() {
        return minPower;
    }

    
    /**
     * @param minPower the minPower to set
     */
    public void setMinPower(int minPower) {
        this.minPower = minPower;
    }

    
    /**
     * @return the maxPower
     */
    public int getMaxPower() {
        return maxPower;
    }

    
    /**
     * @param maxPower the maxPower to set
     */
    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    
    /**
     * @return the incrementPower
     */
    public double getIncrementPower() {
        return incrementPower;
    }

    
    /**
     * @param incrementPower the incrementPower to set
     */
    public void setIncrementPower(double incrementPower) {
        this.incrementPower = incrementPower;
    }

    
    /**
     * @return the timeoutPeriod
     */
    public int getTimeoutPeriod() {
        return timeoutPeriod;
    }

    
    /**
     * @param timeoutPeriod the timeoutPeriod to set
     */
    public void setTimeoutPeriod(int timeoutPeriod) {
        this.timeoutPeriod = timeoutPeriod;
    }

    
    /**
     * @return the readerStartStopControl
     */
    public int getReaderStartStopControl() {
        return readerStartStopControl;
    }

    
    /**
     * @param readerStartStopControl the readerStartStopControl to set
     */
    public void setReaderStartStopControl(int readerStartStopControl) {
        this.readerStartStopControl = readerStartStopControl;
    }

    
    /**
     * @return the ldcEmptyFieldTimeout
     */
    public long getLdcEmptyFieldTimeout() {
        return ldcEmptyFieldTimeout;
    }

    
    /**
     * @param ldcEmptyFieldTimeout the ldcEmptyFieldTimeout to set
     */
    public void setLdcEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
        this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
    }

    
    /**
     * @return the ldcFieldPingInterval
     */
    public long getLdcFieldPingInterval() {
        return ldcFieldPingInterval;
    }

    
    /**
     * @param ldcFieldPingInterval the ldcFieldPingInterval to set
     */
    public void setLdcFieldPingInterval(long ldcFieldPingInterval) {
        this.ldcFieldPingInterval = ldcFieldPingInterval;
    }

    
    /**
     * @return the antennaHub
     */
    public boolean isAntennaHub() {
        return antennaHub;
    }

    
    /**
     * @param antennaHub the antennaHub to set
     */
    public void setAntennaHub(boolean antennaHub) {
        this.antennaHub = antennaHub;
    }

	@Override
	public String toString() {
		// Covers every persisted field. Extend it when fields are added so logs stay complete.
		return "ReaderConfigurationEntity [uhfReaderConfigurationId="
				+ uhfReaderConfigurationId + ", ipAddress=" + ipAddress
				+ ", portNumber=" + portNumber + ", description=" + description
				+ ", regionId=" + regionId + ", freqAutoSet=" + freqAutoSet
				+ ", maxNumberOfAntennas=" + maxNumberOfAntennas
				+ ", readerMode=" + readerMode + ", searchMode=" + searchMode
				+ ", sessionNumber=" + sessionNumber + ", minPower=" + minPower
				+ ", maxPower=" + maxPower + ", incrementPower="
				+ incrementPower + ", timeoutPeriod=" + timeoutPeriod
				+ ", readerStartStopControl=" + readerStartStopControl
				+ ", ldcEmptyFieldTimeout=" + ldcEmptyFieldTimeout
				+ ", ldcFieldPingInterval=" + ldcFieldPingInterval
				+ ", antennaHub=" + antennaHub + "]";
	}
}
