/*
 * Flags multi read scan batches in the local database for deletion and lists the flagged ones.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.MultiReadScanBatchEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MultiReadScanBatchDao extends AbstractDao<MultiReadScanBatchEntity> {

	public MultiReadScanBatchDao() {
		super(MultiReadScanBatchEntity.class);
	}

	public void markMultiReadScanBatchEligibleForDeletion(long multiReadScanBatchId) {
		inTransaction(em -> {
			// The entity is managed here, so the flag set below is written on commit without a
			// merge. An unknown id changes nothing.
			MultiReadScanBatchEntity entity = em.find(MultiReadScanBatchEntity.class, multiReadScanBatchId);
			if (entity != null) {
				entity.setEligibleForDeletion(true);
			}
		});
	}

	public List<MultiReadScanBatchEntity> getMultiReadScanBatchesEligibleForDeletion() {
		// Returns an empty list both when no batch is flagged and when the query fails.
		return read(em -> em.createQuery(
				"SELECT b FROM MultiReadScanBatchEntity b WHERE b.eligibleForDeletion = true",
				MultiReadScanBatchEntity.class).getResultList(), new ArrayList<>());
	}
}
