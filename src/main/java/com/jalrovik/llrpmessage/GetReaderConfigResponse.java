/*
 * Jackson XML mapping of a GET_READER_CONFIG_RESPONSE document that collects its AntennaProperties
 * elements into a list and ignores every other element.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "GET_READER_CONFIG_RESPONSE")
public class GetReaderConfigResponse implements GetReaderResponse {
	
	/**
	 * Unwrapped, so repeated AntennaProperties elements sitting directly under the root each
	 * become one list entry, with no container element expected.
	 */
	@JsonProperty("AntennaProperties")
	@JacksonXmlElementWrapper(useWrapping=false)
	private List<AntennaProperties> antennaPropertiesList;

	public List<AntennaProperties> getAntennaPropertiesList() {
		return antennaPropertiesList;
	}

	public void setAntennaProperties(List<AntennaProperties> antennaPropertiesList) {
		this.antennaPropertiesList = antennaPropertiesList;
	}
}
