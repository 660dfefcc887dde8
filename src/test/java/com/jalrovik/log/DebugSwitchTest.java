/*
 * Tests LoggingHandler's debug switch. A debug level set in the logging settings turns the switch
 * on, sets the other settings and raises the org.llrp logger to DEBUG. With no debug level set,
 * debug messages are kept out of the log even when log4j2 would let them through. Each test starts
 * from freshly copied settings, and the switch is turned off after each one.
 */
package com.jalrovik.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.ConcentratorTestSupport;
import com.jalrovik.constants.Constants;
import com.jalrovik.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A logger set to debug in config/log4j2.properties switches the debug messages on at start.
 */
class DebugSwitchTest {

	private final LoggingHandler logger = new LoggingHandler(DebugSwitchTest.class);

	@BeforeEach
	void freshSettings() throws Exception {
		// The copy is made again for each test, so the first test's edit to the settings does not
		// carry into the second.
		ConcentratorTestSupport.prepareWorkingDirectory();
	}

	@AfterEach
	void switchOff() {
		// Turns the switch off again after every test.
		logger.setDebugFromUiConsoleChecked(false);
	}

	@Test
	void debugLevelInTheSettingsSwitchesDebugOnForAllLoggersAndTheLlrpLog() {
		// Sets logger.spring.level to debug in the copied settings before the switch reads them.
		Utils.replaceTextInFile(Map.of("logger.spring.level", "logger.spring.level = debug"), Constants.LOGGING_PROPERTIES_FILEPATH);

		logger.configureDebugCheckedFromUiConsole();

		assertTrue(logger.isDebugFromUiConsoleChecked());
		// Turning the switch on is also expected to write debug for logger.jalrovik.level in the
		// same file.
		assertEquals("debug", Utils.retrievePropertyFromConfigurationFile(Constants.LOGGING_PROPERTIES_FILEPATH, "logger.jalrovik.level"));
		assertEquals(Level.DEBUG, org.apache.log4j.Logger.getLogger("org.llrp").getLevel());
	}

	@Test
	void withoutDebugLevelDebugMessagesAreNotWritten() throws Exception {
		logger.configureDebugCheckedFromUiConsole();
		assertFalse(logger.isDebugFromUiConsoleChecked());

		// The log file is read back from disk to check what was actually written.
		Path log = Paths.get("logs/ABSUHFConcentrator_UHFC01.log");
		// The nanoTime suffix makes each message unique to this run, so lines from earlier runs in
		// the same log cannot satisfy the checks.
		String run = " " + System.nanoTime();
		// log4j2 itself would write it: only the switch keeps it out
		Configurator.setLevel("com.jalrovik", org.apache.logging.log4j.Level.DEBUG);
		// The finally puts the com.jalrovik level back to INFO even if debug throws.
		try {
			logger.debug("debug message that must not be written" + run);
		} finally {
			Configurator.setLevel("com.jalrovik", org.apache.logging.log4j.Level.INFO);
		}
		logger.info("info message that must be written" + run);
		// The whole log is read right after the info message is written.
		String written = Files.readString(log);
		assertTrue(written.contains("info message that must be written" + run));
		assertFalse(written.contains("debug message that must not be written" + run));
	}
}
