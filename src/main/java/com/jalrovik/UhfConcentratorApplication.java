/*
 * Entry point. It sets up log4j from a fixed properties path, checks the ABS_INSTANCE_ID
 * environment variable, then runs Spring Boot with the banner off and Spring's own logging system
 * disabled. A RuntimeException from startup is caught and logged. When jasypt decryption failed
 * somewhere in the exception chain, a short decryption message replaces the stack trace. The class
 * also publishes the session locale resolver built by ApplicationLanguages.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The main service class that controls flow and initializes all other services
 * and logic.
 * 
 *
 */
@SpringBootApplication
public class UhfConcentratorApplication {

	/**
	 * Compared against String.length, so it counts characters: 31 fails, 32 passes.
	 */
	private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;

	private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable ABS_INSTANCE_ID is missing!";
	private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable ABS_INSTANCE_ID should have at least 32 characters!";

	private static final String APPLICATION_STARTUP_FAILURE = "Application failed to start!";

	private static final String DECRYPTION_FAILURE = "Failed to decrypt sensitive credentials "
			+ "from application.properties file!" + APPLICATION_STARTUP_FAILURE;


	private static final Logger logger = LogManager.getLogger();

	@Autowired
	private ApplicationLanguages languages;

	/**
	 * Loads the properties files and configures with log4J logging
	 */
	public static void main(final String[] args) {

		// Logging is configured first because validateEncryptionKey reports its errors through the
		// logger.
		LoggingHandler.checkLog4JJarIncludes();
		LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);

		// This runs outside the try, so a missing or short key ends main with an uncaught
		// exception before Spring starts.
		validateEncryptionKey(System.getenv("ABS_INSTANCE_ID"));

		SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
		app.setBannerMode(Banner.Mode.OFF);
		// The value "none" stops Spring Boot from installing its logging system, so the log4j
		// setup above stays in effect; it must be set before run.
		System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
		try {
			app.run(args);
		} catch (RuntimeException ex) {
			logStartupFailure(ex);
		}
	}

	private static void logStartupFailure(final RuntimeException ex) {
		// The list from Utils.retrieveExceptionsList is searched for any jasypt
		// EncryptionOperationNotPossibleException; on a match only the message is logged, without
		// ex.
		List<Throwable> stackExceptions = Utils.retrieveExceptionsList(ex);
		if (stackExceptions.stream()
				.anyMatch(p -> p instanceof EncryptionOperationNotPossibleException)) {
        	logger.fatal(DECRYPTION_FAILURE);
		}  
		else {
			logger.fatal(APPLICATION_STARTUP_FAILURE, ex);
		}
	}

	private static void validateEncryptionKey(final String encryptionKey) {
		// getenv returns null when the variable is unset. An empty value passes this check but
		// then fails the length check.
		if (encryptionKey == null) {
			logger.error(ERR_ENCRYPTION_KEY_MISSING);
			throw new RuntimeException(ERR_ENCRYPTION_KEY_MISSING);
		}
		if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
			logger.error(ERR_ENCRYPTION_TOO_SHORT);
			throw new RuntimeException(ERR_ENCRYPTION_TOO_SHORT);
		}
	}

	@Bean
	public SessionLocaleResolver localeResolver() {
		// The resolver depends on the injected languages field, which is available only in the
		// Spring-managed instance, not in static main.
		return languages.calculateSessionLocaleResolver();
	}


}
