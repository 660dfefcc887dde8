package com.jalrovik.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * This class is used as a common parent class for all REST controller response
 * DTOs, as {@link UhfBasicRequestDTO} is for the requests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestBasicResponseDTO implements Serializable {
}
