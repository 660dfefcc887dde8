package com.jalrovik;

import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;
import com.jalrovik.uhf.UhfConcentratorManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * The application listener that refreshes application, loads configuration
 * variables & starts working
 * 
 *
 */
@Component
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent> {

	@Autowired
	private ApplicationShutdown appShutdown;

	@Autowired
	private ApplicationProperties property;

	@Autowired
	private UhfConcentratorConfigurationService uhfConcentratorService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private UhfConcentratorManager uhfConcentratorManager;

	private LoggingHandler logger = new LoggingHandler(getClass());

	@Override
	public void onApplicationEvent(final ApplicationReadyEvent event) {
		// Any exception from these steps, including a rethrown ResourceAccessException from the
		// credential check, shuts the application down with exit code -1.
		try {
			property.printConfigProperties();
			// Properties are printed before the logger's debug level is reconfigured.
			logger.configureDebugCheckedFromUiConsole();
			initialize();
		} catch (Exception e) {
			logger.fatal("Error on application startup ", e);
			appShutdown.initializeShutdown(-1);
		}
	}

	/**
	 * the main function that is executed when application starts. It checks the
	 * stored credentials against the ABS servers, then initializes the
	 * concentrator configuration and starts the UHF readers
	 */
	private void initialize() {
		// Configuration is loaded and readers are started only after the credentials pass. A
		// rejection throws, and onApplicationEvent turns that into shutdown.
		if (authenticationService.checkStoredCredentials()) {
			uhfConcentratorService.initializeConcentratorConfiguration();
			uhfConcentratorManager.startWorking();
			logAppStarted();
		} else {
			throw new RuntimeException("Invalid systemuser/password!");
		}
	}

	private void logAppStarted() {
		logger.info("UHF Concentrator application started");
		// The version comes from the jar manifest and is null when there is none.
		logger.info("Version: " + UhfConcentratorApplication.class.getPackage().getImplementationVersion());
	}
}
