/*
 * Wraps a per-class log4j2 logger and owns a process-wide debug switch. initLogger sets the log
 * file name, loads the log4j2 configuration and attaches a rolling file appender to the log4j 1
 * org.llrp logger, with both the appender and the logger starting at OFF.
 * setDebugFromUiConsoleChecked flips the switch, rewrites logger levels in the logging properties
 * file and sets the org.llrp logger to DEBUG or OFF. configureDebugCheckedFromUiConsole restores
 * the switch at startup from that file.
 */
package com.jalrovik.log;

import com.jalrovik.constants.Constants;
import com.jalrovik.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingHandler {

	public final static String LOG_FILENAME_PROPERTY = "logFilename";
	public final static String LOG_FILENAME = "ABSUHFConcentrator";
	
	private Logger logger;

	/**
	 * Static, so one switch governs debug output of every instance, and atomic so every thread
	 * sees each change.
	 */
	private static AtomicBoolean debugCheckedFromUiConsole = new AtomicBoolean(false);

	/**
	 * Wraps a log4j2 logger; debug messages are only written when debug is
	 * switched on from the UI console.
	 *
	 */
	public LoggingHandler(Class<?> forClass) {
		logger = LogManager.getLogger(forClass.getName());
	}

	public static void checkLog4JJarIncludes() {
		try {
			// Only probes for the log4j2 API; a missing jar is reported on stderr and nothing is
			// thrown.
			Class.forName("org.apache.logging.log4j.Logger");
		} catch (ClassNotFoundException cnfe) {
			System.err.println("log4j2 dependency should be present!");
		}
	}

	private static void configureLoggerFilename() {
		System.setProperty(LOG_FILENAME_PROPERTY, calculateLogFileName());
		final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		loggerContext.reconfigure();
	}

	private static String calculateLogFileName() {
		final String uhfConcentratorCode = Utils.retrievePropertyFromConfigurationFile(Constants.APPLICATION_PROPERTIES_FILEPATH, "abs.concentrator.code");
		// E.g. concentrator code C01 gives ABSUHFConcentrator_C01; a missing or empty code gives
		// ABSUHFConcentrator.
		return LOG_FILENAME + (((uhfConcentratorCode != null) && (!uhfConcentratorCode.isEmpty())) ? "_" + uhfConcentratorCode : "");
	}

	private static void configureLoggerForOctaneSDK() {
		RollingFileAppender rfa = new RollingFileAppender();
		rfa.setName("OctaneSDKRollingFileAppender");
		// E.g. logs/ABSUHFConcentrator_C01-org.llrp.log under the working directory, rolled at
		// 10MB with 10 backups.
		rfa.setFile("logs" + File.separator + calculateLogFileName() + "-org.llrp.log");
		rfa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %5p --- [%25.25t] %-50.50C : %m%n"));
		rfa.setThreshold(Level.OFF);
		rfa.setAppend(true);
		rfa.setMaxBackupIndex(10);
		rfa.setMaxFileSize("10MB");
		rfa.activateOptions();

		final org.apache.log4j.Logger loggerV1 = org.apache.log4j.Logger.getLogger("org.llrp");
		loggerV1.addAppender(rfa);
		loggerV1.setLevel(Level.OFF);
	}
	
	public static void initLogger(final String fileName) {
		// The file-name property is set before the log4j2 configuration loads from fileName.
		configureLoggerFilename();
		Configurator.initialize(null, fileName);
		configureLoggerForOctaneSDK();
	}

	public final void error(Throwable th) {
		logger.error("", th);
	}

	public final void error(String... message) {
		// Zero or one argument is logged as-is, none giving an empty message; with more, the first
		// is a {} pattern filled by the rest, e.g. error("Reader {} lost", "r1") logs "Reader r1
		// lost". info and debug do the same.
		if (message.length <= 1) {
			logger.error(String.join("", message));
		}
		else {
			logger.error(message[0], Arrays.copyOfRange(message, 1, message.length));
		}
	}

	public final void error(String message, Throwable th) {
		logger.error(message, th);
	}

	public final void fatal(String message) {
		logger.fatal(message);
	}

	public final void fatal(String message, Throwable th) {
		logger.fatal(message, th);
	}

	public final void info(String... message) {
		if (message.length <= 1) {
			logger.info(String.join("", message));
		}
		else {
			logger.info(message[0], Arrays.copyOfRange(message, 1, message.length));
		}
	}

	public final void debug(String... message) {
		// Checked before formatting, so while the switch is off nothing reaches log4j2, whatever
		// its level.
		if (!isDebugFromUiConsoleChecked()) {
			return;
		}

		if (message.length <= 1) {
			logger.debug(String.join("", message));
		}
		else {
			logger.debug(message[0], Arrays.copyOfRange(message, 1, message.length));
		}
	}

	public final void warn(String message) {
		logger.warn(message);
	}

	public void setDebugFromUiConsoleChecked(boolean debugChecked) {
		info("Set Debug on UI console on:" + debugChecked);
		debugCheckedFromUiConsole.set(debugChecked);
		// Rewriting the file keeps the choice across restarts, where
		// configureDebugCheckedFromUiConsole reads it back.
		configureLoggerLevel(debugChecked);
		configureOctaneSDKLoggerLevel(debugChecked);
	}

	public boolean isDebugFromUiConsoleChecked() {
		return debugCheckedFromUiConsole.get();
	}
	
	/**
	 * If at least 1 logger is set to debug when application is started, asssume
	 * that we must set debug level for all loggers and to print messages on the UI console; otherwise <br>
	 * we assume that logs are not wanted. 
	 */
	public void configureDebugCheckedFromUiConsole() {
		final String[] availableLoggers = retrieveAvailableLoggers();
		// Stops at the first logger set to debug; if none is, the switch stays off and nothing is
		// rewritten.
		for (String currentLogger : availableLoggers) {
			final String levelProperty =  "logger." + currentLogger + ".level";
			final String levelValue =  Utils.retrievePropertyFromConfigurationFile(Constants.LOGGING_PROPERTIES_FILEPATH, levelProperty);
			if ("debug".equalsIgnoreCase(levelValue)) {
				setDebugFromUiConsoleChecked(true);
				break;
			}
		}
	}

	public void configureLoggerLevel(boolean debugChecked) {
		final String[] availableLoggers = retrieveAvailableLoggers();

		Map<String, String> changes = new HashMap<String, String>();

		for (String currentLogger : availableLoggers) {
			final String levelProperty =  "logger." + currentLogger + ".level";
			changes.put(levelProperty, levelProperty + " = " + (debugChecked ? "debug" : "info" ));
		}
		
		Utils.replaceTextInFile(changes, Constants.LOGGING_PROPERTIES_FILEPATH);
	}

	private static String[] retrieveAvailableLoggers() {
		final String loggersProperty = Utils.retrievePropertyFromConfigurationFile(Constants.LOGGING_PROPERTIES_FILEPATH, "loggers");
		// The loggers property must be present; it splits at each single space or comma, so
		// "app,http" gives app and http.
		return loggersProperty.split("[ ,]");
	}		

	public void configureOctaneSDKLoggerLevel(boolean debugChecked) {
		org.apache.log4j.Logger loggerV1 = org.apache.log4j.Logger.getLogger("org.llrp");
		loggerV1.setLevel(debugChecked ?  Level.DEBUG : Level.OFF);
		// getAppender returns null unless initLogger added this appender, and setThreshold would
		// then fail, so initLogger must run first.
		RollingFileAppender rfa = (RollingFileAppender)loggerV1.getAppender("OctaneSDKRollingFileAppender");
		rfa.setThreshold(debugChecked ?  Level.DEBUG : Level.OFF);
	}
}
