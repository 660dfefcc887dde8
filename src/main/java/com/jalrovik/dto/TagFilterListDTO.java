/*
 * Response wrapper that carries a list of tag filter entities alongside the fields of
 * RestBasicResponseDTO.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

public class TagFilterListDTO extends RestBasicResponseDTO {


    private List<TagFilterEntity> tagFilterList;

    public TagFilterListDTO() {
    }

    /**
     * Stores the given list reference as is; the no-arg constructor leaves it null.
     */
    public TagFilterListDTO(List<TagFilterEntity> tagFilterList) {
        this.tagFilterList = tagFilterList;
    }

    public List<TagFilterEntity> getTagFilterList() {
        return tagFilterList;
    }

    public void setTagFilterList(List<TagFilterEntity> tagFilterList) {
        this.tagFilterList = tagFilterList;
    }

    @Override
    public String toString() {
        return "TagFilterListDTO [tagFilterList=" + tagFilterList + "]";
    }
}
