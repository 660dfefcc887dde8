/*
 * Binds one AntennaProperties XML element of a reader response through Jackson, keeping the
 * connected flag, antenna ID and gain as raw strings.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "AntennaProperties")
public class AntennaProperties {
	// Constants
	public static final int ANTENNA_CONNECTED = 0;
	/**
	 * These constants are ints while antennaConnected holds text, so a comparison needs the string
	 * parsed first.
	 */
	public static final int ANTENNA_DISCONNECTED = 1;
	
	@JsonProperty("AntennaConnected")
	private String antennaConnected;
	
	@JsonProperty("AntennaID")
	private String antennaID;
	
	@JsonProperty("AntennaGain")
	private String antennaGain;

	public String getAntennaConnected() {
		return antennaConnected;
	}

	public void setAntennaConnected(String antennaConnected) {
		this.antennaConnected = antennaConnected;
	}

	public String getAntennaID() {
		return antennaID;
	}

	public void setAntennaID(String antennaID) {
		this.antennaID = antennaID;
	}

	public String getAntennaGain() {
		return antennaGain;
	}

	public void setAntennaGain(String antennaGain) {
		this.antennaGain = antennaGain;
	}
	
}
