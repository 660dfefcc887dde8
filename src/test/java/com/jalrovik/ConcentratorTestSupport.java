/*
 * Helpers for tests that start the concentrator. prepareWorkingDirectory comes first: it copies
 * the settings and sets the system properties that the start reads. startAbsServer has to run
 * before startConcentrator, which points the concentrator at that server's port. waitUntil polls
 * for a condition.
 */
package com.jalrovik;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import stubs.AbsServer;

/**
 * Starts the concentrator as its main() does, in target/test-run (the working folder of the tests),
 * against the stand-ins of stubs/.
 */
public final class ConcentratorTestSupport {

	/**
	 * Set as the ABS_INSTANCE_ID system property by prepareWorkingDirectory.
	 */
	public static final String INSTANCE_ID = "0123456789abcdef0123456789abcdef";

	/**
	 * Taken from the basedir system property, otherwise two levels above the working folder.
	 */
	public static final Path PROJECT = Paths.get(System.getProperty("basedir", "../.."));

	/**
	 * Static, so logging is set up only once per JVM even though every test calls
	 * prepareWorkingDirectory.
	 */
	private static boolean loggingInitialized;

	private ConcentratorTestSupport() {
	}

	/** A fresh working folder: the repository's settings, no local database, the ABS_INSTANCE_ID key. */
	public static void prepareWorkingDirectory() throws IOException {
		Files.createDirectories(Paths.get("config"));
		for (String file : List.of("application.properties", "log4j2.properties")) {
			Files.copy(PROJECT.resolve("config").resolve(file), Paths.get("config", file),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// Removing the database folder means each start begins without local data.
		FileSystemUtils.deleteRecursively(Paths.get("database"));
		System.setProperty("ABS_INSTANCE_ID", INSTANCE_ID);
		// Turns off Spring Boot's own logging setup, so the log4j2 settings from the file are
		// kept.
		System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
		if (!loggingInitialized) {
			LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);
			loggingInitialized = true;
		}
	}

	/** The ABS stand-in on a free port with the repository's data, its sessions lasting 100 s. */
	public static AbsServer startAbsServer() throws IOException {
		ObjectMapper json = new ObjectMapper();
		// The repository's file is read, one field is overridden, and a copy is written to the
		// working folder, so the original stays as it is.
		ObjectNode data = (ObjectNode) json.readTree(PROJECT.resolve("stubs/abs-data.json").toFile());
		data.put("sessionLifetimeSeconds", 100);
		json.writeValue(Paths.get("abs-data.json").toFile(), data);
		// Given 0 as its port; startConcentrator reads the port back through getPort.
		return AbsServer.start("abs-data.json", 0);
	}

	public static ConfigurableApplicationContext startConcentrator(AbsServer abs, String... settings) {
		// server.port=0 lets Spring Boot choose a free port for the concentrator. The ABS URI is
		// given without a scheme.
		List<String> args = new ArrayList<>(
				List.of("--server.port=0", "--abs.server.uri=127.0.0.1:" + abs.getPort() + "/abs"));
		// Extra --key=value arguments are appended after the two defaults.
		args.addAll(Arrays.asList(settings));
		return new SpringApplication(UhfConcentratorApplication.class).run(args.toArray(String[]::new));
	}

	public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The 1000L keeps the multiplication in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a false result, so a condition that is already
			// true returns at once. fail throws, which ends the loop. With 5 s and 200 ms steps,
			// about 25 checks are made.
			if (System.currentTimeMillis() > end) {
				fail("Not reached within " + seconds + " s");
			}
			Thread.sleep(200);
		}
	}
}
