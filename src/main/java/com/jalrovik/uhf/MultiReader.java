/*
 * Drives one UHF RFID reader for a workstation. Tag reads arrive through a listener and are
 * filtered against a map of recently seen tags. Every two seconds a scheduled task moves them into
 * a shared set, and the run loop drains that set into sub-batches that it sends to the
 * concentrator manager. A batch is replaced every batch creation period, and the old one is
 * deleted once all of its sub-batch futures finish. Scheduled tasks watch keepalives and
 * reconnect, track the reader's uptime over SSH to choose between resuming and reconfiguring,
 * optionally poll antenna status, and drive green, yellow and red lights on GPO outputs.
 * startReader sets ipAddress and lightsService, which createAndStartExecutorServices and the light
 * methods rely on, and stopReader ends everything.
 */
package com.jalrovik.uhf;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UhfReaderStatusDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.AntennaEntity;
import com.jalrovik.llrpmessage.AntennaProperties;
import com.jalrovik.llrpmessage.GetReaderConfigResponse;
import com.jalrovik.llrpmessage.GetReaderResponse;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.rfid.ABSGPIChangeEvent;
import com.jalrovik.rfid.RFIDReader;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.Utils;
import com.jalrovik.util.XMLUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * A Runnable whose run() is the batching loop; startExecutorServices submits it once to the
 * single-thread multiReaderService.
 */
public class MultiReader implements Runnable {

	/**
	 * GPO output numbers for the lights, passed to setGPOState; they are also the switch keys in
	 * signalLightDevice.
	 */
	public static final int GREEN_LIGHT = 3;
	public static final int YELLOW_LIGHT = 2;
	public static final int RED_LIGHT = 1;

    /**
     * Once more durations than this have been recorded, displayMethodDurationsStatistics clears
     * both duration lists after logging them.
     */
    public static final int METHOD_DURATIONS_MAX_SIZE = 10000;
    /**
     * In milliseconds: the antenna checker reboots the reader only if the last barcode is older
     * than this or none was ever received.
     */
    public static final long DURATION_SINCE_LAST_READ = 1000L;

    private RFIDReader rfidReader;

	private WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO;

	private List<AntennaEntity> antennaEntityList;

	/**
	 * Tags waiting to be cut into sub-batches. The object is also the monitor for wait/notifyAll
	 * between BarcodeRunnable, stopReader and run(), and all access to it is under its own lock.
	 */
	private Set<String> barcodesToBeSentForProcessing;

	/**
	 * Filled by receivedBarcode and emptied by BarcodeRunnable, always under this set's own lock.
	 */
	private Set<String> currentReceivedBarcodes = new HashSet<>();

	/**
	 * Barcode mapped to the last time it was read, in epoch milliseconds; it keeps a tag from
	 * being queued again within one batch creation period.
	 */
	private Map<String, Long> recentReceivedBarcodes = new ConcurrentHashMap<>();

	/**
	 * Set under the barcodesToBeSentForProcessing lock in stopReader, and read by run() and
	 * MonitorConnectionRunnable.
	 */
	private boolean shouldClose;

	/**
	 * run() cuts a sub-batch as soon as this many tags are pending, even before minTimeSubatch has
	 * passed; startReader overrides it with a positive tag validation max batch size.
	 */
	private long maxNoOfItemsInSubatch = 100;

	/**
	 * startReader replaces this with the tag validation interval when that value is positive.
	 */
	private long minTimeSubatch = 1000L; // default value in milliseconds

	/**
	 * initializeAll overwrites this with batchCreationPeriod seconds times 1000, so 30 becomes
	 * 30000 ms.
	 */
	private int minTimeBatch = 60000; // default value in milliseconds

	private long lastSubatchCreationTimestamp;

	private long lastBatchCreationTimestamp;

	/**
	 * createBatch resets this to 0 and run() increments it before each sub-batch, so the first
	 * sub-batch of a batch is 1.
	 */
	private AtomicInteger subBatchNumber;

	/**
	 * While true, the monitor takes the reconnect path, and the uptime and antenna checkers skip
	 * their work.
	 */
	private AtomicBoolean markedForEstablishConnection;

	/**
	 * Exposed through isReconnecting; cleared after a successful reconnect or when a keepalive
	 * newer than markForReconnectTime arrives.
	 */
	private AtomicBoolean reconnecting;

	private ExecutorService multiReaderService;

	private ScheduledExecutorService monitorConnectionService;

	private ScheduledExecutorService uptimeSecondsCheckerService;

	private ScheduledExecutorService antennaStatusCheckerService;

	private ExecutorService batchExecutor;

	private ExecutorService subBatchExecutor;

	private ScheduledExecutorService barcodeService;

	private ExecutorService lightsService;

	private String ipAddress;

	private int port;

	/**
	 * The highest reader uptime in seconds seen so far, where 0 means unknown. A reconnect
	 * compares the reader's current uptime against it to tell whether the reader rebooted.
	 */
	private AtomicLong uptimeSecondsAtReaderStartup = new AtomicLong(0);

	private AtomicInteger status;

	private UhfConcentratorManager uhfConcentratorManager;

	private ApplicationProperties property;

	private LoggingHandler logger = new LoggingHandler(getClass());

	/**
	 * Set by markForReconnect; a keepalive later than this proves the reader answered after being
	 * marked.
	 */
	private LocalDateTime markForReconnectTime;

	/**
	 * Antenna number mapped to its last known connection state; checkAntennaConnectionStatus only
	 * considers antennas that have a key here.
	 */
	private Map<Integer, Integer> antennaPropertiesConfig = new ConcurrentHashMap<>();

	/**
	 * Durations of receivedBarcode in microseconds; both lists are guarded by the methodDurations
	 * lock.
	 */
	private List<Long> methodDurations = new ArrayList<>();

	private List<Long> waitingForLockDurations = new ArrayList<>();

