/*
 * Holds settings that Spring injects from the application properties through @Value into public
 * fields, which other beans read directly. printConfigProperties writes the classpath and most
 * abs.* values to the debug log. It leaves out the password, server.port and server.ssl.enabled.
 */
package com.jalrovik;

import com.jalrovik.log.LoggingHandler;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Used to use property values from application.properties file
 * 
 */
@Configuration
public class ApplicationProperties {

	/**
	 * Placeholders without a ':' fallback, like this one, must resolve from the environment, or
	 * Spring cannot create this bean.
	 */
	@Value("${server.port}")
	public int serverPort;

	@Value("${server.ssl.enabled}")
	public boolean serverUsesSSL;

	//Property values loaded from application.properties file
	@Value("${abs.concentrator.code}")
	public String concentratorCode;

	@Value("${abs.sysuser.username}")
	public String systemUser;

	//Encrypted at application.properties file
	@Value("${abs.sysuser.password}")
	public String password;

	@Value("${abs.language}")
	public String language;

	/**
	 * The text after the colon is the value used when the key is absent, so SSL towards the server
	 * URI is off by default.
	 */
	@Value("${abs.server.ssl.enabled:false}")
	public boolean uriSSLEnabled;

	@Value("${abs.server.uri}")
	public String applicationServerURI;

	@Value("${abs.request.timeout}")
	public int requestTimeout;

	/**
	 * These two flags are kept as Y/N strings rather than booleans, defaulting to Y and N
	 * respectively.
	 */
	@Value("${abs.lights.enabled:Y}")
	public String lightsEnabled;

	@Value("${abs.antenna.status.checker.enabled:N}")
	public String antennaStatusCheckerEnabled;

	/**
	 * Both periods are plain ints with defaults of 60 and 1800 when the keys are missing; no unit
	 * conversion happens here.
	 */
	@Value("${abs.uptime.seconds.checker.period:60}")
	public int uptimeSecondsCheckerPeriod;

	@Value("${abs.batch.creation.period:1800}")
	public int batchCreationPeriod;

	private LoggingHandler logger = new LoggingHandler(getClass());

	public void printConfigProperties() {

		// Output goes only at debug level, so nothing appears unless debug is enabled for this
		// class.
		logger.debug("Starting UHF Concentrator using classpath: \r\n"
				+ System.getProperty("java.class.path"));

		//print loaded property values from application properties file
		logger.debug("Loaded property abs.concentrator.code: "
				+ concentratorCode);
		logger.debug("Loaded property abs.sysuser.username: " + systemUser);
		logger.debug("Loaded property abs.language: " + language);
		logger.debug("Loaded property abs.server.ssl.enabled: "
				+ uriSSLEnabled);
		logger.debug("Loaded property abs.server.uri: "
				+ applicationServerURI);
		logger.debug("Loaded property abs.request.timeout: "
				+ requestTimeout);
		logger.debug("Loaded property abs.lights.enabled: " + lightsEnabled);
		logger.debug("Loaded property abs.antenna.status.checker.enabled: "
				+ antennaStatusCheckerEnabled);
		logger.debug("Loaded property abs.uptime.seconds.checker.period: "
				+ uptimeSecondsCheckerPeriod);
		logger.debug("Loaded property abs.batch.creation.period: "
				+ batchCreationPeriod);
	}
}
