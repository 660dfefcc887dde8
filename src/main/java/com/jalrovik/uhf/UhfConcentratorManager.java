/*
 * Runs the UHF concentrator. It keeps a list of MultiReader instances, built from reader
 * configuration fetched from the server or stored locally, and switches between an online and an
 * offline processor. Barcode and batch requests go to whichever processor is current. startWorking
 * must be called first: it creates the worker executors and the reader list, forces offline mode,
 * tries to build readers from the server configuration, starts the health check and schedules a
 * server and license probe every 30 seconds. That probe drives each mode change through
 * connectionDropped, reconnecting and connectionEstablished, and the same switch turns the local
 * items processor on or off.
 */
package com.jalrovik.uhf;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.ApplicationShutdown;
import com.jalrovik.cookie.CookieHandlerRunnable;
import com.jalrovik.dao.AntennaDao;
import com.jalrovik.dao.ConfigurationDao;
import com.jalrovik.dao.RegionDao;
import com.jalrovik.dao.TagFilterDao;
import com.jalrovik.dao.UhfReaderConfigurationDao;
import com.jalrovik.dao.WorkstationDao;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UhfConcentratorConfigurationResponseDTO;
import com.jalrovik.dto.UhfReaderStatusDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.healthcheck.SystemHealthCheckRunnable;
import com.jalrovik.http.IConnectionAwareListener;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.SpeedWayConnectCheckerRunnable;
import com.jalrovik.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UhfConcentratorManager implements IConnectionAwareListener {

	@Autowired
	private OnlineModeProcessor onlineModeProcessor;

	@Autowired
	private OfflineModeProcessor offlineModeProcessor;

	@Autowired
	private LocalItemsProcessorRunnable localItemsProcessor;

	@Autowired
	private Utils utils;

	@Autowired
	private UhfConcentratorConfigurationService uhfConcentratorConfigurationService;
	
	@Autowired
	private LocalDatabaseHandler localDatabaseHandler;

	@Autowired
	private WorkstationDao workstationDao;

	@Autowired
	private UhfReaderConfigurationDao uhfReaderConfigurationDao;

	@Autowired
	private TagFilterDao tagFilterDao;
	
	@Autowired
	private RegionDao regionDao;
	
	@Autowired
	private AntennaDao antennaDao;
	
	@Autowired
	private ConfigurationDao configurationDao;

	@Autowired
	private UhfConsoleHeaderInfo uhfConsoleHeaderInfo;
	
	@Autowired
	private ApplicationProperties property;
	
	@Autowired
	private ApplicationShutdown applicationShutdown;
	
	@Autowired
	private RestWebClient restWebClient;
	
	@Autowired
	private SpeedWayConnectCheckerRunnable speedWayConnectCheckerRunnable;
	
	@Autowired
	private CookieHandlerRunnable cookieHandlerRunnable;

	/**
	 * Single thread that runs localItemsProcessor for as long as the manager lives; it is started
	 * in createThreads and stopped through shutdownLocalItemsProcessor.
	 */
	private ExecutorService localItemsExecutor;
	
	private LoggingHandler logger = new LoggingHandler(getClass());

	/**
	 * Runs updateAllReadersStatus once a minute, scheduled from createReaders.
	 */
	private ScheduledExecutorService uhfReaderStatusExecutor;

	private ScheduledExecutorService connectionWithServerAndLicenseCheckerExecutor;

	private ScheduledExecutorService speedWayConnectCheckerExecutor;
	
	private ScheduledExecutorService cookieHandlerExecutor;
	
	private ExecutorService systemHealthCheckExecutor;

	/**
	 * Guards goOnline and goOffline so that processor, offlineMode and timeOffline change together
	 * as one step.
	 */
	private final Object lock = new Object();

	/**
	 * Starts false so that the goOffline call in startWorking really switches; while false, the
	 * online processor is in use and reader statuses are sent.
	 */
	private AtomicBoolean offlineMode = new AtomicBoolean(false);

	/**
	 * Null until startWorking runs goOffline; every delegating method below relies on it being
	 * set.
	 */
	private IUhConcentratorProcessor processor;

	/**
	 * Created in createThreads and also used as the monitor for the empty-list checks in
	 * connectionEstablished, reconnecting and updateAllReadersStatus.
	 */
	private List<MultiReader> multiReaders;

	/**
	 * Holds one single-thread executor for each reader ever started; nothing here removes entries,
	 * so shutdownMultiReadersExecutorServiceHandler reaches them all.
	 */
	private List<ExecutorService> multiReaderExecutorServiceHandler = new ArrayList<>();

	/**
	 * Time in milliseconds at which offline mode began, or -1 while online.
	 */
	private long timeOffline = -1;
	
	/**
	 * Maps a workstation ID to the time of its last scan; null until startWorking creates it.
	 */
	private ConcurrentMap<Long, Long> lastTimeScansPerWorkstation;
	
	/**
	 * Set only by retrieveAndUpdateUHFTagFilterListFromOnlineDB; until that succeeds once it stays
	 * null, and handleUHFTagFilterPrefix then keeps every item.
	 */
	private List<TagFilterEntity> tagFilterList;

	/**
	 * Order matters: createThreads makes the list that later steps lock on, goOffline installs a
	 * processor before anything can delegate to it, and the probe is scheduled last with no
	 * initial delay, so its first run sees offline mode and can switch online straight away.
	 */
	public void startWorking() {

		createThreads();

		lastTimeScansPerWorkstation = new ConcurrentHashMap<>();
		
		goOffline();

		// If the server gives no configuration here, no readers are created; the first failed
		// probe then builds them from local storage through reconnecting.
		createReadersOnline();
		
		createHealthCheckReport();

		testConnectionWithServerAndLicenseChecker();

	}

	private void createThreads() {

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".initialize()");

		multiReaders = new ArrayList<>();

		ThreadFactory localItemsFactory = new NamedThreadFactory("LocalItemsService-");
		localItemsExecutor = Executors.newSingleThreadExecutor(localItemsFactory);

		ThreadFactory uhfReaderStatusFactory = new NamedThreadFactory("UHFReaderStatusService-");
		uhfReaderStatusExecutor = Executors.newSingleThreadScheduledExecutor(uhfReaderStatusFactory);

		localItemsExecutor.execute(localItemsProcessor);

		ThreadFactory licenseCheckerFactory = new NamedThreadFactory("LicenseChecker-");
		connectionWithServerAndLicenseCheckerExecutor = Executors
				.newSingleThreadScheduledExecutor(licenseCheckerFactory);

		ThreadFactory speedWayConnectCheckerFactory = new NamedThreadFactory("SpeedWayConnectCheckerService-");
		speedWayConnectCheckerExecutor = Executors.newSingleThreadScheduledExecutor(speedWayConnectCheckerFactory);

		// First check one minute after start, then six minutes after each run finishes, because a
		// fixed delay counts from completion.
		speedWayConnectCheckerExecutor.scheduleWithFixedDelay(speedWayConnectCheckerRunnable, 1, 6, TimeUnit.MINUTES);
		
		ThreadFactory cookieHandlerFactory = new NamedThreadFactory("CookieHandlerService-");
				cookieHandlerExecutor = Executors.newSingleThreadScheduledExecutor(cookieHandlerFactory);
				
		cookieHandlerExecutor.scheduleWithFixedDelay(cookieHandlerRunnable, 1, 1, TimeUnit.MINUTES);
			
	}

	public void sendBarcodesToProcess(long batchID, long workstationID, int subatch, Set<UniqueItemDTO> barcodes) {

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".sendBarcodesToProcess(). Workstation "
				+ workstationID + " subatch " + subatch + " barcodes " + barcodes);

		// Goes to the online or the offline processor, whichever the last mode switch installed.
		processor.sendBarcodesToProcess(batchID, workstationID, subatch, barcodes);
	}
	
	public MultiReadScanBatchDTO createMultiReadScanBatch(MultiReadScanBatchDTO batch) {

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".createMultiReadScanBatch(). " + batch);

		return processor.createMultiReadScanBatch(batch);
	}

	public boolean deleteMultiReadScanBatch(long batchID) {
		
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".deleteMultiReadScanBatch(). MultiReadScanBatch batch " + batchID);
		
		return processor.deleteMultiReadScanBatch(batchID);
	}
	
	private void createHealthCheckReport() {
		
		ThreadFactory systemHealthCheckFactory = new NamedThreadFactory("SystemHealthCheck-");
		systemHealthCheckExecutor = Executors.newSingleThreadExecutor(systemHealthCheckFactory);

		systemHealthCheckExecutor.execute(new SystemHealthCheckRunnable(multiReaders));
	}

	private void createReaders(List<WorkstationUhfReaderConfigurationDTO> uhfReaders, boolean online) {

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".createReaders(). " + uhfReaders + " --- "
				+ online);

		// Running readers are stopped and the list is cleared first, so each call replaces the
		// reader set rather than adding to it.
		stopReaders();

		for (WorkstationUhfReaderConfigurationDTO ur : uhfReaders) {
			createAndStartReader(online, ur);
		}

		uhfReaderStatusExecutor.scheduleAtFixedRate(this::updateAllReadersStatus, 1, 1, TimeUnit.MINUTES);

	}

	private void createAndStartReader(boolean online, WorkstationUhfReaderConfigurationDTO ur) {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".createAndStartReader(). online " + online
				+ " WorkstationUHFReader " + ur);
		// Only configurations received online are written to the workstation store; offline ones
		// were read from local storage in the first place.
		addReaderInLocalDatabase(online, ur);

		MultiReader mr = utils.createMultiReader(ur, this);

		multiReaders.add(mr);

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		multiReaderExecutorServiceHandler.add(executorService);

		// Both stages run on the reader's own single-thread executor, so
		// createAndStartExecutorServices starts only after startReader returns; if startReader
		// throws, the future completes exceptionally and the second stage is skipped.
		CompletableFuture.runAsync(mr::startReader, executorService).thenRunAsync(mr::createAndStartExecutorServices,
				executorService);
				

	}

	private void addReaderInLocalDatabase(boolean online, WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".addReaderInLocalDatabase(). online "
				+ online + " WorkstationUhfReaderConfigurationDTO " + workstationUhfReaderConfigurationDTO);
		if (online) {
			workstationDao.addReader(workstationUhfReaderConfigurationDTO);
		}

	}
	
	public List<CompletableFuture<Void>> stopReaders() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".stopReaders()");
		// Returns null, not an empty list, when no readers exist, so callers must check for null.
		if (multiReaders == null || multiReaders.isEmpty()) {
			return null;
		}

		// Runs the current processor's shutdown status update while the readers still exist.
		updateReadersStatusForShutdown();
		
		List<CompletableFuture<Void>> shutdownCompletableFutures = new ArrayList<>();
		for (MultiReader mr : multiReaders) {
			// A failure to stop one reader is logged and the loop goes on, so the others still
			// stop; the failed reader adds no future to the returned list.
			try {
				shutdownCompletableFutures.add(mr.stopReader());
			} catch (Exception e) {
				logger.debug("Problem stopping reader!");
			}
		}
		multiReaders.clear();
		logger.debug("All readers stopped");
		return shutdownCompletableFutures;
	}
	
	@Override
	public void connectionEstablished(boolean reconnect) {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".connectionEstablished(). reconnect "
				+ reconnect);
		// Tag filters are refreshed on every connection, before the mode switch.
		retrieveAndUpdateUHFTagFilterListFromOnlineDB();
		
		goOnline();
		
		// Full configuration is fetched and stored when nothing is stored locally or when this is
		// not a reconnect; a reconnect with stored configuration keeps what is stored.
		if (!uhfReaderConfigurationDao.hasLocalConfiguration() || !reconnect) {
			
			updateDBConfiguration();
			
			synchronized (multiReaders) {
				
				// Readers are built only if none exist, so offline readers created while
				// disconnected keep running after the switch to online.
				if (multiReaders.isEmpty()) {
					createReadersOnline();
				}
			} 
			
		} 
			
		uhfConsoleHeaderInfo.refreshUhfHeaderInfo();
	
	}
	
	private void updateDBConfiguration() {
		
		try {
			UhfConcentratorConfigurationResponseDTO cc = uhfConcentratorConfigurationService.retrieveUhfConcentratorConfiguration();
			
			// A null configuration is treated as the server not knowing this concentrator:
			// statuses are updated for shutdown and the application shuts down with -1, whereas
			// exceptions are only logged.
			if (cc == null) {
				logger.fatal("Concentrator " + property.concentratorCode + " doesn't exist. Application will exit.");
				updateReadersStatusForShutdown();
				applicationShutdown.initializeShutdown(-1);	
				return;
			}
			
			storeConfigurations(cc);
		} catch (Exception e) {
			logger.error(e);
		}
		
		

	}
	
	private void createReadersOnline() {
		
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".createReadersOnline()");
		
		UhfConcentratorConfigurationResponseDTO cc = null;
		try {
			cc = uhfConcentratorConfigurationService.retrieveUhfConcentratorConfiguration();
		} catch (Exception e) {
			logger.error(e);
		}
		// Unlike updateDBConfiguration, a missing configuration here just returns with no readers
		// and no shutdown.
		if (cc == null) {
			return;
		}
		
		List<WorkstationUhfReaderConfigurationDTO> uhfReaders = storeConfigurations(cc);
		
		createReaders(uhfReaders, true);
	}
	
	private void createReadersOffline() {
		
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".createReadersOffline()");
		
		List<WorkstationUhfReaderConfigurationDTO> uhfReaders = uhfReaderConfigurationDao.getReaders();
		createReaders(uhfReaders, false);
	}

	public void testConnectionWithServerAndLicense() {

		boolean serverUpAndRunning = isConnectionWithServerUpAndGetLicenseInfo();

		// Was online and the probe failed, so switch to offline mode first.
		if (!serverUpAndRunning && !offlineMode.get()) {
			connectionDropped();
		}

		if (!serverUpAndRunning) {
			// Runs on every failed probe; reconnecting does nothing when readers already exist.
			reconnecting();
		}

		// Example: after startWorking the mode is offline; if the server now answers,
		// connectionEstablished(true) switches online and the line after it leaves the flag false.
		if (serverUpAndRunning && offlineMode.get()) {
			connectionEstablished(true);
		}

		// The flag ends as the inverse of the probe result, even where a mode switch above has
		// already set it.
		offlineMode.set(!serverUpAndRunning);

	}

	/**
	 * Success means getConcentratorLicenseInfo returned without throwing; its result is stored in
	 * the console header info.
	 */
	public boolean isConnectionWithServerUpAndGetLicenseInfo() {
		try {

			LicenseCheckerUHFConcentratorDTO licenceInfo = uhfConcentratorConfigurationService
					.getConcentratorLicenseInfo();

			uhfConsoleHeaderInfo.setLicenseConcentratorInfo(licenceInfo);
			return true;
				
		} catch (RuntimeException re) {
			logger.error(re.getMessage());
		} catch (Exception e) {
			restWebClient.handleException(e);
			logger.error(e);
		}

		return false;
	}

	@Override
	public void connectionDropped() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".connectionDropped()");
		goOffline();

	}
	
	private void goOnline() {
		synchronized (lock) {
			// Does nothing when already online, so repeated connectionEstablished calls do not
			// re-enable anything.
			if (!offlineMode.get()) {
				return;
			}
			logger.info("Switch to ONLINE mode");
			processor = onlineModeProcessor;
			offlineMode.set(false);
			timeOffline = -1;
			enableLocalItemsProcessor();
		}
		// Called outside the lock and after offlineMode is false, because updateAllReadersStatus
		// returns at once while offline.
		updateAllReadersStatus();
	}
	
	private void retrieveAndUpdateUHFTagFilterListFromOnlineDB() {
		try {
			// If the fetch throws, both the field and the stored filters keep their old values.
			tagFilterList = uhfConcentratorConfigurationService.getUhfTagFilterList();
			tagFilterDao.updateTagFilters(tagFilterList);

		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void enableLocalItemsProcessor() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".enableLocalItemsProcessor()");
		// notifyAll needs the monitor to be held, or it throws IllegalMonitorStateException; it
		// wakes threads waiting on localDatabaseHandler so they see the new flag.
		synchronized(localDatabaseHandler) {
			localItemsProcessor.setShouldProcessItems(true);
			localDatabaseHandler.notifyAll();
		}
	}

	private void goOffline() {
		synchronized (lock) {
			// Does nothing when already offline, so repeated drops keep the first timeOffline.
			if (offlineMode.get()) {
				return;
			}
			logger.info("Switch to OFFLINE mode");
			processor = offlineModeProcessor;
			offlineMode.set(true);
			timeOffline = System.currentTimeMillis();

			uhfConsoleHeaderInfo.setTimeOfLastConnection(System.currentTimeMillis());
			
			disableLocalItemsProcessor();
		}
	}

	private void disableLocalItemsProcessor() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".disableLocalItemsProcessor()");
		synchronized(localDatabaseHandler) {
			localItemsProcessor.setShouldProcessItems(false);
			localDatabaseHandler.notifyAll();
		}
		
	}
	
	public void shutdownLocalItemsProcessor() {
		
		// Returns without acting if the executor was never created or is already shut down, so a
		// second call does nothing.
		if (localItemsExecutor == null || localItemsExecutor.isShutdown()
				|| localItemsExecutor.isTerminated()) {
			return;
		}
		
		synchronized (localDatabaseHandler) {
			// Processing is enabled together with the stop flag under the same monitor, then
			// waiters are woken so that a thread parked while offline also sees the stop.
			localItemsProcessor.setShouldProcessItems(true);
			localItemsProcessor.setShouldStop(true);
			localDatabaseHandler.notifyAll();
		}
		
		logger.debug("localItemsExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(localItemsExecutor, 5000);
		logger.debug("localItemsExecutor shutdown completed");
	}

	public void shutdownUhfReaderStatusExecutor() {
		logger.debug("uhfReaderStatusExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(uhfReaderStatusExecutor, 5000);
		logger.debug("uhfReaderStatusExecutor shutdown completed");
	}
	
	public void shutdownMultiReadersExecutorServiceHandler() {
		logger.debug("executorServiceHandler shutdown initiated");
		multiReaderExecutorServiceHandler.stream()
				.forEach(executorServiceHandler -> Utils.shutdownAndAwaitTerminationExecutorService(executorServiceHandler, 5000));
		logger.debug("executorServiceHandler shutdown completed");
	}

	public List<MultiReader> getMultiReaders() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".getMultiReaders(). Multireaders: "
				+ multiReaders);
		// Returns the live list, not a copy.
		return multiReaders;
	}

	public boolean isOffline() {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".isOffline(). Offline: "
				+ offlineMode.get());
		return offlineMode.get();
	}

	public long getTimeOffline() {
		return timeOffline;
	}

	public LocalItemsProcessorRunnable getLocalItemsProcessor() {
		return localItemsProcessor;
	}

	private List<WorkstationUhfReaderConfigurationDTO> storeConfigurations(UhfConcentratorConfigurationResponseDTO configuration) {
		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".storeConfigurations(). configuration "
				+ configuration);
		
		// Writes regions, tag filters, reader configurations, antennas and general settings to
		// local storage, then returns the reader list for createReaders; the tagFilterList field
		// is left unchanged here.
		regionDao.updateRegions(configuration.getUhfRegions());
		
		tagFilterDao.updateTagFilters(configuration.getUhfTagFilters());
		
		uhfReaderConfigurationDao.updateUhfReaderConfiguration(
				WorkstationUhfReaderConfigurationDTO.extractReaderConfigurationEntityListFromWorkstationUhfReaderConfigurationDTOList(configuration.getWorkstationUhfReaderConfigurations()));
					
		antennaDao.updateUhfAntennaConfiguration(configuration.getUhfAntennas());
		
		configurationDao.updateGeneralConfiguration(configuration.getUhfConfigurationEntity());
		
		return configuration.getWorkstationUhfReaderConfigurations();
		
	}

	private void updateAllReadersStatus() {

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName() + ".updateStatusReaders(). offlineMode "
				+ offlineMode + " multiReaders " + multiReaders);

		// Skipped while offline or when there are no readers, which also covers the null list
		// before startWorking.
		if (offlineMode.get() || multiReaders == null || multiReaders.isEmpty()) {
			return;
		}

		Map<Integer, List<Long>> readerStatuses = new HashMap<>();

		synchronized (multiReaders) {
			for (MultiReader multiReader : multiReaders) {

				calculateAndUpdateReaderStatus(multiReader, readerStatuses);

			}
		}

		// One service call for each distinct status, not for each reader: readers 11 and 12
		// connected and 13 not give two calls, with [11, 12] and [13].
		for (Map.Entry<Integer, List<Long>> readerStatus : readerStatuses.entrySet()) {
			updateReadersStatus(readerStatus.getKey(), readerStatus.getValue());
		}

	}

	private void calculateAndUpdateReaderStatus(MultiReader multiReader,
			Map<Integer, List<Long>> readersStatuses) {

		// Each reader counts only as connected or not responding, decided by isReaderConnected.
		int readerStatus = multiReader.isReaderConnected() ? UhfReaderStatusDTO.STATUS_CONNECTED : UhfReaderStatusDTO.STATUS_NOT_RESPONDING;

		long multiReaderID = multiReader.getWorkstationUhfReaderConfigurationDTO().getReaderConfigurationEntity().getUhfReaderConfigurationId();

		logger.debug("Called " + UhfConcentratorManager.class.getSimpleName()
				+ ".calculateAndUpdateReaderStatus() for multiReader " + multiReader.getIpAddress() + " with status "
				+ readerStatus);

		// Groups IDs by status: the first reader with a status starts a new list and later readers
		// with the same status append to it.
		List<Long> multiReaderIDs = readersStatuses.get(readerStatus);

		if (multiReaderIDs == null) {
			multiReaderIDs = new ArrayList<>();
		}

		multiReaderIDs.add(multiReaderID);

		readersStatuses.put(readerStatus, multiReaderIDs);

	}

	public void updateReaderStatus(MultiReader multiReader, int readerStatus) {

		// While offline, status changes are not sent and the stored status is not updated either.
		if (offlineMode.get()) {
			return;
		}

		// An unchanged status sends nothing, so only transitions reach the server; the stored
		// status is set before the call, even if the call then fails.
		if (!multiReader.isStatusChanged(readerStatus)) {
			return;
		}

		logger.debug("Status changed for reader configuration "
				+ multiReader.getWorkstationUhfReaderConfigurationDTO().getReaderConfigurationEntity().getUhfReaderConfigurationId() + " from "
				+ multiReader.getStatus() + " to " + readerStatus);

		multiReader.setStatus(readerStatus);
		List<Long> readerConfigurations = Arrays.asList(
				multiReader.getWorkstationUhfReaderConfigurationDTO().getReaderConfigurationEntity().getUhfReaderConfigurationId());
		
		updateReadersStatus(readerStatus, readerConfigurations);

	}
	
	private void updateReadersStatus(int readerStatus, List<Long> readerConfigurations) {
		try {
			// Failures are logged and dropped; the one-minute schedule in createReaders sends
			// every status again.
			uhfConcentratorConfigurationService.updateStatusForUnattendedUhfReaderConfiguration(readerConfigurations,
					readerStatus);

		} catch (Exception e) {
			logger.error(e);
		}

	}

	@Override
	public void reconnecting() {

		// Builds readers from local configuration only when none exist, so repeated failed probes
		// do not restart running readers.
		synchronized (multiReaders) {
			if (multiReaders.isEmpty()) {
				createReadersOffline();
			}
		}
	}
	
	public void updateReadersStatusForShutdown() {
		// Uses whichever processor is current, so the behaviour depends on the mode.
		processor.updateReadersStatusForShutdown();
	}

	public ConcurrentMap<Long, Long> getLastTimeScansPerWorkstation() {
		return lastTimeScansPerWorkstation;
	}

	public void updateLastTimeScansPerWorkstation(long workstationID, long time) {
		// A later time for the same workstation replaces the earlier one; the map exists only
		// after startWorking.
		lastTimeScansPerWorkstation.put(workstationID, time);
	}
	
	public List<TagFilterEntity> getTagFilterList() {
		return tagFilterList;
	}

	public MultiReadScanBatchDTO createMultiReadScanBatch(WorkstationEntity workstationEntity) {
		
		// Builds the batch locally, stamped with the current time; unlike the DTO overload,
		// nothing goes to the processor.
		MultiReadScanBatchDTO newBatch = new MultiReadScanBatchDTO();
		newBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));
		newBatch.setWorkstationId(workstationEntity.getWorkstationID());
		newBatch.setBusinessUnitId(workstationEntity.getBusinessUnitID());
		
		return newBatch;
		
	}
	
	// Drops items matching no tag filter prefix; matching ones get the prefix replaced and the container flag set
	public void handleUHFTagFilterPrefix (Set<UniqueItemDTO> barcodes) {
		
		// With no filters loaded, every item is kept unchanged.
		if (getTagFilterList() == null || getTagFilterList().isEmpty()) {
			return;
		}
		
		// An explicit iterator is used so items can be removed during the loop; the given set must
		// support removal.
		for (Iterator<UniqueItemDTO> it = barcodes.iterator(); it.hasNext();) {
			UniqueItemDTO uniqueItem = it.next();
			boolean isValid = false;
			
			// Every filter is checked, not just the first match; a later match tests the code as
			// changed by an earlier one, and its container flag wins.
			for(TagFilterEntity filter : getTagFilterList()) {
				if (uniqueItem.getIdCode().startsWith(filter.getScanPrefixFilter())) {
					if (filter.getReplacePrefixFilter() != null && filter.getReplaceWith() != null) {
						// replaceFirst treats the filter text as a regular expression and replaces
						// its first match anywhere in the code; for example, "AB123" with pattern
						// "AB" and replacement "X" becomes "X123".
						uniqueItem.setIdCode(uniqueItem.getIdCode().replaceFirst(filter.getReplacePrefixFilter(), filter.getReplaceWith()));
					}
					
					uniqueItem.setContainerTag(filter.isContainerTag());
					isValid = true;
				}
			}
			
			if (!isValid) {
				it.remove();
				logger.debug("Removed unique item with ID code " + uniqueItem.getIdCode() + " because it was not defined in UHF tag filters");
			}
		}
		
	}
	
	private void testConnectionWithServerAndLicenseChecker() {
		// First probe runs immediately, then every 30 seconds at a fixed rate.
		connectionWithServerAndLicenseCheckerExecutor.scheduleAtFixedRate(this::testConnectionWithServerAndLicense, 0, 30, TimeUnit.SECONDS);
	}
	
	public void shutdownConnectionWithServerAndLicenseChecker() {
		logger.debug("connectionWithServerAndLicenseCheckerExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(connectionWithServerAndLicenseCheckerExecutor, 5000);
		logger.debug("connectionWithServerAndLicenseCheckerExecutor shutdown completed");
	}
	
	public void shutdownSpeedwayConnectChecker () {
		logger.debug("speedWayConnectCheckerExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(speedWayConnectCheckerExecutor, 5000);
		logger.debug("speedWayConnectCheckerExecutor shutdown completed");
	}
	
	public void shutdownSystemHealthCheck () {
		logger.debug("systemHealthCheckExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(systemHealthCheckExecutor, 5000);
		logger.debug("systemHealthCheckExecutor shutdown completed");
	}
	
	public void shutdownCookieHandler () {
		logger.debug("cookieHandlerExecutor shutdown initiated");
		Utils.shutdownAndAwaitTerminationExecutorService(cookieHandlerExecutor, 5000);
		// Logout runs only after the cookie task's executor has been shut down and awaited.
		restWebClient.logout();
		logger.debug("cookieHandlerExecutor shutdown completed");
	}
}