	{
		// A reader counts as not responding until something reports otherwise.
		status = new AtomicInteger(UhfReaderStatusDTO.STATUS_NOT_RESPONDING);
	}

	/**
	 * Builds the RFIDReader without connecting it; connecting is left to startReader.
	 */
	public MultiReader(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO,
			List<AntennaEntity> antennaEntityList, UhfConcentratorManager uhfConcentratorManager,
			ApplicationProperties property) {
		this.workstationUhfReaderConfigurationDTO = workstationUhfReaderConfigurationDTO;
		this.antennaEntityList = antennaEntityList;
		this.uhfConcentratorManager = uhfConcentratorManager;
		this.property = property;
		initializeAntennaPropertiesConfig(antennaEntityList);
		initializeAll();
	}

    /**
     * Every configured antenna starts as connected, so the first disconnected report counts as a
     * change and is logged.
     */
    private void initializeAntennaPropertiesConfig(List<AntennaEntity> antennaEntityList) {
        for (AntennaEntity antennaEntity : antennaEntityList) {
            antennaPropertiesConfig.put(antennaEntity.getAntennaNumber(), AntennaProperties.ANTENNA_CONNECTED);
        }
    }

    /**
     * Replaces the RFIDReader, the pending barcode set, both timestamps and the atomic flags, and
     * recomputes minTimeBatch. It creates new lock objects, so it must not run while worker
     * threads use the old ones.
     */
    public void initializeAll() {
		initializeRFIDReader();
		initializeBarcodesSet();
		setTimestampsToCurrentTime();
		initializeAtomicData();
		minTimeBatch = property.batchCreationPeriod * 1000;
    }

	private void initializeAtomicData() {
		subBatchNumber = new AtomicInteger(0);
		markedForEstablishConnection = new AtomicBoolean(false);
		reconnecting = new AtomicBoolean(false);
	}

	private void initializeBarcodesSet() {
		barcodesToBeSentForProcessing = new HashSet<>();
	}

	/**
	 * Each thread name carries ipAddress, so startReader must have set it first. The antenna
	 * checker executor exists only when the property is exactly "Y". Deletions run on the
	 * two-thread batch pool, and up to four processBarcodes calls run at once on the sub-batch
	 * pool.
	 */
	private void createExecutorServices() {
		ThreadFactory multiReaderFactory = new NamedThreadFactory("MultiReaderService-" + ipAddress + "-");
		multiReaderService = Executors.newSingleThreadExecutor(multiReaderFactory);
		ThreadFactory monitorConnectionFactory = new NamedThreadFactory("MonitorConnectionService-" + ipAddress + "-");
		monitorConnectionService = Executors.newSingleThreadScheduledExecutor(monitorConnectionFactory);
		ThreadFactory uptimeSecondsCheckerConnectionFactory = new NamedThreadFactory("UptimeSecondsCheckerService-" + ipAddress + "-");
		uptimeSecondsCheckerService = Executors.newSingleThreadScheduledExecutor(uptimeSecondsCheckerConnectionFactory);
		if ("Y".equals(property.antennaStatusCheckerEnabled)) {
			ThreadFactory antennaStatusCheckerConnectionFactory = new NamedThreadFactory("AntennaStatusCheckerService-" + ipAddress + "-");
			antennaStatusCheckerService = Executors.newSingleThreadScheduledExecutor(antennaStatusCheckerConnectionFactory);
		}
		ThreadFactory batchFactory = new NamedThreadFactory("BatchExecutorService-" + ipAddress + "-");
		batchExecutor = Executors.newFixedThreadPool(2, batchFactory);
		ThreadFactory subBatchFactory = new NamedThreadFactory("SubBatchExecutorService-" + ipAddress + "-");
		subBatchExecutor = Executors.newFixedThreadPool(4, subBatchFactory);
		ThreadFactory barcodeFactory = new NamedThreadFactory("BarcodeExecutorService-" + ipAddress + "-");
		barcodeService = Executors.newSingleThreadScheduledExecutor(barcodeFactory);
	}

	/**
	 * With fixed delays, each period counts from the end of the previous run. The monitor first
	 * runs after 5 s and then every 5 s, the uptime checker first runs after 10 s, the antenna
	 * checker starts at once and repeats every minute, and the barcode transfer first runs after 5
	 * s and then every 2 s.
	 */
	private void startExecutorServices() {
		logger.info("Starting executor services for reader " + ipAddress + ":" + port);
		multiReaderService.submit(this);
		monitorConnectionService.scheduleWithFixedDelay(new MonitorConnectionRunnable(), 5,
				5, TimeUnit.SECONDS);
		uptimeSecondsCheckerService.scheduleWithFixedDelay(new UptimeSecondsCheckerRunnable(), 10,
				property.uptimeSecondsCheckerPeriod, TimeUnit.SECONDS);
		if ("Y".equals(property.antennaStatusCheckerEnabled)) {
			antennaStatusCheckerService.scheduleWithFixedDelay(new AntennaStatusCheckerRunnable(), 0, 1, TimeUnit.MINUTES);
		}
		barcodeService.scheduleWithFixedDelay(new BarcodeRunnable(), 5, 2, TimeUnit.SECONDS);
		logger.info("Executor services for reader " + ipAddress + ":" + port + " started successfully.");
	}

	/**
	 * Both timers start together, so the first sub-batch and batch windows count from
	 * initialization.
	 */
	private void setTimestampsToCurrentTime() {
		lastBatchCreationTimestamp = System.currentTimeMillis();
		lastSubatchCreationTimestamp = lastBatchCreationTimestamp;
	}

	private void initializeRFIDReader() {
		rfidReader = new RFIDReader(property);
		rfidReader.setWorkstationUHFReader(workstationUhfReaderConfigurationDTO);
		rfidReader.setAntennaEntityList(antennaEntityList);
	}

