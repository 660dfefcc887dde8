/*
 * System user from the login reply, adding its LanguageResource to the inherited fields.
 */
package com.jalrovik.authentication.entities;

public class SystemUserResource extends PersistentResource {

	private LanguageResource language;

	public LanguageResource getLanguage() {
		return language;
	}

	public void setLanguage(LanguageResource language) {
		this.language = language;
	}
}
