package com.jalrovik.dto;

/**
 * Response for UHF Concentrator calls about the limits imposed by the number
 * of licenses.
 */
public class LicenseCheckerUHFConcentratorDTO extends RestBasicResponseDTO {
	/** The maximum amount of licenses */
	private int licenseMaxValue;

	/** The amount of licenses exceeding the maximum */
	private int licenseExceededValue;

	public int getLicenseMaxValue() {
		return licenseMaxValue;
	}

	public void setLicenseMaxValue(int licenseMaxValue) {
		this.licenseMaxValue = licenseMaxValue;
	}

	public int getLicenseExceededValue() {
		return licenseExceededValue;
	}

	public void setLicenseExceededValue(int licenseExceededValue) {
		this.licenseExceededValue = licenseExceededValue;
	}

	@Override
	public String toString() {
		// Only this class's two fields are printed, not the inherited response fields.
		return "LicenseCheckerUHFConcentratorDTO [licenseMaxValue=" + licenseMaxValue + ", licenseExceededValue="
				+ licenseExceededValue + "]";
	}

}