	/**
	 * Any exception is logged and swallowed. When connecting fails, the reader is only marked, and
	 * MonitorConnectionRunnable takes over the reconnecting.
	 */
	public void startReader() {
		try {
			ipAddress = workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getIpAddress();
			port = workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getPortNumber();
			logger.debug("Starting reader " + ipAddress + ":" + port + ".");
			if (workstationUhfReaderConfigurationDTO.getTagValidationInterval() > 0) {
				minTimeSubatch = workstationUhfReaderConfigurationDTO.getTagValidationInterval();
			}
			if (workstationUhfReaderConfigurationDTO.getTagValidationMaxBatchSize() > 0) {
				maxNoOfItemsInSubatch = workstationUhfReaderConfigurationDTO.getTagValidationMaxBatchSize();
			}
			// lightsService is created here rather than in createExecutorServices, so the light
			// methods work only after startReader.
			ThreadFactory lightsFactory = new NamedThreadFactory("LightsService-" + ipAddress + "-");
			lightsService = Executors.newSingleThreadExecutor(lightsFactory);
			// Listeners are registered before connecting so that reads arriving right after the
			// connection are not missed.
			rfidReader.addABSGpiListener(this::receivedGPIOEvent);
			rfidReader.addBarcodeListener(this::receivedBarcode);
			if (!runReaderAndRetryForConnectionException()) {
				markForReconnect();
				logger.info("Reader " + ipAddress + ":" + port
						+ " could not be started. It has been marked for reconnection.");
			} else {
				logger.info("Reader " + ipAddress + ":" + port + " started.");
				signalLights(true);
			}
		} catch (Exception e) {
			logger.info("Reader " + ipAddress
					+ " was not started when starting the concentrator component.");
			logger.info(e.getMessage());
			logger.info(Arrays.asList(e.getStackTrace() ).toString());
		}
	}
	
	public void createAndStartExecutorServices() {
		createExecutorServices();
		startExecutorServices();
	}

	/**
	 * Up to 10 attempts with a 1 s pause between them, so a reader that stays down returns false
	 * after about ten failures. An interrupt during the pause only restores the flag, and the loop
	 * goes on.
	 */
	private boolean runReaderAndRetryForConnectionException() throws InterruptedException {
		boolean readerConnected = false;
		final int MAX_NO_RETRIES = 10;
		int retries = 0;
		do {
			try {
				rfidReader.run(ipAddress, port);
				readerConnected = true;
			} catch (Exception e) {
				retries++;
				logger.info("Attempt #" + retries + ": Problem connecting reader " + ipAddress + ":" + port
						+ " exception: " + e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					logger.debug("Sleep interrupted while trying to connect to the reader " + ipAddress
							+ ":" + port);
					Thread.currentThread().interrupt();
				}
			}

		} while (!readerConnected && retries < MAX_NO_RETRIES);

		return readerConnected;
	}

	/**
	 * The first block runs under the batch set's lock, so run() cannot cut a sub-batch mid-stop.
	 * Its notifyAll wakes run() so that run() can see shouldClose. Once shouldClose is set, run()
	 * leaves its loop as soon as it finds the pending set empty.
	 */
	public CompletableFuture<Void> stopReader() throws Exception {
		logger.debug("Stopping reader started. Address: " + ipAddress + ":" + port);
		synchronized (barcodesToBeSentForProcessing) {
			shouldClose = true;
			barcodesToBeSentForProcessing.notifyAll();
			if ("Y".equals(property.lightsEnabled)) {
				// Blocks until the GPO write finishes, so the lights are off before the connection
				// closes.
				stopAllLights();
			}
			rfidReader.clearListenersList();
			rfidReader.disableAndStopROSpec();
			rfidReader.closeReaderConnection();
			rfidReader.stop();
		}
		logger.debug("Stopping reader completed. Address: " + ipAddress + ":" + port);

		logger.debug("Initiated ShutdownExecutorService " + ipAddress + ":" + port);

		// runAsync without an executor uses the common ForkJoin pool, so stopReader returns at
		// once and the caller can wait on the future. The second notifyAll wakes run() again in
		// case it went back to waiting.
		CompletableFuture<Void> shutdownCompletableFuture = CompletableFuture.runAsync(() -> {
			Utils.shutdownAndAwaitTerminationExecutorService(subBatchExecutor, 2000L);
			Utils.shutdownAndAwaitTerminationExecutorService(batchExecutor, 2000L);
			synchronized (barcodesToBeSentForProcessing) {
				barcodesToBeSentForProcessing.notifyAll();
			}
			Utils.shutdownAndAwaitTerminationExecutorService(multiReaderService, 5000L);
			Utils.shutdownAndAwaitTerminationExecutorService(monitorConnectionService, 5000L);
			Utils.shutdownAndAwaitTerminationExecutorService(uptimeSecondsCheckerService, 5000L);
			if ("Y".equals(property.antennaStatusCheckerEnabled)) {
				Utils.shutdownAndAwaitTerminationExecutorService(antennaStatusCheckerService, 5000L);
			}
			Utils.shutdownAndAwaitTerminationExecutorService(barcodeService, 5000L);
			Utils.shutdownAndAwaitTerminationExecutorService(lightsService, 5000L);
			logger.debug("Completed ShutdownExecutorService " + ipAddress + ":" + port);
		});

		logger.debug("Completed stopReader() method call for reader " + ipAddress + ":" + port);

		return shutdownCompletableFuture;

	}

	/**
	 * GPIO events are only logged.
	 */
	private void receivedGPIOEvent(ABSGPIChangeEvent event) {
		logger.debug("GPIO EVENT: " + event);
	}

