/*
 * Login reply that holds the system user who logged in, together with that user's language.
 */
package com.jalrovik.authentication.entities;

import java.io.Serializable;

public class LoginResponseDTO implements Serializable {

	private SystemUserResource systemUser;

	public SystemUserResource getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SystemUserResource systemUser) {
		this.systemUser = systemUser;
	}
}
