package com.jalrovik.authentication;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class AuthenticationService {

	@Autowired
	private ApplicationProperties property;

	@Autowired
	private RestWebClient restWebClient;

	private LoggingHandler logger = new LoggingHandler(getClass());

	private String username;

	private String password;

	/**
	 * Loads SystemUser & Password from properties into our fields and tests them
	 * against the server.
	 */
	public boolean checkStoredCredentials() {

		// A null username fails without contacting the server. An empty one is still sent.
		if (property.systemUser == null) {
			return false;
		}
		setUsername(property.systemUser);

		// A null or blank password leaves the field unchanged: null on the first call, or the
		// previous value on later ones.
		if (property.password != null && !property.password.isBlank()) {
			setPassword(property.password);
		}

		return testConnectionAndCredentials();
	}

	/**
	 * sends a test request to server, If it returns 200 OK then
	 * application is authenticated & authorized to send data to ABS servers.
	 */
	public boolean testConnectionAndCredentials() {

		try {
			if (!restWebClient.testConnectionAndDetails(username, password, true)) {
				return false;
			}
			logger.info("Tested Connection and validated credentials on ABSSolute servers succesfully.");
			return true;
		} catch (Exception ex) {
			// Network errors (ResourceAccessException) are rethrown to the caller. Every other
			// exception is logged and yields false.
			restWebClient.handleException(ex);
			logger.error(ex);
			if (ex instanceof ResourceAccessException) {
				throw (ResourceAccessException) ex;
			}
		}
		return false;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}
}
