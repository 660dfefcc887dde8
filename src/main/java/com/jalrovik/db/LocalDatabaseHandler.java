package com.jalrovik.db;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.stereotype.Component;

@Component
public class LocalDatabaseHandler {
	private EntityManagerFactory emf;

	public static final int SUBBATCH_PROCESSING_TIMEOUT = 250;

	private LoggingHandler logger = new LoggingHandler(getClass());

	/**
	 * Spring can still create this bean through the private constructor by reflection.
	 */
	private LocalDatabaseHandler() throws IOException {
		// if an objectdb.conf exists at Constants#OBJECTDB_CONFIGURATION_FILEPATH, set it as a property so that
		// it overrides the default configuration; otherwise objectdb uses its default configuration

		Path objectDbConfigFile = Paths.get(Constants.OBJECTDB_CONFIGURATION_FILEPATH);
		if (Files.exists(objectDbConfigFile)) {
			// point objectdb to the custom configuration file
			System.setProperty("objectdb.conf", Constants.OBJECTDB_CONFIGURATION_FILEPATH);
		} else {
			logger.warn("No objectdb.conf file was found at location " + Constants.OBJECTDB_CONFIGURATION_FILEPATH
					+ ". Using default configuration instead!");
		}

		// This relative path resolves against the process working directory. It is created before
		// the factory opens the database.
		Path objectDbDirectory = Paths.get("database");
		if (!Files.exists(objectDbDirectory) || !Files.isDirectory(objectDbDirectory)) {
			Utils.createFolder("database");
		}

		// initialize objectdb
		emf = Persistence.createEntityManagerFactory(Constants.OBJECTDB_DATABASE_FILEPATH);
	}

	public EntityManager getEntityManager() {
		return emf.createEntityManager();
	}

	/**
	 * Once the factory is closed, getEntityManager can no longer be used.
	 */
	public void closeDatabase() {
		if (emf != null) {
			emf.close();
		}
	}
}
