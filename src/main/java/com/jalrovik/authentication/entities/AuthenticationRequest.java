/*
 * Carries the username, password and application code that a system user logs in with; the values
 * are set once in the constructor and exposed through getters only.
 */
package com.jalrovik.authentication.entities;

import java.io.Serializable;

/**
 * Login request of the UHF Concentrator's system user.
 */
public class AuthenticationRequest implements Serializable {

	private String username;
	private String password;
	private String applicationCode;

	public AuthenticationRequest(String username, String password, String applicationCode) {
		this.username = username;
		this.password = password;
		this.applicationCode = applicationCode;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	@Override
	public String toString() {
		// The password is left out of this text, so logging the request does not write it.
		return "AuthenticationRequest [username=" + username + ", applicationCode=" + applicationCode + "]";
	}
}
