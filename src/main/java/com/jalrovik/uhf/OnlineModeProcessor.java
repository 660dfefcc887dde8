/*
 * Handles scans and batches while the server is reachable by passing each request straight to the
 * REST services. Scans go through the manager's tag filter prefix handling before being
 * registered. Batch creation and deletion report failure by returning null or false, and the
 * shutdown status update only logs its failures.
 */
package com.jalrovik.uhf;

import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.dto.UhfReaderStatusDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.MultiReadScanBatchService;
import com.jalrovik.restclient.service.UhfConcentratorConfigurationService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnlineModeProcessor implements IUhConcentratorProcessor {

    @Autowired
    private UhfConcentratorManager uhfConcentratorManager;

    @Autowired
    private MultiReadScanBatchService multiReadScanBatchService;

    @Autowired
    private UhfConcentratorConfigurationService uhfConcentratorConfigurationService;

    private LoggingHandler logger = new LoggingHandler(this.getClass());

    @Override
    public void sendBarcodesToProcess(long batchID, long workstationID, int subatch, Set<UniqueItemDTO> barcodes) {
        // A null set is logged as 0 items.
        logger.debug("ONLINE sendingBarcodesToProcess - registering " + (barcodes != null ? barcodes.size() : 0) + " items in batch " + batchID);
        if (barcodes == null) {
            return;
        }
        // The set is checked for emptiness only after handleUHFTagFilterPrefix has run. If that
        // call leaves it empty, nothing is sent.
        uhfConcentratorManager.handleUHFTagFilterPrefix(barcodes);
        if (!barcodes.isEmpty()) {
            // The batch id, the sub-batch number and the items go to the server in one
            // ScannedItemsDTO.
            multiReadScanBatchService.registerScannedItems(new ScannedItemsDTO(batchID, subatch, barcodes));
        }
    }

    @Override
    public MultiReadScanBatchDTO createMultiReadScanBatch(MultiReadScanBatchDTO batch) {
        try {
            // The same object is returned with the id the server assigned. On any failure the
            // error is logged and null is returned, so callers must check for null.
            batch.setId(multiReadScanBatchService.createMultiReadScanBatch(batch).getId());
            return batch;
        } catch (Exception e) {
            logger.error("MultiReadScanBatch could not be created: " + e);
            return null;
        }
    }

    @Override
    public boolean deleteMultiReadScanBatch(long batchID) {
        logger.debug("ONLINE deleteMultiReadScanBatch - " + batchID);
        // For ids of 0 or less it returns false with no request. Otherwise the result is true only
        // when the service returns something other than null.
        return batchID > 0 && multiReadScanBatchService.deleteMultiReadScanBatch(new MultiReadScanBatchDTO(batchID)) != null;
    }

    @Override
    public void updateReadersStatusForShutdown() {
        // Collects the reader configuration id of every multi reader the manager holds.
        List<Long> readerConfigurations = uhfConcentratorManager.getMultiReaders().stream()
                .map(mr -> mr.getWorkstationUhfReaderConfigurationDTO().getReaderConfigurationEntity().getUhfReaderConfigurationId())
                .collect(Collectors.toList());
        try {
            // One call marks all of them as not in use. A failure is only logged, so shutdown goes
            // on.
            uhfConcentratorConfigurationService.updateStatusForUnattendedUhfReaderConfiguration(readerConfigurations,
                    UhfReaderStatusDTO.STATUS_NOT_IN_USE);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