	/**
	 * A tag is queued only if it is absent from the recent map or was last read at least one batch
	 * creation period ago. With a period of 60 s, a tag read at 0 s is queued, and reads at 30 s
	 * and 80 s are suppressed because each one refreshes the timestamp. It is queued again only
	 * after 60 s without any read.
	 */
	private void receivedBarcode(String barcode) {
		LocalDateTime start = LocalDateTime.now();
		LocalDateTime readingTimestamp;
		synchronized (currentReceivedBarcodes) {
			readingTimestamp = LocalDateTime.now();
			boolean isBarcodeAddedToSet = false;
			logger.debug("Barcode " + barcode + " in recent map: " + recentReceivedBarcodes.containsKey(barcode));
			if (!recentReceivedBarcodes.containsKey(barcode)
					// last seen at least one batch creation period ago
					|| System.currentTimeMillis() - recentReceivedBarcodes.getOrDefault(barcode, 0L) >= property.batchCreationPeriod * 1000) {
				if (recentReceivedBarcodes.containsKey(barcode)) {
					logger.debug("Barcode " + barcode + " in recent map for: " + (System.currentTimeMillis() - recentReceivedBarcodes.getOrDefault(barcode, 0L)) + " milliseconds.");
				}
				// add returns false when the tag is still waiting for the next transfer, so
				// duplicates inside one transfer window collapse.
				isBarcodeAddedToSet = currentReceivedBarcodes.add(barcode);
			}
			// Refreshed on every read, including suppressed ones; this is what keeps a tag that is
			// read continuously from being queued again.
			recentReceivedBarcodes.put(barcode, System.currentTimeMillis());
			logger.debug("Received barcode " + barcode + " address: " + ipAddress + ":" + port
					+ " added to set: " + isBarcodeAddedToSet);
		}
        LocalDateTime end = LocalDateTime.now();
		// Runs outside the lock so that recording statistics does not lengthen the time the lock
		// is held.
		logDurations(start, readingTimestamp, end);
	}

	/**
	 * Skipped only when the property is exactly "N". The time from entry to taking the lock is
	 * kept apart from the total so lock contention can be told from work.
	 */
	private void logDurations(LocalDateTime start, LocalDateTime readingTimestamp, LocalDateTime end) {
		if ("N".equals(property.antennaStatusCheckerEnabled)) {
            return;
        }
        long methodDuration = start.until(end, ChronoUnit.MICROS);
        long waitingForLockDuration = start.until(readingTimestamp, ChronoUnit.MICROS);
        synchronized (methodDurations) {
            methodDurations.add(methodDuration);
			waitingForLockDurations.add(waitingForLockDuration);
        }
	}

	/**
	 * The copy is taken under one lock and merged under the other, so the two locks are never held
	 * together and receivedBarcode is blocked only for the copy.
	 */
	private class BarcodeRunnable implements Runnable {
		/**
		 * The Runnable that transfers the barcodes from the multi-reader to the batch
		 * executor
		 */

		@Override
		public void run() {
			// Runs first, on every tick, so expired entries are dropped even when no new tags are
			// pending.
			cleanupRecentReceivedBarcodes();
			Set<String> currentReceivedBarcodesCopy = new HashSet<>();
			synchronized (currentReceivedBarcodes) {
				if (currentReceivedBarcodes.isEmpty()) {
					return;
				}
				logger.debug(
						"Adding " + currentReceivedBarcodes.size() + " received tags to the barcodes to be processed.");
				currentReceivedBarcodesCopy.addAll(currentReceivedBarcodes);
				currentReceivedBarcodes.clear();
			}
			synchronized (barcodesToBeSentForProcessing) {
				barcodesToBeSentForProcessing.addAll(currentReceivedBarcodesCopy);
				logger.debug("Notifying barcodesToBeSentForProcessing...");
				// Wakes run() if it is waiting on an empty set.
				barcodesToBeSentForProcessing.notifyAll();
			}
		}

		/**
		 * The iterator of a ConcurrentHashMap can remove entries while receivedBarcode keeps
		 * adding them, and it uses the same expiry rule as receivedBarcode.
		 */
		private void cleanupRecentReceivedBarcodes() {
			int numberOfRemovedTags = 0;
			Iterator<Map.Entry<String, Long>> recentReceivedBarcodesIterator = recentReceivedBarcodes.entrySet().iterator();
			while (recentReceivedBarcodesIterator.hasNext()) {
				Map.Entry<String, Long> recentReceivedBarcodesEntry = recentReceivedBarcodesIterator.next();
				long lastSeenTimestamp = recentReceivedBarcodesEntry.getValue();
				if (lastSeenTimestamp > 0
						&& System.currentTimeMillis() - lastSeenTimestamp >= property.batchCreationPeriod * 1000) {
					// tag was not seen for a while, remove from recently seen barcodes
					recentReceivedBarcodesIterator.remove();
					logger.debug("Removing tag " + recentReceivedBarcodesEntry.getKey() + " scanned " + (System.currentTimeMillis() - lastSeenTimestamp) + " milliseconds ago (" + (property.batchCreationPeriod * 1000) + ").");
					numberOfRemovedTags++;
				}
			}
			if (numberOfRemovedTags > 0) {
				logger.debug("Removed " + numberOfRemovedTags + " tags from recent map.");
			}
		}

	}

	/**
	 * Resets sub-batch numbering for the new batch. The result may be null, and callers then log
	 * and send -1 as the batch id.
	 */
	private MultiReadScanBatchDTO createBatch() {
		logger.debug("Starting to create a new batch");
		MultiReadScanBatchDTO newBatch = uhfConcentratorManager.createMultiReadScanBatch(
				uhfConcentratorManager.createMultiReadScanBatch(workstationUhfReaderConfigurationDTO.getWorkstationEntity()));
		subBatchNumber.set(0);
		logger.debug("Batch created. Batch ID = " + (newBatch != null ? newBatch.getId() : -1));
		return newBatch;
	}

	private void deleteBatch(long batchID) {
		logger.debug("Starting to delete batch " + batchID);
		if (uhfConcentratorManager.deleteMultiReadScanBatch(batchID)) {
			logger.debug("Batch " + batchID + " successfully deleted");
		} else {
			logger.debug("Batch " + batchID + " was not deleted");
		}
	}

