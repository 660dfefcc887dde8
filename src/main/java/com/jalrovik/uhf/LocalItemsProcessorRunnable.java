/*
 * Background worker that uploads scans stored offline in the local database and removes batches
 * marked for deletion. run holds the localDatabaseHandler monitor, does a pass when
 * shouldProcessItems is set, then waits on that monitor until another thread notifies it,
 * repeating until shouldStop is seen after a wake-up. A pass loops over the workstations returned
 * for stored readers, creates a batch for each one with items, registers the items through
 * MultiReadScanBatchService and deletes them locally once registered. Cleanup then asks the
 * service to delete each eligible batch.
 */
package com.jalrovik.uhf;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dao.UniqueItemDao;
import com.jalrovik.dao.WorkstationDao;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.entities.MultiReadScanBatchEntity;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.MultiReadScanBatchService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalItemsProcessorRunnable implements Runnable {

    /**
     * Set from other threads through the setter; processItems clears it and processUniqueItems
     * sets it again whenever it finds items.
     */
    private boolean shouldProcessItems;
    /**
     * Read only after a wake-up from wait, so setting it takes effect after the next notify on
     * localDatabaseHandler.
     */
    private boolean shouldStop;

    @Autowired
    private UhfConcentratorManager uhfConcentratorManager;

    @Autowired
    private MultiReadScanBatchService multiReadScanBatchService;

    @Autowired
    private LocalDatabaseHandler localDatabaseHandler;

    @Autowired
    private WorkstationDao workstationDao;

    @Autowired
    private UniqueItemDao uniqueItemDao;

    @Autowired
    private MultiReadScanBatchDao multiReadScanBatchDao;

    private LoggingHandler logger = new LoggingHandler(getClass());

    @Override
    public void run() {
        try {
            while (true) {
                // The monitor must be held for the wait() inside the pass, otherwise wait throws
                // IllegalMonitorStateException.
                synchronized (localDatabaseHandler) {
                    processItemsAndCleanUpMultiReadScanBatches();
                }
                if (shouldStop) break;
            }
        } catch (InterruptedException ie) {
            logger.error(ie);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void processItemsAndCleanUpMultiReadScanBatches() throws InterruptedException {
        try {
            logger.info("Should process offline scans: " + shouldProcessItems);
            if (shouldProcessItems) {
                processItems();
                cleanUpMultiReadScanBatches();
            }
            // Releases the localDatabaseHandler monitor while waiting and takes it back before
            // returning; an exception earlier in this method skips the wait, so run starts the
            // next pass at once.
            localDatabaseHandler.wait();
            logStartOfRecoveryModeAndNumberOfItemsFoundLocal();
        } catch (InterruptedException ie) {
            throw ie;
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void processItems() {
        List<WorkstationEntity> workstations;
        // Repeats until a whole pass finds no items for any workstation. Example: the first pass
        // uploads items for one workstation and sets the flag again, the second finds none and the
        // loop ends.
        while (shouldProcessItems) {
            shouldProcessItems = false;
            workstations = workstationDao.findWorkstationsForStoredReaders();
            logger.info("Number of workstations for stored readers: " + (workstations == null ? 0 : workstations.size()));
            for (WorkstationEntity w : workstations) {
                logger.info("Processing unique items for workstation: " + w.getId() + " / " + w.getWorkstationDescription());
                processUniqueItems(w);
            }
        }
    }

    private void cleanUpMultiReadScanBatches() {
        List<MultiReadScanBatchEntity> multiReadScanBatchesEligibleForDeletion = multiReadScanBatchDao.getMultiReadScanBatchesEligibleForDeletion();
        if (multiReadScanBatchesEligibleForDeletion != null && !multiReadScanBatchesEligibleForDeletion.isEmpty()) {
            logger.info("Found multiReadScanBatches eligible for deletion: " + multiReadScanBatchesEligibleForDeletion);
            logger.info("Starting to clean up multi read scan batches eligible for deletion");
            // Each deletion is tried on its own; a failure is logged and the remaining batches are
            // still handled.
            multiReadScanBatchesEligibleForDeletion.stream().forEach(this::deleteMultiReadScanBatch);
            logger.info("Multi read scan batches eligible for deletion clean up finished!");
        } else {
            logger.info("No multi read scan batches eligible for deletion found in the local database!");
        }
    }

    private void deleteMultiReadScanBatch(MultiReadScanBatchEntity multiReadScanBatchEntity) {
        try {
            multiReadScanBatchService.deleteMultiReadScanBatch(new MultiReadScanBatchDTO(multiReadScanBatchEntity.getMultiReadScanBatchId()));
        } catch (Exception ex) {
            logger.error("An error has occurred while attempting to delete " + multiReadScanBatchEntity + " -> " + ex);
        }
    }

    private void logStartOfRecoveryModeAndNumberOfItemsFoundLocal() {
        // getting number of items to upload
        int noOfItemsInLocalDB = uniqueItemDao.countStoredUniqueItemsInLocalDatabase();
        if (noOfItemsInLocalDB > 0) {
            logger.info("Recovery mode (uploading offline scans). Number of items found in the local database : " + noOfItemsInLocalDB);
        }
    }

    private void processUniqueItems(WorkstationEntity w) {
        // Getting the stored unique items for each workstation in the local database
        List<UniqueItemEntity> localStoredUniqueItems = uniqueItemDao.getUniqueItemsToBeProcessed(w.getId());
        logger.info("Number of offline scanned items to be processed: " + (localStoredUniqueItems == null ? 0 : localStoredUniqueItems.size()));
        if (localStoredUniqueItems == null || localStoredUniqueItems.isEmpty()) return;

        // Creating a new multi read scan batch
        shouldProcessItems = true;
        // The flag is already true if this call or the registration below throws, so the next
        // pass, which then starts without waiting, tries these items again.
        long batchId = multiReadScanBatchService.createMultiReadScanBatch(uhfConcentratorManager.createMultiReadScanBatch(w)).getId();

        // Getting the stored items as a set of UniqueItemDTO
        Set<UniqueItemDTO> barcodesToBeSent = localStoredUniqueItems.stream()
                .map(ui -> new UniqueItemDTO(ui.getIdCode(), ui.getScanTimeStamp(), ui.isContainerTag()))
                .collect(Collectors.toCollection(HashSet::new));

        // Sending the stored items to the rest server
        logger.info("Registering offline scanned items: " + barcodesToBeSent + " in batch " + batchId);
        // A null reply counts as failure; throwing keeps the local items and skips the deletion
        // below. Offline uploads always use subbatch 1.
        if (multiReadScanBatchService.registerScannedItems(new ScannedItemsDTO(batchId, 1, barcodesToBeSent)) == null) {
            throw new IllegalStateException("Offline scanned items were not registered in batch " + batchId + ", they stay in the local database");
        }

        // Deleting the stored item collection
        logger.info("Deleting offline scanned items from local database: " + barcodesToBeSent);
        uniqueItemDao.deleteItemCollection(localStoredUniqueItems);
    }

    public void setShouldProcessItems(boolean shouldProcessItems) {
        this.shouldProcessItems = shouldProcessItems;
    }

    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }

}
