package com.jalrovik.uhf;

import static com.jalrovik.ConcentratorTestSupport.prepareWorkingDirectory;
import static com.jalrovik.ConcentratorTestSupport.startAbsServer;
import static com.jalrovik.ConcentratorTestSupport.startConcentrator;
import static com.jalrovik.ConcentratorTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.util.SpeedWayConnectCheckerRunnable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.AbsServer;
import stubs.ReaderServer;

/**
 * The reader jobs with two reader stand-ins: 127.0.0.1 for workstation 101 and 127.0.0.2 (antenna 2
 * disconnected, SpeedWayConnect running) for workstation 102.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReaderJobsTest {

	private static final int LLRP_PORT = 5084;

	/**
	 * Health check reports modified before this time, less 1000 ms, are ignored, so files from
	 * earlier runs in logs/ do not count.
	 */
	private static long startTime;

	private static AbsServer abs;

	private static ReaderServer reader1;

	private static ReaderServer reader2;

	private static ConfigurableApplicationContext context;

	private static UhfConcentratorManager manager;

	@BeforeAll
	static void start() throws Exception {
		startTime = System.currentTimeMillis();
		prepareWorkingDirectory();
		// tags-1.txt holds three EPCs for reader1 and tags-2.txt holds one for reader2; the second
		// test appends to tags-1.txt.
		Files.write(Paths.get("tags-1.txt"), List.of("E2000000000000000000A001", "303400000000000000000A02", "300800000000000000000A03"));
		Files.write(Paths.get("tags-2.txt"), List.of("E2000000000000000000B001"));
		abs = startAbsServer();
		reader1 = ReaderServer.start("127.0.0.1", LLRP_PORT, "tags-1.txt", null, false);
		reader2 = ReaderServer.start("127.0.0.2", LLRP_PORT, "tags-2.txt", "2", true);
		context = startConcentrator(abs, "--abs.batch.creation.period=8", "--abs.antenna.status.checker.enabled=Y");
		manager = context.getBean(UhfConcentratorManager.class);
	}

	@AfterAll
	static void stop() throws Exception {
		context.close();
		abs.stop();
		reader1.stop();
		reader2.stop();
	}

	@Test
	@Order(1)
	void readersAreConfiguredAndStartedWithTheGreenLightOn() throws Exception {
		waitUntil(() -> reader1.isRoSpecStarted() && reader2.isRoSpecStarted(), 20);
		// Reader1's ROSpec uses antennas 1 and 2 and carries the Dual_Target search mode among its
		// custom parameters.
		assertEquals(List.of(1, 2), reader1.getRoSpecAntennaIds());
		assertTrue(reader1.getCustomParameters().contains("search mode Dual_Target"), reader1.getCustomParameters().toString());
		waitUntil(() -> Boolean.TRUE.equals(reader1.getGpoStates().get(MultiReader.GREEN_LIGHT)), 10);
		assertFalse(reader1.getGpoStates().get(MultiReader.YELLOW_LIGHT));
	}

	@Test
	@Order(2)
	void tagsAreRegisteredOnceForTheWorkstationOfTheirReaderAndBatchesEndAfterThePeriod() throws Exception {
		// the antenna status checker may reboot reader 2 (antenna 2 disconnected) before it read a tag
		waitUntil(() -> registered("E2000000000000000000B001").isPresent() && registered("AB3400000000000000000A02").isPresent(), 45);
		AbsServer.Item item = registered("E2000000000000000000A001").orElseThrow();
		// Each tag's batch belongs to the workstation of the reader that read it: 101 for reader1
		// and 102 for reader2.
		assertEquals(101, abs.getBatches().get(item.batchId()).workstationId());
		assertEquals(102, abs.getBatches().get(registered("E2000000000000000000B001").get().batchId()).workstationId());
		// The tag 303400000000000000000A02 is registered as AB3400000000000000000A02 with the
		// container flag, the tag 300800000000000000000A03 is not registered at all, and repeated
		// reads of E2000000000000000000A001 give one item.
		assertTrue(registered("AB3400000000000000000A02").get().containerTag());
		assertFalse(registered("300800000000000000000A03").isPresent());
		assertEquals(1, abs.getItems().stream().filter(i -> i.idCode().equals("E2000000000000000000A001")).count());

		// Sleeps 8000 ms, the batch period passed at start, before appending a new tag; the first
		// batch must then leave the server's batches within 10.
		Thread.sleep(8000);
		Files.write(Paths.get("tags-1.txt"), List.of("E2000000000000000000A004"), StandardOpenOption.APPEND);
		waitUntil(() -> registered("E2000000000000000000A004").isPresent(), 10);
		waitUntil(() -> !abs.getBatches().containsKey(item.batchId()), 10);
	}

	@Test
	@Order(3)
	void disconnectedAntennaIsNoticedByTheAntennaStatusChecker() throws Exception {
		waitUntil(() -> Integer.valueOf(1).equals(readerAt("127.0.0.2").getAntennaPropertiesConfig().get(2)), 10);
		assertEquals(Map.of(1, 0, 2, 0), readerAt("127.0.0.1").getAntennaPropertiesConfig());
	}

	@Test
	@Order(4)
	void speedWayConnectIsDetected() {
		// The job is run directly instead of on its schedule, and the header then names 127.0.0.2.
		context.getBean(SpeedWayConnectCheckerRunnable.class).run();
		assertEquals("127.0.0.2", context.getBean(UhfConsoleHeaderInfo.class).getSpeedWayConnectReaderIp());
	}

	@Test
	@Order(5)
	void healthCheckReportNamesEachReaderModel() throws Exception {
		waitUntil(() -> healthCheckReport().filter(report -> report.contains("->127.0.0.2\n  |- Model name: Speedway R420")).isPresent(), 20);
		assertTrue(healthCheckReport().get().contains("->127.0.0.1\n  |- Model name: Speedway R420"));
	}

	@Test
	@Order(6)
	void readerThatStopsIsReportedDownAndConfiguredAgainWhenBack() throws Exception {
		reader2.stop();
		// the statuses of all readers are sent every minute
		waitUntil(() -> Integer.valueOf(-1).equals(abs.getReaderStatuses().get(2L)), 70);

		// The server is restarted with the same arguments; reader 2's status returns to 1 and its
		// ROSpec is started again, which shows it was configured anew.
		reader2 = ReaderServer.start("127.0.0.2", LLRP_PORT, "tags-2.txt", "2", true);
		waitUntil(() -> Integer.valueOf(1).equals(abs.getReaderStatuses().get(2L)), 30);
		waitUntil(reader2::isRoSpecStarted, 10);
	}

	@Test
	@Order(7)
	void lightTurnsYellowOffline() throws Exception {
		// The port is kept so that the server comes back where the concentrator calls it, before
		// the shutdown test.
		int absPort = abs.getPort();
		abs.stop();
		manager.testConnectionWithServerAndLicense();
		// Offline shows on reader1's outputs as yellow on and green off within 10.
		waitUntil(() -> Boolean.TRUE.equals(reader1.getGpoStates().get(MultiReader.YELLOW_LIGHT))
				&& !reader1.getGpoStates().get(MultiReader.GREEN_LIGHT), 10);
		abs = AbsServer.start("abs-data.json", absPort);
	}

	@Test
	@Order(8)
	void shutdownSwitchesTheLightsOffAndStopsTheReaders() {
		context.close();
		// Once close returns, all four outputs of reader1 are off, its ROSpec is stopped and its
		// client is disconnected.
		assertEquals(Map.of(1, false, 2, false, 3, false, 4, false), reader1.getGpoStates());
		assertFalse(reader1.isRoSpecStarted());
		assertFalse(reader1.isClientConnected());
	}

	private static Optional<AbsServer.Item> registered(String idCode) {
		return abs.getItems().stream().filter(item -> item.idCode().equals(idCode)).findFirst();
	}

	private static MultiReader readerAt(String ipAddress) {
		// orElseThrow throws NoSuchElementException when no running reader has this address.
		return manager.getMultiReaders().stream().filter(mr -> ipAddress.equals(mr.getIpAddress())).findFirst().orElseThrow();
	}

	private static Optional<String> healthCheckReport() {
		// Only files named SystemHealthCheck_UHFC01_*, modified since startTime less one second
		// and containing "RFID Readers", count; the first one in the order that listFiles returns
		// is used.
		File[] reports = new File("logs").listFiles((folder, name) -> name.startsWith("SystemHealthCheck_UHFC01_"));
		return Arrays.stream(reports).filter(report -> report.lastModified() >= startTime - 1000).map(File::toPath)
				.map(ReaderJobsTest::read).filter(report -> report.contains("RFID Readers")).findFirst();
	}

	private static String read(Path file) {
		try {
			// A file that cannot be read gives an empty string, which the "RFID Readers" filter
			// then drops.
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}
}
