package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class AntennaEntity implements Serializable {
	@Id
	private long antennaId;
	/**
	 * Holds the owning reader configuration's id as a plain long, not a mapped relation. No join,
	 * cascade or existence check applies, and the value stays 0 if never set.
	 */
	private long uhfReaderConfigurationId;	
	private int antennaNumber;
	private boolean active;
	private int txPowerActual;
	private int txPowerCalculated;
	private int txPowerIndex;
	private int rxSensitivity;
	private int rxSensitivityIndex;
	private int cableLoss;
    
    /**
     * Static constants are not mapped to columns. Both are negative, and the Nordic limit (-70) is
     * the higher number of the two.
     */
    public static final int MAX_RX_SENSITIVITY = -80;
	public static final int NORDIC_MAX_RX_SENSITIVITY = -70;	

	/**
	 * JPA needs a no-arg constructor. All numeric fields start at 0 and active starts false.
	 */
	public AntennaEntity() {
		
	}
    
    /**
     * @return the antennaId
     */
    public long getAntennaId() {
        return antennaId;
    }
    /**
     * @param antennaId the antennaId to set
     */
    public void setAntennId(long antennaId) {
        this.antennaId = antennaId;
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
     * @return the antennaNumber
     */
    public int getAntennaNumber() {
        return antennaNumber;
    }
    /**
     * @param antennaNumber the antennaNumber to set
     */
    public void setAntennaNumber(int antennaNumber) {
        this.antennaNumber = antennaNumber;
    }
    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }
    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    /**
     * @return the txPowerActual
     */
    public int getTxPowerActual() {
        return txPowerActual;
    }
    /**
     * @param txPowerActual the txPowerActual to set
     */
    public void setTxPowerActual(int txPowerActual) {
        this.txPowerActual = txPowerActual;
    }
    /**
     * @return the txPowerCalculated
     */
    public int getTxPowerCalculated() {
        return txPowerCalculated;
    }
    /**
     * @param txPowerCalculated the txPowerCalculated to set
     */
    public void setTxPowerCalculated(int txPowerCalculated) {
        this.txPowerCalculated = txPowerCalculated;
    }
    /**
     * @return the txPowerIndex
     */
    public int getTxPowerIndex() {
        return txPowerIndex;
    }
    /**
     * @param txPowerIndex the txPowerIndex to set
     */
    public void setTxPowerIndex(int txPowerIndex) {
        this.txPowerIndex = txPowerIndex;
    }
    /**
     * @return the rxSensitivity
     */
    public int getRxSensitivity() {
        return rxSensitivity;
    }
    /**
     * @param rxSensitivity the rxSensitivity to set
     */
    public void setRxSensitivity(int rxSensitivity) {
        this.rxSensitivity = rxSensitivity;
    }
    /**
     * @return the rxSensitivityIndex
     */
    public int getRxSensitivityIndex() {
        return rxSensitivityIndex;
    }
    /**
     * @param rxSensitivityIndex the rxSensitivityIndex to set
     */
    public void setRxSensitivityIndex(int rxSensitivityIndex) {
        this.rxSensitivityIndex = rxSensitivityIndex;
    }
    /**
     * @return the cableLoss
     */
    public int getCableLoss() {
        return cableLoss;
    }
    /**
     * @param cableLoss the cableLoss to set
     */
    public void setCableLoss(int cableLoss) {
        this.cableLoss = cableLoss;
    }

	@Override
	public String toString() {
		// Lists every persisted field, so add new fields here too to keep log output complete.
		return "AntennaEntity [antennaId=" + antennaId
				+ ", uhfReaderConfigurationId=" + uhfReaderConfigurationId
				+ ", antennaNumber=" + antennaNumber + ", active=" + active
				+ ", txPowerActual=" + txPowerActual + ", txPowerCalculated="
				+ txPowerCalculated + ", txPowerIndex=" + txPowerIndex
				+ ", rxSensitivity=" + rxSensitivity + ", rxSensitivityIndex="
				+ rxSensitivityIndex + ", cableLoss=" + cableLoss + "]";
	}
	
	

    
}
