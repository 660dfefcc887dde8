/*
 * One concentrator context started against AbsServer serves all tests. Only logsOutAtShutdown
 * carries an @Order, and its Integer.MAX_VALUE makes it run last because it closes that context;
 * the order of the other tests is not fixed. Tests that change shared state, such as the password,
 * restore it in finally. The session and refresh counters of AbsServer let the tests observe
 * logins, logouts and token refreshes.
 */
package com.jalrovik.uhf;

import static com.jalrovik.ConcentratorTestSupport.prepareWorkingDirectory;
import static com.jalrovik.ConcentratorTestSupport.startAbsServer;
import static com.jalrovik.ConcentratorTestSupport.startConcentrator;
import static com.jalrovik.ConcentratorTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.ConcentratorTestSupport;
import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.cookie.CookieHandlerRunnable;
import com.jalrovik.dao.AntennaDao;
import com.jalrovik.dao.ConfigurationDao;
import com.jalrovik.dao.UhfReaderConfigurationDao;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;
import com.jalrovik.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.AbsServer;

/**
 * The jobs of the concentrator while the ABS application server (its stand-in) is up; no reader is.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineJobsTest {

	private static AbsServer abs;

	private static ConfigurableApplicationContext context;

	private static UhfConcentratorManager manager;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingDirectory();
		abs = startAbsServer();
		context = startConcentrator(abs);
		manager = context.getBean(UhfConcentratorManager.class);
		waitUntil(() -> !manager.isOffline(), 20);
	}

	@AfterAll
	static void stop() {
		context.close();
		abs.stop();
	}

	@Test
	void startsWithItsLogAndLocalDatabase() {
		assertTrue(Files.exists(Paths.get("logs/ABSUHFConcentrator_UHFC01.log")));
		assertTrue(Files.exists(Paths.get("database/uhfconcentrator.mv.db")));
	}

	@Test
	void credentialsAreEncryptedAtStartAndOnlyTheSameKeyDecryptsThem() {
		// The password is read from the file rather than from the context, so it shows the stored
		// form, which the start has rewritten as ENC(...).
		String password = Utils.retrievePropertyFromConfigurationFile("config/application.properties", "abs.sysuser.password");
		assertTrue(password.startsWith("ENC("), password);

		// A second context started from the same file gets the plain password back, and
		// try-with-resources closes it again.
		try (ConfigurableApplicationContext next = startConcentrator(abs)) {
			assertEquals("secret", next.getBean(ApplicationProperties.class).password);
		}

		// With a different ABS_INSTANCE_ID the start fails, and an
		// EncryptionOperationNotPossibleException appears somewhere in the chain that
		// retrieveExceptionsList returns.
		System.setProperty("ABS_INSTANCE_ID", "another-instance-id-of-32-characters");
		try {
			RuntimeException failure = assertThrows(RuntimeException.class, () -> startConcentrator(abs));
			assertTrue(Utils.retrieveExceptionsList(failure).stream()
					.anyMatch(EncryptionOperationNotPossibleException.class::isInstance));
		} finally {
			// The variable is restored in finally so that later contexts decrypt with the shared
			// INSTANCE_ID.
			System.setProperty("ABS_INSTANCE_ID", ConcentratorTestSupport.INSTANCE_ID);
		}
	}

	@Test
	void wrongPasswordFailsTheCredentialsCheck() {
		AuthenticationService authentication = context.getBean(AuthenticationService.class);
		String password = authentication.getPassword();
		// The original password is restored in finally even if the assertion fails, because every
		// other test uses this context; the last check shows the restored password works.
		authentication.setPassword("wrong");
		try {
			assertFalse(authentication.testConnectionAndCredentials());
		} finally {
			authentication.setPassword(password);
		}
		assertTrue(authentication.testConnectionAndCredentials());
	}

	@Test
	void endedSessionIsAuthenticatedAgainOnUnauthorized() throws Exception {
		// After the logout the server counts no session. The next service call must log in again
		// before returning the license maximum of 3, which leaves exactly one session.
		context.getBean(RestWebClient.class).logout();
		assertEquals(0, abs.getSessionCount());

		assertEquals(3, context.getBean(UhfConcentratorConfigurationService.class).getConcentratorLicenseInfo().getLicenseMaxValue());
		assertEquals(1, abs.getSessionCount());
	}

	@Test
	void configurationIsStoredLocallyAndInMemory() {
		List<WorkstationUhfReaderConfigurationDTO> readers = context.getBean(UhfReaderConfigurationDao.class).getReaders();
		// Workstations 101 and 102, and two antennas for reader configuration 1, come from the
		// server data stored in the local database.
		assertEquals(Set.of(101L, 102L), readers.stream().map(r -> r.getWorkstationEntity().getWorkstationID()).collect(Collectors.toSet()));
		assertEquals(2, context.getBean(AntennaDao.class).getAntennaEntityListForReaderConfiguration(1).size());
		assertEquals("P01", context.getBean(ConfigurationDao.class).getGeneralConfiguration().getPlantCode());

		UhfConsoleHeaderInfo header = context.getBean(UhfConsoleHeaderInfo.class);
		assertEquals("Plant One", header.getPlantName());
		assertEquals(2, header.getUhfStatusInfoList().size());
		assertNotNull(header.getLicenseConcentratorInfo());
	}

	@Test
	void tokenIsRefreshedBeforeTheSessionCookieExpires() {
		long refreshes = abs.getRefreshCount();
		// Running the job once directly makes exactly one refresh call.
		context.getBean(CookieHandlerRunnable.class).run();
		assertEquals(refreshes + 1, abs.getRefreshCount());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void logsOutAtShutdown() {
		// Closing the context logs out, which lowers the session count by one.
		int sessions = abs.getSessionCount();
		context.close();
		assertEquals(sessions - 1, abs.getSessionCount());
	}
}
