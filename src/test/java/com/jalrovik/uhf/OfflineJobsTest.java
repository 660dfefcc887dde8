/*
 * Four tests run in @Order sequence against one concentrator context and one AbsServer, and they
 * share static state. The batch created in the first test is used by the next two. The server
 * stopped in the first test stays down through the second, is started again on the same port in
 * the third and is stopped again in the fourth. testConnectionWithServerAndLicense is called
 * directly after each change, so isOffline follows the server at once. A test run alone lacks the
 * state that the earlier tests leave.
 */
package com.jalrovik.uhf;

import static com.jalrovik.ConcentratorTestSupport.prepareWorkingDirectory;
import static com.jalrovik.ConcentratorTestSupport.startAbsServer;
import static com.jalrovik.ConcentratorTestSupport.startConcentrator;
import static com.jalrovik.ConcentratorTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dao.UniqueItemDao;
import com.jalrovik.dao.WorkstationDao;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.entities.MultiReadScanBatchEntity;
import com.jalrovik.restclient.service.MultiReadScanBatchService;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.ResourceAccessException;

import stubs.AbsServer;

/**
 * The ABS application server (its stand-in) goes away and comes back; the 30-second connection check is
 * called directly.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineJobsTest {

	private static AbsServer abs;

	/**
	 * The port is kept so that the server restarted in the third test listens where the
	 * concentrator already sends its calls.
	 */
	private static int absPort;

	private static ConfigurableApplicationContext context;

	private static UhfConcentratorManager manager;

	private static long batchId;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingDirectory();
		abs = startAbsServer();
		absPort = abs.getPort();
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
	@Order(1)
	void scansAreStoredLocallyWhileOffline() {
		// The inner call builds a batch from the reader of workstation 101, and the outer call
		// registers it while the server is still up; its id is kept for the later tests.
		batchId = manager.createMultiReadScanBatch(manager.createMultiReadScanBatch(
				context.getBean(WorkstationDao.class).findReaderForWorkstation(101))).getId();
		abs.stop();
		manager.testConnectionWithServerAndLicense();
		assertTrue(manager.isOffline());

		// Of the three tags sent for workstation 101, two are counted as offline scans of reader
		// 101 and none for reader 102, which shows the count is kept per reader.
		manager.sendBarcodesToProcess(batchId, 101, 1, new HashSet<>(List.of(new UniqueItemDTO("E20000000000000000000011", 1L, false),
				new UniqueItemDTO("303400000000000000000012", 2L, false), new UniqueItemDTO("FFFF00000000000000000013", 3L, false))));
		assertEquals(2, context.getBean(WorkstationDao.class).getNumberOfOfflineScansForReader(101));
		assertEquals(0, context.getBean(WorkstationDao.class).getNumberOfOfflineScansForReader(102));

		// Deleting while offline returns false and leaves exactly this batch id listed as eligible
		// for deletion.
		assertFalse(manager.deleteMultiReadScanBatch(batchId));
		assertEquals(List.of(batchId), context.getBean(MultiReadScanBatchDao.class).getMultiReadScanBatchesEligibleForDeletion()
				.stream().map(MultiReadScanBatchEntity::getMultiReadScanBatchId).collect(Collectors.toList()));
	}

	@Test
	@Order(2)
	void failedServerCallsAreNotTakenForAnswers() {
		MultiReadScanBatchService batches = context.getBean(MultiReadScanBatchService.class);
		// With the server down, the failure surfaces as a RuntimeException caused by
		// ResourceAccessException rather than as an empty answer.
		RuntimeException failure = assertThrows(RuntimeException.class, () -> batches.createMultiReadScanBatch(
				manager.createMultiReadScanBatch(context.getBean(WorkstationDao.class).findReaderForWorkstation(101))));
		assertInstanceOf(ResourceAccessException.class, failure.getCause());
		assertThrows(RuntimeException.class,
				() -> context.getBean(UhfConcentratorConfigurationService.class).retrieveUhfConcentratorConfiguration());

		// the batch stays marked for deletion, to be deleted when the server is back
		assertNull(batches.deleteMultiReadScanBatch(new MultiReadScanBatchDTO(batchId)));
		// One entry remains, so the failed deletion neither removed nor duplicated the mark.
		assertEquals(1, context.getBean(MultiReadScanBatchDao.class).getMultiReadScanBatchesEligibleForDeletion().size());
	}

	@Test
	@Order(3)
	void storedScansAreUploadedAndBatchesDeletedWhenBackOnline() throws Exception {
		abs = AbsServer.start("abs-data.json", absPort);
		manager.testConnectionWithServerAndLicense();
		assertFalse(manager.isOffline());

		UniqueItemDao uniqueItemDao = context.getBean(UniqueItemDao.class);
		// An empty local store within 10 means the offline scans were uploaded.
		waitUntil(() -> uniqueItemDao.countStoredUniqueItemsInLocalDatabase() == 0, 10);
		Set<String> uploaded = abs.getItems().stream().map(item -> item.idCode() + (item.containerTag() ? " container" : ""))
				.collect(Collectors.toSet());
		// The tag scanned as 303400000000000000000012 is expected on the server as
		// AB3400000000000000000012 flagged as container, and the FFFF tag is not required.
		assertTrue(uploaded.containsAll(Set.of("E20000000000000000000011", "AB3400000000000000000012 container")), uploaded.toString());
		waitUntil(() -> context.getBean(MultiReadScanBatchDao.class).getMultiReadScanBatchesEligibleForDeletion().isEmpty(), 10);
	}

	@Test
	@Order(4)
	void readersAreStartedFromTheLocalConfigurationWhenNoneRun() {
		manager.stopReaders();
		assertTrue(manager.getMultiReaders().isEmpty());
		abs.stop();
		manager.testConnectionWithServerAndLicense();
		assertEquals(Set.of("127.0.0.1", "127.0.0.2"), manager.getMultiReaders().stream()
				.map(mr -> mr.getWorkstationUhfReaderConfigurationDTO().getReaderConfigurationEntity().getIpAddress())
				.collect(Collectors.toSet()));
	}
}
