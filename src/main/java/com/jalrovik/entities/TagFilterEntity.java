package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Prefix filter row with a caller-assigned id. The three string fields start null, and nothing
 * here requires them to be set together.
 */
@Entity
public class TagFilterEntity implements Serializable {
	@Id
	private long tagFilterId;
	private String scanPrefixFilter;
	/**
	 * Nothing in this class checks that replacePrefixFilter and replaceWith are both present or
	 * both absent. Either may be null independently.
	 */
	private String replacePrefixFilter;
	private String replaceWith;
	/**
	 * A double that defaults to 0.0 when the row never sets it.
	 */
	private double rssiOffset;
	/**
	 * Defaults to false. The flag is stored per filter and is independent of
	 * UniqueItemEntity.containerTag.
	 */
	private boolean containerTag;

	public TagFilterEntity() {
	}


    /**
     * @return the tagFilterId
     */
    public long getTagFilterId() {
        return tagFilterId;
    }

    
    /**
     * @param tagFilterId the tagFilterId to set
     */
    public void setTagFilterId(long tagFilterId) {
        this.tagFilterId = tagFilterId;
    }

    
    /**
     * @return the scanPrefixFilter
     */
    public String getScanPrefixFilter() {
        return scanPrefixFilter;
    }

    
    /**
     * @param scanPrefixFilter the scanPrefixFilter to set
     */
    public void setScanPrefixFilter(String scanPrefixFilter) {
        this.scanPrefixFilter = scanPrefixFilter;
    }

    
    /**
     * @return the replacePrefixFilter
     */
    public String getReplacePrefixFilter() {
        return replacePrefixFilter;
    }

    
    /**
     * @param replacePrefixFilter the replacePrefixFilter to set
     */
    public void setReplacePrefixFilter(String replacePrefixFilter) {
        this.replacePrefixFilter = replacePrefixFilter;
    }

    
    /**
     * @return the replaceWith
     */
    public String getReplaceWith() {
        return replaceWith;
    }

    
    /**
     * @param replaceWith the replaceWith to set
     */
    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    
    /**
     * @return the rssiOffset
     */
    public double getRssiOffset() {
        return rssiOffset;
    }

    
    /**
     * @param rssiOffset the rssiOffset to set
     */
    public void setRssiOffset(double rssiOffset) {
        this.rssiOffset = rssiOffset;
    }

    
    /**
     * @return the containerTag
     */
    public boolean isContainerTag() {
        return containerTag;
    }

    
    /**
     * @param containerTag the containerTag to set
     */
    public void setContainerTag(boolean containerTag) {
        this.containerTag = containerTag;
    }

	@Override
	public String toString() {
		// Unset strings print as "null", which cannot be told apart from the literal text "null".
		return "TagFilterEntity [tagFilterId=" + tagFilterId
				+ ", scanPrefixFilter=" + scanPrefixFilter
				+ ", replacePrefixFilter=" + replacePrefixFilter
				+ ", replaceWith=" + replaceWith + ", rssiOffset="
				+ rssiOffset + ", containerTag=" + containerTag + "]";
	}
    
}
