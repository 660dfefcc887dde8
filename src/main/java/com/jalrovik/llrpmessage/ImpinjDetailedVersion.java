/*
 * Jackson XML mapping of an ImpinjDetailedVersion element, which holds the reader's model and
 * serial number and its software, firmware, FPGA and PCBA versions. Each field binds to the child
 * element named in its JsonProperty. Elements missing from the document leave their field null,
 * and unknown elements are skipped.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Unknown elements are skipped, so additional elements in the reply do not make parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ImpinjDetailedVersion")
public class ImpinjDetailedVersion {

	@JsonProperty("ModelName")
	private String modelName;

	@JsonProperty("SerialNumber")
	private String serialNumber;

	@JsonProperty("SoftwareVersion")
	private String softwareVersion;

	@JsonProperty("FirmwareVersion")
	private String firmwareVersion;

	@JsonProperty("FPGAVersion")
	private String fpgaVersion;

	@JsonProperty("PCBAVersion")
	private String pcbaVersion;

	public String getModelName() {
		return modelName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getFpgaVersion() {
		return fpgaVersion;
	}

	public String getPcbaVersion() {
		return pcbaVersion;
	}
}
