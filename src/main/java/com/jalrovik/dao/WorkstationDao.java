/*
 * Reads and writes workstation rows in the local object database. Each public method takes a fresh
 * EntityManager from LocalDatabaseHandler and closes it in its finally block. Lookups called from
 * addReader and the offline-scan count open and close their own managers, so the entity they
 * return belongs to an already closed manager. Errors are logged and replaced by a fallback result
 * instead of being rethrown.
 */
package com.jalrovik.dao;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.WorkstationEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class WorkstationDao extends AbstractDao<WorkstationEntity> {

	/**
	 * Each getEntityManager call yields a new EntityManager from this handler, so the caller owns
	 * it and must close it.
	 */
	@Autowired
	private LocalDatabaseHandler localDatabaseHandler;

	@Autowired
	private UniqueItemDao uniqueItemDao;

	public WorkstationDao() {
		super(WorkstationEntity.class);
	}

	public EntityManager getEntityManager() {
		return localDatabaseHandler.getEntityManager();
	}

	/**
	 * Returns the first workstation with this id, or null when none match. When the query throws,
	 * it returns a new empty WorkstationEntity, so a non-null result alone does not prove that a
	 * row exists.
	 */
	public WorkstationEntity findReaderForWorkstation(long workstationID) {
		EntityManager em = null;

		try {
			em = getEntityManager();

			String sql = "SELECT w FROM WorkstationEntity w WHERE w.workstationID = :workstationID";
			TypedQuery<WorkstationEntity> query = em.createQuery(sql, WorkstationEntity.class);
			query.setParameter("workstationID", workstationID);
			List<WorkstationEntity> readers = query.getResultList();

			return readers.isEmpty() ? null : readers.get(0);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}

		return new WorkstationEntity();
	}

	/**
	 * When the query fails the error is logged and an empty list is returned, so an empty result
	 * can mean either no rows or an error.
	 */
	public List<WorkstationEntity> findAll() {
		EntityManager em = null;

		try {
			em = getEntityManager();

			String sql = "SELECT w FROM WorkstationEntity w";

			return em.createQuery(sql, WorkstationEntity.class).getResultList();
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Has the same three outcomes as findReaderForWorkstation but matches on
	 * uhfReaderConfigurationID; if several workstations share that id, only the first one returned
	 * is used.
	 */
	public WorkstationEntity getEntityForConfigurationId(long configurationID) {
		EntityManager em = null;

		try {
			em = getEntityManager();

			String sql = "SELECT w FROM WorkstationEntity w WHERE w.uhfReaderConfigurationID = :configurationID";
			TypedQuery<WorkstationEntity> query = em.createQuery(sql, WorkstationEntity.class);
			query.setParameter("configurationID", configurationID);
			List<WorkstationEntity> readers = query.getResultList();

			return readers.isEmpty() ? null : readers.get(0);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}

		return new WorkstationEntity();
	}

	/**
	 * Passes a fresh manager to the findAll(EntityManager) inherited from AbstractDao and closes
	 * it afterwards; on failure the result is an empty list.
	 */
	public List<WorkstationEntity> findWorkstationsForStoredReaders() {
		EntityManager em = null;

		try {
			em = getEntityManager();

			return findAll(em);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}

		return new ArrayList<>();
	}

	public void addReader(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
		EntityManager em = null;

		try {
			em = getEntityManager();

			// see if there is an existing entry for this workstation
			WorkstationEntity workstationEntity = findReaderForWorkstation(
					workstationUhfReaderConfigurationDTO.getWorkstationEntity().getWorkstationID());

			// The lookup above ran on its own manager, so this transaction covers only the edit.
			// For example, for workstation 7 with no row the lookup gives null, a new entity
			// receives the four DTO fields, and edit is called on it before commit.
			em.getTransaction().begin();

			// in case this is a new entry to store
			if (workstationEntity == null) {
				workstationEntity = new WorkstationEntity();
			}

			// set up the settings and then edit the reader
			workstationEntity.setWorkstationID(
					workstationUhfReaderConfigurationDTO.getWorkstationEntity().getWorkstationID());
			workstationEntity.setWorkstationDescription(
					workstationUhfReaderConfigurationDTO.getWorkstationEntity().getWorkstationDescription());
			workstationEntity
					.setBusinessUnitID(workstationUhfReaderConfigurationDTO.getWorkstationEntity().getBusinessUnitID());
			workstationEntity.setUhfReaderConfigurationID(
					workstationUhfReaderConfigurationDTO.getWorkstationEntity().getUhfReaderConfigurationID());

			edit(em, workstationEntity);

			em.getTransaction().commit();
		} catch (Exception e) {
			// Rolls back only when a transaction is active, because an exception before begin
			// leaves none open, for example a null workstation entity in the DTO.
			if (em != null && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}

	/**
	 * Returns 0 when no workstation has this id or when counting fails; otherwise returns the
	 * UniqueItemDao count computed with this method's own manager.
	 */
	public int getNumberOfOfflineScansForReader(long workstationID) {
		int noOfOfflineScans = 0;
		EntityManager em = null;

		try {
			em = getEntityManager();

			// find first the workstation entry
			WorkstationEntity reader = findReaderForWorkstation(workstationID);
			if (reader != null) {
				noOfOfflineScans = uniqueItemDao.countUniqueItemPerReader(em, reader);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (em != null) {
				em.close();
			}
		}

		return noOfOfflineScans;
	}
}
