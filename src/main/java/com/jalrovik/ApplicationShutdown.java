package com.jalrovik;

import com.jalrovik.log.LoggingHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exists to initiateShutdown from different classes
 * 
 */
@Configuration
public class ApplicationShutdown {

	@Autowired
	private ApplicationContext applicationContext;

	private LoggingHandler logger = new LoggingHandler(getClass());
	
	@Bean
	public ShutdownHandler getShutdownHandler() {
		return new ShutdownHandler();
	}

	/**
	 * initializeShutdown sends the event of shutdown and then it exits with
	 * the given exit code
	 */
	public void initializeShutdown(final int exitCode) {
		logger.debug("Initialize shutdown with exit code: " + exitCode);
		// SpringApplication.exit closes the context, which runs the @PreDestroy hooks, and returns
		// the given code. System.exit then ends the JVM with it.
		System.exit(SpringApplication.exit(applicationContext, () -> exitCode));
	}
}
