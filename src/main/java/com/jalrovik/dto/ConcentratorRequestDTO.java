/*
 * Request that identifies the concentrator to the server by its code, host name and port. The
 * values are set through the constructor and read through getters.
 */
package com.jalrovik.dto;

/**
 * Identifies the UHF Concentrator to the server.
 */
public class ConcentratorRequestDTO extends UhfBasicRequestDTO {
	private String code;
	private String hostName;
	private int port;

	/**
	 * Leaves code and hostName null and port 0.
	 */
	public ConcentratorRequestDTO() {
	}

	public ConcentratorRequestDTO(String code, String hostName, int port) {
		this.code = code;
		this.hostName = hostName;
		this.port = port;
	}

	public String getCode() {
		return code;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "ConcentratorRequestDTO [code=" + code + ", hostName=" + hostName + ", port=" + port + "]";
	}
}
