/*
 * Jackson XML mapping of a GET_READER_CAPABILITIES_RESPONSE document that keeps only its
 * detailed-version child and skips every other element through ignoreUnknown.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "GET_READER_CAPABILITIES_RESPONSE")
public class GetReaderCapabilitiesResponse implements GetReaderResponse {
	
	/**
	 * useWrapping=false reads the element directly under the root instead of expecting an extra
	 * wrapper element around it.
	 */
	@JsonProperty("ImpinjDetailedVersion")
	@JacksonXmlElementWrapper(useWrapping=false)
	private ImpinjDetailedVersion impinjDetailedVersion;

	public ImpinjDetailedVersion getImpinjDetailedVersion() {
		return impinjDetailedVersion;
	}

	public void setImpinjDetailedVersion(ImpinjDetailedVersion impinjDetailedVersion) {
		this.impinjDetailedVersion = impinjDetailedVersion;
	}
	

}
