package com.jalrovik.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * This class is used as a common parent class for all REST controller request
 * DTOs so that we can use Jackson's serialize annotation.
 */
@JsonSerialize
public class UhfBasicRequestDTO implements Serializable {
}
