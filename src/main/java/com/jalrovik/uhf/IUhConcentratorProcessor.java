/*
 * Contract for handling scanned items and multi-read scan batches; OfflineModeProcessor implements
 * it by storing items locally instead of sending them.
 */
package com.jalrovik.uhf;

import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UniqueItemDTO;

import java.util.Set;

public interface IUhConcentratorProcessor {

    void sendBarcodesToProcess(long batchID, long workstationID, int subatch, Set<UniqueItemDTO> barcodes);

    MultiReadScanBatchDTO createMultiReadScanBatch(MultiReadScanBatchDTO batch);

    boolean deleteMultiReadScanBatch(long batchID);

    void updateReadersStatusForShutdown();

}
