/*
 * Shared base of the local database DAOs, built on JPA over the entity managers that
 * LocalDatabaseHandler supplies. Subclasses pass their entity class, which is used to find
 * entities and to name them in JPQL. Writes go through inTransaction and reads through read; each
 * opens its own entity manager and closes it. Both log failures instead of throwing them. Methods
 * that take an EntityManager leave its transaction and closing to the caller.
 */
package com.jalrovik.dao;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.log.LoggingHandler;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common operations of the local database's DAOs.
 */
public abstract class AbstractDao<T> {

	protected LoggingHandler logger = new LoggingHandler(getClass());

	/**
	 * This is field injection, so it is only set after construction and cannot be used from a
	 * subclass constructor.
	 */
	@Autowired
	private LocalDatabaseHandler databaseHandler;

	private final Class<T> entityClass;

	protected AbstractDao(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Callers that use this directly, as for edit or findAll, must close the manager themselves.
	 */
	public EntityManager getEntityManager() {
		return databaseHandler.getEntityManager();
	}

	public void create(T entity) {
		inTransaction(em -> em.persist(entity));
	}

	/**
	 * Runs in the caller's manager with no transaction of its own, so the change is written only
	 * if the caller commits.
	 */
	public T edit(EntityManager em, T entity) {
		return em.merge(entity);
	}

	public void remove(T entity) {
		inTransaction(em -> {
			// The entity is looked up again by its identifier, so a detached instance can be
			// passed. An entity that is not stored is ignored.
			T stored = em.find(entityClass,
					em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity));
			if (stored != null) {
				em.remove(stored);
			}
		});
	}

	public List<T> findAll(EntityManager em) {
		// The entity name in the query is the simple class name, which holds only while the entity
		// keeps JPA's default name.
		return em.createQuery("SELECT e FROM " + entityClass.getSimpleName() + " e", entityClass).getResultList();
	}

	/**
	 * Replaces all the stored entities with the given ones.
	 */
	protected void replaceAll(List<T> entities) {
		inTransaction(em -> {
			// The bulk delete and the merges share one transaction. A failure part way rolls back
			// to the old rows.
			em.createQuery("DELETE FROM " + entityClass.getSimpleName()).executeUpdate();
			// A null list only empties the table, whereas an empty list does the same.
			if (entities != null) {
				entities.forEach(em::merge);
			}
		});
	}

	/**
	 * The unit of work that inTransaction wraps between begin and commit.
	 */
	protected interface Work {
		void execute(EntityManager em);
	}

	/**
	 * Runs a query in its own entity manager; on failure logs and returns the given default.
	 */
	protected <R> R read(Function<EntityManager, R> query, R defaultValue) {
		EntityManager em = getEntityManager();
		try {
			return query.apply(em);
		} catch (Exception e) {
			// Any failure, including a query error, yields the default, so the caller cannot tell
			// it apart from a real empty result.
			logger.error(e);
			return defaultValue;
		} finally {
			em.close();
		}
	}

	protected void inTransaction(Work work) {
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			work.execute(em);
			em.getTransaction().commit();
		} catch (Exception e) {
			// Rollback is only attempted while the transaction is still active, which may no
			// longer be the case if the failure came from commit itself.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			// The exception is not rethrown. Callers of create, remove, replaceAll and the other
			// writes get no sign that the write failed.
			logger.error(e);
		} finally {
			em.close();
		}
	}
}
