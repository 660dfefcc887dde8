/*
 * Keeps scans in the local database for later processing. A set of scan DTOs is stored against its
 * workstation in one transaction, then counted, listed by reader and deleted in batches.
 */
package com.jalrovik.dao;

import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.entities.WorkstationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The scans stored while the application server is offline.
 */
@Repository
public class UniqueItemDao extends AbstractDao<UniqueItemEntity> {

	public UniqueItemDao() {
		super(UniqueItemEntity.class);
	}

	public void addUniqueItemSet(Set<UniqueItemDTO> uniqueItems, long workstationID) {
		inTransaction(em -> {
			// Finds the workstation by its workstationID column, not by its entity id.
			List<WorkstationEntity> readers = em
					.createQuery("SELECT w FROM WorkstationEntity w WHERE w.workstationID = :workstationID",
							WorkstationEntity.class)
					.setParameter("workstationID", workstationID).getResultList();
			if (readers.isEmpty()) {
				logger.error("No workstation " + workstationID + " in the local database, " + uniqueItems.size()
						+ " offline scans were not stored");
				// The return ends the work normally, so the empty transaction commits and the
				// caller gets no error.
				return;
			}
			for (UniqueItemDTO uniqueItem : uniqueItems) {
				// When several workstations match, the first is used. A failure on any item rolls
				// back the whole set.
				UniqueItemEntity entity = new UniqueItemEntity(uniqueItem.getIdCode(), readers.get(0),
						uniqueItem.isContainerTag());
				entity.setScanTimeStamp(uniqueItem.getTimestamp());
				em.persist(entity);
			}
		});
	}

	public int countUniqueItemPerReader(EntityManager em, WorkstationEntity reader) {
		// Uses the caller's manager. COUNT yields a Long, and intValue wraps past
		// Integer.MAX_VALUE.
		return em.createQuery("SELECT COUNT(u) FROM UniqueItemEntity u WHERE u.reader.id = :id", Long.class)
				.setParameter("id", reader.getId()).getSingleResult().intValue();
	}

	public int countStoredUniqueItemsInLocalDatabase() {
		return read(em -> em.createQuery("SELECT COUNT(u) FROM UniqueItemEntity u", Long.class).getSingleResult()
				.intValue(), 0);
	}

	public List<UniqueItemEntity> getUniqueItemsToBeProcessed(long readerId) {
		// The parameter is compared with the reader's entity id, not its workstationID. The result
		// is empty on failure.
		return read(em -> em.createQuery("SELECT u FROM UniqueItemEntity u WHERE u.reader.id = :id",
				UniqueItemEntity.class).setParameter("id", readerId).getResultList(), new ArrayList<>());
	}

	public void deleteItemCollection(List<UniqueItemEntity> uniqueItems) {
		// Only the ids are collected, before the transaction, so the entities passed in may be
		// detached.
		List<Long> ids = uniqueItems.stream().map(UniqueItemEntity::getId).collect(Collectors.toList());
		// The bulk delete removes the rows directly, without loading the entities.
		inTransaction(em -> em.createQuery("DELETE FROM UniqueItemEntity u WHERE u.id IN :ids")
				.setParameter("ids", ids).executeUpdate());
	}
}