	/**
	 * Each pass holds the set's lock. With an empty set, run() waits for notifyAll. Otherwise it
	 * cuts a sub-batch once minTimeSubatch ms have passed since the last cut or the set reaches
	 * maxNoOfItemsInSubatch. With 1000 ms and 100 items, 40 tags waiting 400 ms stay put, while
	 * 150 tags are cut at once.
	 */
	@Override
	public void run() {
		List<CompletableFuture<Void>> futures = new ArrayList<>();
		MultiReadScanBatchDTO batchDTO = createBatch();
		try {
			do {
				synchronized (barcodesToBeSentForProcessing) {
					if (barcodesToBeSentForProcessing.isEmpty()) {
						logger.debug("Waiting for barcodes to be sent for processing for batch "
								+ (batchDTO == null ? -1 : batchDTO.getId()));
						barcodesToBeSentForProcessing.wait();
					} else if (System.currentTimeMillis() - lastSubatchCreationTimestamp >= minTimeSubatch
							|| (maxNoOfItemsInSubatch <= barcodesToBeSentForProcessing.size())) {
						lastSubatchCreationTimestamp = System.currentTimeMillis();
						// The copy is needed because the set is cleared below while
						// processBarcodes runs later on another thread.
						Set<String> barcodesSetCopy = new HashSet<>(barcodesToBeSentForProcessing);
						// Tries again to create the batch if an earlier attempt returned null.
						batchDTO = createBatchIfNeeded(batchDTO);
						final long batchID = (batchDTO == null ? -1 : batchDTO.getId());
						final int subBatch = subBatchNumber.incrementAndGet();
						// The future is kept so that deleting the batch waits for this sub-batch.
						futures.add(CompletableFuture.runAsync(
								() -> processBarcodes(batchID, subBatch, barcodesSetCopy), subBatchExecutor));
						barcodesToBeSentForProcessing.clear();
					}
					// Rotation is skipped once closing has begun. The old batch and its futures go
					// to deferred deletion, and a new futures list starts for the new batch.
					if (!shouldClose && System.currentTimeMillis() - lastBatchCreationTimestamp >= minTimeBatch) {
						lastBatchCreationTimestamp = System.currentTimeMillis();
						deleteBatchAfterSubatchesProcessingIsComplete(batchDTO, batchExecutor, futures);
						futures = new ArrayList<>();
						batchDTO = createBatch();
						logger.debug("Batch created: " + (batchDTO != null ? batchDTO.getId() : "null"));
						logger.debug("Clearing General Barcode Scanned Set");
						// Each new batch also clears the barcode set kept by the reader.
						clearGeneralBarcodeScannedSet();
						logger.debug("General Barcode Scanned Set Cleared");
					}
				}
			} while (!shouldClose || !barcodesToBeSentForProcessing.isEmpty());
			logger.debug("Multireader processing ended on conditions: " + shouldClose + " "
					+ barcodesToBeSentForProcessing.isEmpty());
		} catch (InterruptedException ie) {
			logger.debug("Multireader processing ended on interrupt");
			logger.debug(ie.getMessage());
			Thread.currentThread().interrupt();
		}
		// Runs after a normal exit or an interrupt and schedules deletion of the last batch.
		deleteBatchAfterSubatchesProcessingIsComplete(batchDTO, batchExecutor, futures);
		logger.debug("Multireader processing ended.");
	}

	private MultiReadScanBatchDTO createBatchIfNeeded(MultiReadScanBatchDTO batchDTO) {
		if (batchDTO == null) {
			batchDTO = createBatch();
		}
		return batchDTO;
	}

	/**
	 * Does not block. allOf completes when every sub-batch future is done, and deleteBatch then
	 * runs on batchExecutor. If any sub-batch completes exceptionally, allOf does too, and
	 * deleteBatch is not run.
	 */
	private void deleteBatchAfterSubatchesProcessingIsComplete(MultiReadScanBatchDTO batchDTO,
			ExecutorService batchExecutor, List<CompletableFuture<Void>> futures) {
		if (batchDTO != null) {
			// we use a copy of futures list because we start a new one immediately to
			// be used with the new batch
			List<CompletableFuture<Void>> futuresCopyList = new ArrayList<>(futures);
			final long batchID = batchDTO.getId();
			CompletableFuture.allOf(futuresCopyList.toArray(new CompletableFuture<?>[futuresCopyList.size()]))
					.thenRunAsync(() -> deleteBatch(batchID), batchExecutor);
		}
	}

	/**
	 * Runs on subBatchExecutor, up to four at once. Each barcode is wrapped with the current time
	 * and false. The lights then blink, and the workstation's last-scan time is updated.
	 */
	private void processBarcodes(long batchID, int subBatch, Set<String> barcodes) {
		uhfConcentratorManager.sendBarcodesToProcess(batchID,
				workstationUhfReaderConfigurationDTO.getWorkstationEntity().getWorkstationID(),
				subBatch, barcodes.stream().map(b -> new UniqueItemDTO(b, System.currentTimeMillis(), false))
						.collect(Collectors.toSet()));
		if ("Y".equals(property.lightsEnabled)) {
			dropLightsReaders();
		}
		uhfConcentratorManager.updateLastTimeScansPerWorkstation(
				workstationUhfReaderConfigurationDTO.getWorkstationEntity().getWorkstationID(), System.currentTimeMillis());
		logger.debug("Processing of barcodes was completed for batch " + batchID + " subBatch: " + subBatch
				+ ", for a total number of " + barcodes.size() + " items.");
	}

