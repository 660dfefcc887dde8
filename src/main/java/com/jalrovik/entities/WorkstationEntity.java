package com.jalrovik.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * Has two ids: id is the generated primary key, while workstationID is a separate caller-set
 * number. Lookups must not mix them.
 */
@Entity
public class WorkstationEntity implements Serializable {
	@Id
	@GeneratedValue
	private long id;
	private long workstationID;
	private String workstationDescription;
	private long businessUnitID;
	/**
	 * The reader configuration id is a plain long, not a relation. No foreign key check or cascade
	 * follows from it.
	 */
	private long uhfReaderConfigurationID;
	
	/**
	 * Cascade ALL applies persist, merge and remove on the workstation to every item in the
	 * collection. Because the field is transient, Java serialization skips it and a deserialized
	 * copy holds null.
	 */
	@OneToMany(cascade=CascadeType.ALL)
	private transient Collection<UniqueItemEntity> uniqueItems;
	
	public WorkstationEntity() {
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the workstationID
	 */
	public long getWorkstationID() {
		return workstationID;
	}

	/**
	 * @param workstationID the workstationID to set
	 */
	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}	

	/**
	 * @return the uniqueItems
	 */
	public Collection<UniqueItemEntity> getUniqueItems() {
		return uniqueItems;
	}

	/**
	 * @param uniqueItems the uniqueItems to set
	 */
	public void setUniqueItems(Collection<UniqueItemEntity> uniqueItems) {
		this.uniqueItems = uniqueItems;
	}
	
	/**
	 * @return the businessUnitID
	 */
	public long getBusinessUnitID() {
		return businessUnitID;
	}

	/**
	 * @param businessUnitID the businessUnitID to set
	 */
	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	/**
	 * @return the uhfReaderConfigurationID
	 */
	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	/**
	 * @param uhfReaderConfigurationID the uhfReaderConfigurationID to set
	 */
	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}
	
	/**
	 * @return the workstationDescription
	 */
	public String getWorkstationDescription() {
		return workstationDescription;
	}

	/**
	 * @param workstationDescription the workstationDescription to set
	 */
	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}

	@Override
	public String toString() {
		// Leaves out uniqueItems, so printing never walks the item collection.
		return "WorkstationEntity [id=" + id + ", workstationID="
				+ workstationID + ", workstationDescription="
				+ workstationDescription + ", businessUnitID=" + businessUnitID
				+ ", uhfReaderConfigurationID=" + uhfReaderConfigurationID
				+ "]";
	}

}
