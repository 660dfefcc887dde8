/*
 * Closes down the application's workers and storage when the Spring context is destroyed; the bean
 * is created by ApplicationShutdown rather than by component scanning. It first stops the checkers
 * and then the readers, blocking until every reader's stop future completes. After that it shuts
 * down the remaining executors and closes the local database last. Any exception is logged and
 * swallowed, so every step after the failing one is skipped.
 */
package com.jalrovik;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.UhfConcentratorManager;
import com.jalrovik.util.Utils;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;

public class ShutdownHandler {

	@Autowired
	private UhfConcentratorManager uhfConcentratorManager;

	@Autowired
	private LocalDatabaseHandler localDBHandler;

	private LoggingHandler logger = new LoggingHandler(getClass());

	/**
	 * initializes shutdown by closing all connection: 1. with ABS servers, 2. with
	 * Readers, 3. with local database. Also stops all schedulers
	 */
	@PreDestroy
	public void onDestroy() {
		try {
			logger.info("Shutdown started");
			uhfConcentratorManager.connectionDropped();

			uhfConcentratorManager.shutdownSpeedwayConnectChecker();
			uhfConcentratorManager.shutdownConnectionWithServerAndLicenseChecker();
			uhfConcentratorManager.shutdownSystemHealthCheck();
			List<CompletableFuture<Void>> shutdownCompletableFutures = uhfConcentratorManager.stopReaders();

			// stopReaders may return null or an empty list. join rethrows if any future failed,
			// which sends control to the catch block.
			if (shutdownCompletableFutures != null && !shutdownCompletableFutures.isEmpty()) {
				CompletableFuture.allOf(shutdownCompletableFutures
						.toArray(new CompletableFuture[shutdownCompletableFutures.size()])).join();
			}
			uhfConcentratorManager.shutdownCookieHandler();
			uhfConcentratorManager.shutdownUhfReaderStatusExecutor();
			uhfConcentratorManager.shutdownLocalItemsProcessor();
			uhfConcentratorManager.shutdownMultiReadersExecutorServiceHandler();

			logger.debug("Closing connection to local database");
			// The database closes only after reader and processing executors have been told to
			// shut down.
			localDBHandler.closeDatabase();

			String appStopped = "UHF Concentrator application stopped.";
			logger.info(appStopped);

			// Also written to standard output, prefixed with the current formatted timestamp from
			// Utils.
			System.out.println(Utils.nowDateTimeFormatted() + " " + appStopped);
		} catch (Exception e) {
			logger.error("Exception on ShutdownHandler.onDestroy + ", e);
		}
	}
}
