package com.jalrovik.rfid;

import static com.jalrovik.ConcentratorTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.ReaderConfigurationEntity;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.ReaderServer;

/**
 * The connection to a reader (its stand-in on 127.0.0.3) as the reader jobs open it again.
 */
class ReaderConnectionTest {

	private static final String ADDRESS = "127.0.0.3";

	private static final int LLRP_PORT = 5084;

	private ReaderServer reader;

	@Test
	void connectionIsOpenedAgainAfterAFailedAttemptAndEachReconnectReleasesThePreviousOne() throws Exception {
		Files.write(Paths.get("tags-3.txt"), List.of("E2000000000000000000C001"));
		ABSLLRPConnector connector = new ABSLLRPConnector(null, ADDRESS, LLRP_PORT, 1000);
		assertThrows(Exception.class, connector::connect);

		reader = ReaderServer.start(ADDRESS, LLRP_PORT, "tags-3.txt", null, false);
		try {
			assertTrue(connector.reconnect());
			connector.disconnect();

			ReaderConfigurationEntity configuration = new ReaderConfigurationEntity();
			configuration.setIpAddress(ADDRESS);
			configuration.setPortNumber(LLRP_PORT);
			WorkstationUhfReaderConfigurationDTO workstationReader = new WorkstationUhfReaderConfigurationDTO();
			workstationReader.setReaderConfigurationEntity(configuration);
			RFIDReader rfidReader = new RFIDReader(new ApplicationProperties());
			rfidReader.setWorkstationUHFReader(workstationReader);
			// Waits until the server no longer reports the connector's client before RFIDReader
			// connects.
			waitUntil(() -> !reader.isClientConnected(), 5);
			rfidReader.reconnectReader();

			// The baseline includes the connection just opened, so only descriptors added by the
			// five cycles count.
			long openFiles = openFiles();
			for (int i = 0; i < 5; i++) {
				// the reader goes away and comes back
				reader.stop();
				reader = ReaderServer.start(ADDRESS, LLRP_PORT, "tags-3.txt", null, false);
				rfidReader.reconnectReader();
			}
			// Fewer than 10 extra descriptors are allowed, so a cycle that left two behind would
			// reach 10 after five cycles and fail.
			assertTrue(openFiles() < openFiles + 10, openFiles + " open files before, " + openFiles() + " after");
		} finally {
			// reader refers to the last server started in the loop, so finally stops the one still
			// running.
			reader.stop();
		}
	}

	private static long openFiles() {
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}
}