	/**
	 * The colour follows the manager's offline state. When online it is green. After 10 minutes
	 * offline, 600000 < 1800000 gives yellow, and from 30 minutes on it is red.
	 */
	public void signalLights(boolean state) {
		if (uhfConcentratorManager.isOffline()) {
			if (System.currentTimeMillis() - uhfConcentratorManager.getTimeOffline() < 1_800_000) {
				// offline for less than 30 minutes
				signalLightDevice(YELLOW_LIGHT, state);
			} else {
				signalLightDevice(RED_LIGHT, state);
			}
		} else {
			signalLightDevice(GREEN_LIGHT, state);
		}
	}

	/**
	 * Turns the light off, waits 100 ms and turns it on again as a blink; the sleep blocks the
	 * calling thread. Both writes queue on the single-thread lightsService, so they run in order.
	 */
	public void dropLightsReaders() {
		try {
			signalLights(false);
			Thread.sleep(100);
			signalLights(true);
		} catch (InterruptedException ie) {
			logger.error("InterruptedException", ie);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Only an exact "N" disables the lights, and a light number outside the three constants is
	 * ignored.
	 */
	public void signalLightDevice(int light, boolean state) {
		if ("N".equals(property.lightsEnabled)) {
			return;
		}
		switch (light) {
		case RED_LIGHT:
			enableRedLight(state);
			break;
		case GREEN_LIGHT:
			enableGreenLight(state);
			break;
		case YELLOW_LIGHT:
			enableYellowLight(state);
			break;
		}
	}
	
	private void clearGeneralBarcodeScannedSet() {
		rfidReader.clearBarcodeSet();
	}

	/**
	 * numberOfTries is touched only on the monitor thread, so it needs no synchronization.
	 */
	private class MonitorConnectionRunnable implements Runnable {

		/**
		 * The Runnable that checks the reader status and re-establishes the connection to the
		 * reader.
		 */
		
		private int numberOfTries;

		MonitorConnectionRunnable() {
			numberOfTries = 0;
		}

		@Override
		public void run() {
			if (shouldClose) {
				return;
			}
			// After markForReconnect, a keepalive newer than the mark shows the reader is back, so
			// the flags clear without another reconnect.
			if (markedForEstablishConnection.get() && rfidReader.isReaderConnected()) {
				LocalDateTime keepAliveTime = rfidReader.getKeepAliveTime();
				if (keepAliveTime != null && markForReconnectTime != null && keepAliveTime.isAfter(markForReconnectTime)) {
					markedForEstablishConnection.set(false);
					reconnecting.set(false);
				}
			}
			if (!markedForEstablishConnection.get()) {
				if (rfidReader.isReaderConnected()) {
					signalLights(true);
					logger.debug(
							"Reader is connected, KEEPALIVE messages received from reader in the expected timeframe");
					numberOfTries = 0;
				} else {
					logger.debug("Reader has disconnected, no KEEPALIVE messages received");
					// The first missed keepalive sets the flag and counts as try 1; later runs
					// take the reconnectReader path.
					uhfConcentratorManager.updateReaderStatus(MultiReader.this, UhfReaderStatusDTO.STATUS_NOT_RESPONDING);
					markedForEstablishConnection.set(true);
					numberOfTries++;
					establishConnection();
				}
			} else {
				reconnectReader();
			}
		}

		/**
		 * The counter resets the session on every fourth try. After detection sets it to 1, later
		 * runs count 2 and 3 with a plain reconnect, and at 4 the LLRP session is reset, the
		 * counter returns to 0, and a reconnect follows.
		 */
		private void reconnectReader() {
			numberOfTries++;
			if (numberOfTries > 3) {
				resetReaderConnection();
				numberOfTries = 0;
			}
			establishConnection();
		}

		/**
		 * After a successful reconnect, this clears the flags, shows the light and reports
		 * connected. It then reads the reader's uptime over SSH, with single quotes stripped
		 * before parsing. Any exception in the sequence is logged and the next monitor run tries
		 * again.
		 */
		public void establishConnection() {
			try {
				logger.debug(
						"establishConnection.testConnectionToTheReader address: " + ipAddress + ":" + port);
				rfidReader.reconnectReader();
				logger.info("Attempt to reconnect to reader " + ipAddress + ":" + port + " succeeded");
				markedForEstablishConnection.set(false);
				reconnecting.set(false);
				signalLights(true);
				logger.debug(
						"establishConnection.testConnectionToTheReader MANAGED address: " + ipAddress + ":"
								+ port);
				uhfConcentratorManager.updateReaderStatus(MultiReader.this, UhfReaderStatusDTO.STATUS_CONNECTED);
				DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = ReaderConsoleSSH.executeCommand(ipAddress, "show system platform");
				logger.info("Status of executing command via SSH: " + dtoReaderConsoleSSHResponse.getStatus() + " for reader " + ipAddress);
				String message = dtoReaderConsoleSSHResponse.getMessage();
				long uptimeSecondsAfterReaderReconnection = Long.parseLong(Utils.extractPropertyValue(message,"UptimeSeconds").replace("'", ""));
				logger.info("UptimeSeconds after reader " + ipAddress + " reconnection: " + uptimeSecondsAfterReaderReconnection);
				// If the stored value is 0, the reader is fully configured. With 5000 stored, an
				// uptime of 5200 means no reboot, so events and reports are re-enabled to get the
				// tags buffered meanwhile. An uptime of 120 means a reboot, so the reader is
				// reconfigured and 120 is stored.
				if (uptimeSecondsAfterReaderReconnection >= uptimeSecondsAtReaderStartup.get()
						&& uptimeSecondsAtReaderStartup.get() != 0) {
					rfidReader.sendEnableEventsAndReportsMessage();
					logger.info("Retrieving tags scanned while reader " + ipAddress + " was disconnected from the network");
				} else {
					rfidReader.configureReader();
					uptimeSecondsAtReaderStartup.set(uptimeSecondsAfterReaderReconnection);
					logger.info("Configuring UHF Reader " + ipAddress + " and resetting uptimeSecondsAtReaderStartup to " + uptimeSecondsAtReaderStartup);
				}
				if ("Y".equals(property.antennaStatusCheckerEnabled)) {
					// Queued on the antenna checker's thread so that antenna states are refreshed
					// right after reconnecting.
					antennaStatusCheckerService.submit(MultiReader.this::checkAntennaConnectionStatus);
				}
			} catch (Exception ex) {
				logger.error("Reconnection could not be established to reader " + ipAddress + ":" + port
						+ " -> " + ex);
			}
		}

		/**
		 * Chooses the next step from the SSH status: 0 means the session was cleared, 8 means no
		 * session and triggers a reboot, and -1 is only logged.
		 */
		private void resetReaderConnection() {
			DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = clearSessionForReader();
			if (dtoReaderConsoleSSHResponse.getStatus() == 0) {
				// successfully cleared session
				logger.info("LLRP session was cleared succesfully! for reader " + ipAddress);
			} else if (dtoReaderConsoleSSHResponse.getStatus() == 8) {
				// no session connected
				logger.info("No LLRP session currently connected with the reader " + ipAddress
						+ " trying to reboot it.");
				dtoReaderConsoleSSHResponse = rebootReader();
				logger.info("Rebooting reader returned with status " + dtoReaderConsoleSSHResponse.getStatus());
			} else if (dtoReaderConsoleSSHResponse.getStatus() == -1) {
				logger.info("Reader " + ipAddress + " could not clear the LLRP session");
			}
		}

		private DTOReaderConsoleSSHResponse clearSessionForReader() {
			return ReaderConsoleSSH.executeCommand(ipAddress, "config rfid llrp connclose");
		}

	}

	private DTOReaderConsoleSSHResponse rebootReader() {
		return ReaderConsoleSSH.executeCommand(ipAddress, "reboot");
	}

	/**
	 * Only ever raises the stored uptime and never lowers it, and it skips while a reconnect is
	 * pending. A reboot therefore shows up at reconnect as an uptime below the stored value.
	 */
	private class UptimeSecondsCheckerRunnable implements Runnable {
		/**
		 * The Runnable that updates uptimeSeconds property from reader
		 */
		
		@Override
		public void run() {
			try {
				if (markedForEstablishConnection.get()) {
					return;
				}
				DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = ReaderConsoleSSH.executeCommand(ipAddress,
						"show system platform");
				String message = dtoReaderConsoleSSHResponse.getMessage();
				long uptimeSecondsCheckedPeriodically = Long.parseLong(Utils.extractPropertyValue(message,
						"UptimeSeconds").replace("'", ""));
				if (uptimeSecondsCheckedPeriodically > 0
						&& uptimeSecondsCheckedPeriodically > uptimeSecondsAtReaderStartup.get()) {
					uptimeSecondsAtReaderStartup.set(uptimeSecondsCheckedPeriodically);
					logger.info(
							"UptimeSeconds updated to: " + uptimeSecondsAtReaderStartup + " for reader " + ipAddress);
				}
			} catch (Exception ex) {
				logger.debug(
						"UptimeSeconds could not be retrieved: " + ex.getMessage() + " for reader " + ipAddress);
			}
		}

	}
	
	/**
	 * Statistics are logged even while a reconnect is pending. A reboot needs a tracked antenna
	 * reporting disconnected and no barcode within the last DURATION_SINCE_LAST_READ ms.
	 */
	private class AntennaStatusCheckerRunnable implements Runnable {

		/**
		 * The Runnable that checks and logs antenna statuses, and reboots the reader
		 * if the corresponding conditions are met.
		 */
		
		@Override
		public void run() {
            try {
				if (!methodDurations.isEmpty()) {
					displayMethodDurationsStatistics();
				}
				if (markedForEstablishConnection.get()) {
					return;
				}
				boolean readerRestartConditionsMet = checkAntennaConnectionStatus();
				LocalDateTime receiveBarcodeTime = rfidReader.getReceiveBarcodeTime();
				if (readerRestartConditionsMet && (receiveBarcodeTime == null ||
						receiveBarcodeTime.until(LocalDateTime.now(), ChronoUnit.MILLIS) > DURATION_SINCE_LAST_READ)) {
                    logger.info("Reader " + ipAddress + ":" + port + " will be marked for reconnection since at least one antenna was marked " +
							"as disconnected and no barcode was received during the past minute!");
                    DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = rebootReader();
					logger.info("Rebooting reader " + ipAddress + ":" + port + " returned with status " + dtoReaderConsoleSSHResponse.getStatus());
                }
            } catch (Exception ex) {
                logger.debug(
                        "GET_READER_CONFIG_RESPONSE could not be retrieved: " + ex.getMessage() + " for reader " + ipAddress);
            }
        }

        /**
         * The size check runs outside the lock, and the clearing happens under it, so
         * receivedBarcode can add a few entries in between.
         */
        private void displayMethodDurationsStatistics() {
			LongSummaryStatistics methodDurationStatistics;
			LongSummaryStatistics waitingForLockDurationStatistics;
			synchronized (methodDurations) {
				methodDurationStatistics = methodDurations.stream().mapToLong(v -> v).summaryStatistics();
				waitingForLockDurationStatistics = waitingForLockDurations.stream().mapToLong(v -> v).summaryStatistics();
			}
            logger.info("Method receivedBarcode() was invoked " + methodDurationStatistics.getCount() + " times. In average, it took " + methodDurationStatistics.getAverage() +
                    " microseconds to execute, with a maximum of " + methodDurationStatistics.getMax() + " microseconds. Out of those, waiting for the synchronizing lock took in average " +
					waitingForLockDurationStatistics.getAverage() + " microseconds, with a maximum of " + waitingForLockDurationStatistics.getMax() + " microseconds.");
            if (methodDurations.size() > METHOD_DURATIONS_MAX_SIZE) {
                logger.info("Method receivedBarcode() was invoked more than 10000 times, clearing statistics...");
                synchronized (methodDurations) {
                    methodDurations.clear();
					waitingForLockDurations.clear();
                }
            }
        }

    }

	/**
	 * Returns true when any tracked antenna currently reports disconnected, not only when its
	 * state changes. The map is written only on a change, so each transition is logged once.
	 * Untracked antenna ids are ignored, and a null or empty response returns false.
	 */
	private boolean checkAntennaConnectionStatus() throws JsonProcessingException {
        GetReaderConfigResponse getReaderConfigResponse = getReaderResponse("show rfid llrp config", GetReaderConfigResponse.class);
        if (getReaderConfigResponse != null && getReaderConfigResponse.getAntennaPropertiesList() != null &&
                !getReaderConfigResponse.getAntennaPropertiesList().isEmpty()) {
            	boolean shouldRebootRFIDReader = false;
				for (AntennaProperties antennaProperties : getReaderConfigResponse.getAntennaPropertiesList()) {
					if (antennaPropertiesConfig.containsKey(Integer.parseInt(antennaProperties.getAntennaID()))) {
						// process antenna properties relevant for the uhf concentrator
						if (Integer.parseInt(antennaProperties.getAntennaConnected()) == AntennaProperties.ANTENNA_DISCONNECTED) {
							shouldRebootRFIDReader = true;
							if (antennaStatusChanged(antennaProperties)) {
								// antenna marked for disconnect
								logger.info("Antenna " + antennaProperties.getAntennaID() + " disconnected");
								antennaPropertiesConfig.put(Integer.parseInt(antennaProperties.getAntennaID()), AntennaProperties.ANTENNA_DISCONNECTED);
							}
						} else if (Integer.parseInt(antennaProperties.getAntennaConnected()) == AntennaProperties.ANTENNA_CONNECTED) {
							if (antennaStatusChanged(antennaProperties)) {
								// antenna marked for reconnect
								logger.info("Antenna " + antennaProperties.getAntennaID() + " connected");
								antennaPropertiesConfig.put(Integer.parseInt(antennaProperties.getAntennaID()), AntennaProperties.ANTENNA_CONNECTED);
							}
						}
					}
				}
				return shouldRebootRFIDReader;
        }
		return false;
    }

    /**
     * Runs the command over SSH and keeps the text after the XML declaration plus one character.
     * It removes single quotes and parses the rest into classType. It returns null when the
     * declaration is missing or nothing follows it.
     */
    public <T extends GetReaderResponse> T getReaderResponse(String command, Class<T> classType) throws JsonProcessingException {
        DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = ReaderConsoleSSH.executeCommand(ipAddress, command);
        String message = dtoReaderConsoleSSHResponse.getMessage();
        if (message != null && message.indexOf("<?xml version=\"1.0\"?>") != -1) {
            message = message.substring(message.indexOf("<?xml version=\"1.0\"?>") + "<?xml version=\"1.0\"?>".length() + 1).replace("\'", "");
            if (message != null && !message.isEmpty()) {
                return XMLUtils.extractGetReaderResponse(message, classType);
            }
        }
        return null;
    }

    /**
     * The caller must check containsKey first, because unboxing a missing entry here throws
     * NullPointerException.
     */
    private boolean antennaStatusChanged(AntennaProperties antennaProperties) {
        return antennaPropertiesConfig.get(Integer.parseInt(antennaProperties.getAntennaID())) !=
                Integer.parseInt(antennaProperties.getAntennaConnected());
    }

	/**
	 * GPO writes go to the single-thread lightsService, so they run in submit order and off the
	 * caller's thread.
	 */
	public void enableGreenLight(boolean state) {
		lightsService.submit(() -> rfidReader.setGPOState(Arrays.asList(GREEN_LIGHT), state));
	}

	public void enableRedLight(boolean state) {
		lightsService.submit(() -> rfidReader.setGPOState(Arrays.asList(RED_LIGHT), state));
	}

	public void enableYellowLight(boolean state) {
		lightsService.submit(() -> rfidReader.setGPOState(Arrays.asList(YELLOW_LIGHT), state));
	}

	/**
	 * get() waits for the write and rethrows its failure, so stopReader does not close the
	 * connection while lights are still on.
	 */
	private void stopAllLights() throws Exception {
		lightsService.submit(() -> rfidReader.setGPOState(Arrays.asList(GREEN_LIGHT, YELLOW_LIGHT, RED_LIGHT), false)).get();
	}

	public long getLastSubatchCreationTimestamp() {
		return lastSubatchCreationTimestamp;
	}

	public boolean isReaderConnected() {
		return rfidReader.isReaderConnected();
	}

	public WorkstationUhfReaderConfigurationDTO getWorkstationUhfReaderConfigurationDTO() {
		return workstationUhfReaderConfigurationDTO;
	}

	public void setWorkstationUhfReaderConfigurationDTO(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
		this.workstationUhfReaderConfigurationDTO = workstationUhfReaderConfigurationDTO;
	}

	/**
	 * The mark time is what MonitorConnectionRunnable compares keepalives against to end the
	 * reconnect state.
	 */
	public void markForReconnect() {
		markedForEstablishConnection.set(true);
		reconnecting.set(true);
		markForReconnectTime = LocalDateTime.now();
	}

	public boolean isReconnecting() {
		return reconnecting.get();
	};

	public String getIpAddress() {
		return ipAddress;
	}

    /**
     * True when the stored status differs from the argument.
     */
    public boolean isStatusChanged(int status) {
        return this.status.get() != status;
    };

    public int getStatus() {
        return status.get();
    }

    public void setStatus(int status) {
        this.status.set(status);
    }

	/**
	 * Returns the live concurrent map, not a copy, so callers see later antenna updates.
	 */
	public Map<Integer, Integer> getAntennaPropertiesConfig() {
		return antennaPropertiesConfig;
	}

	@Override
	public String toString() {
		return "MultiReader [ipAddress=" + ipAddress + ", port=" + port + "]";
	}

}
