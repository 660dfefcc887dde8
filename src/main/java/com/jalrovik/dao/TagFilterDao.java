/*
 * Swaps the stored tag filters for a new list within one transaction.
 */
package com.jalrovik.dao;

import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class TagFilterDao extends AbstractDao<TagFilterEntity> {

	public TagFilterDao() {
		super(TagFilterEntity.class);
	}

	public void updateTagFilters(List<TagFilterEntity> tagFilters) {
		replaceAll(tagFilters);
	}
}
