package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Configuration row for a concentrator. The id is assigned by the persistence provider, so a new
 * instance reports 0 until it has been persisted.
 */
@Entity
public class ConcentratorConfigurationEntity implements Serializable {
	@Id
	@GeneratedValue
	private long concentratorConfigurationId;
	private String plantCode;
	private String plantName;
	/**
	 * A plain int with no range check, which defaults to 0 when never set.
	 */
	private int port;
	private String concentratorDescription;


	/**
	 * JPA needs a no-arg constructor. The string fields stay null until set.
	 */
	public ConcentratorConfigurationEntity() {
	}

    
    /**
     * @return the concentratorConfigurationId
     */
    public long getConcentratorConfigurationId() {
        return concentratorConfigurationId;
    }

    
    /**
     * @param concentratorConfigurationId the concentratorConfigurationId to set
     */
    public void setConcentratorConfigurationId(long concentratorConfigurationId) {
        this.concentratorConfigurationId = concentratorConfigurationId;
    }

    
    /**
     * @return the plantCode
     */
    public String getPlantCode() {
        return plantCode;
    }

    
    /**
     * @param plantCode the plantCode to set
     */
    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    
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
     * @return the port
     */
    public int getPort() {
        return port;
    }

    
    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    
    /**
     * @return the concentratorDescription
     */
    public String getConcentratorDescription() {
        return concentratorDescription;
    }

    
    /**
     * @param concentratorDescription the concentratorDescription to set
     */
    public void setConcentratorDescription(String concentratorDescription) {
        this.concentratorDescription = concentratorDescription;
    }

	@Override
	public String toString() {
		// Prints null for any unset string field.
		return "ConcentratorConfigurationEntity [concentratorConfigurationId="
				+ concentratorConfigurationId + ", plantCode=" + plantCode
				+ ", plantName=" + plantName + ", port=" + port
				+ ", concentratorDescription=" + concentratorDescription + "]";
	}
    
}
