package com.jalrovik.constants;

/**
 * File locations used by the UHF Concentrator, relative to the folder it is started from.
 */
public final class Constants {

	public static final String APPLICATION_PROPERTIES_FILEPATH = "config/application.properties";

	public static final String LOGGING_PROPERTIES_FILEPATH = "config/log4j2.properties";

	public static final String OBJECTDB_CONFIGURATION_FILEPATH = "config/objectdb.conf";

	public static final String OBJECTDB_DATABASE_FILEPATH = "database/uhfconcentrator.odb";

	public static final String SYSTEM_HEALTH_CHECK_FILEPATH = "logs/SystemHealthCheck";

	// Impinj's factory default user of the reader's SSH console
	public static final String READER_CONSOLE_USERNAME = "root";

	/**
	 * ReaderConsoleSSH uses this pair for every reader, so a reader with a different password
	 * answers with status -1.
	 */
	public static final String READER_CONSOLE_PASSWORD = "impinj";

	public static final int READER_CONSOLE_PORT = 22;

	/**
	 * Holds only constants and cannot be instantiated.
	 */
	private Constants() {
	}
}
