/*
 * Offline implementation of IUhConcentratorProcessor that keeps scanned items in the local
 * database instead of sending them. sendBarcodesToProcess passes the tags to
 * uhfConcentratorManager.handleUHFTagFilterPrefix and then stores them under the workstation,
 * ignoring the batch and subbatch numbers. Batch creation returns null, deletion only marks a
 * local record, and updateReadersStatusForShutdown does nothing.
 */
package com.jalrovik.uhf;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dao.UniqueItemDao;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.log.LoggingHandler;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OfflineModeProcessor implements IUhConcentratorProcessor {

    @Autowired
    private UhfConcentratorManager uhfConcentratorManager;

    @Autowired
    private UniqueItemDao uniqueItemDao;

    @Autowired
    private MultiReadScanBatchDao multiReadScanBatchDao;

    private LoggingHandler logger = new LoggingHandler(this.getClass());

    @Override
    public void sendBarcodesToProcess(long batchID, long workstationID, int subatch, Set<UniqueItemDTO> barcodes) {
        logger.debug("OFFLINE sendingBarcodesToProcess - adding to the local database " + (barcodes != null ? barcodes.size() : 0) + " items.");
        // A null set stores nothing and is logged as zero items.
        if (barcodes != null) {
            uhfConcentratorManager.handleUHFTagFilterPrefix(barcodes);
            uniqueItemDao.addUniqueItemSet(barcodes, workstationID);
        }
        logger.debug("OFFLINE sentBarcodesToProcess - added to the local database " + (barcodes != null ? barcodes.size() : 0) + " items.");
    }

    @Override
    public MultiReadScanBatchDTO createMultiReadScanBatch(MultiReadScanBatchDTO batch) {
        // Always null in offline mode, so callers get no batch.
        return null;
    }

    @Override
    public boolean deleteMultiReadScanBatch(long batchID) {
        logger.debug("OFFLINE deleteMultiReadScanBatch - " + batchID);
        // Ids of zero or below are ignored; the method returns false whether or not a record was
        // marked.
        if (batchID > 0) {
            logger.debug("Marking multiReadScanBatch record with id " + batchID + " as eligible for deletion in the local database");
            multiReadScanBatchDao.markMultiReadScanBatchEligibleForDeletion(batchID);
            logger.debug("MultiReadScanBatch record with id " + batchID + " was successfully marked as eligible for deletion in the local database");
        }
        return false;
    }

    @Override
    public void updateReadersStatusForShutdown() {

    }
}
