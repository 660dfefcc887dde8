/*
 * Builds a Spring MVC SessionLocaleResolver whose default locale is taken from the abs.language
 * setting, read as a language tag.
 */
package com.jalrovik;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * Resolves the locale of the application from the abs.language property.
 */
@Component
public class ApplicationLanguages {

	@Value("${abs.language}")
	private String language;

	public SessionLocaleResolver calculateSessionLocaleResolver() {
		SessionLocaleResolver sessionLocaleResolver = new SessionLocaleResolver();
		// Locale.forLanguageTag expects a hyphenated tag, so es-ES gives Spanish for Spain. Each
		// call returns a new resolver.
		sessionLocaleResolver.setDefaultLocale(Locale.forLanguageTag(language));
		return sessionLocaleResolver;
	}
}
