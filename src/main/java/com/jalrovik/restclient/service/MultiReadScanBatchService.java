/*
 * Wraps three POST calls to a remote REST API for multi-read scan batches and keeps a local
 * database record of each batch in step with the remote side. Creation calls the remote API first
 * and then stores a local record under the id the API returns. Deletion runs the other way round:
 * it flags the local record before calling the remote API and removes the record only after that
 * call succeeds. Registering scanned items touches no local state. On failure, creation rethrows,
 * while deletion and registration log the error and return null.
 */
package com.jalrovik.restclient.service;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.MultiReadScanBatchResponseDTO;
import com.jalrovik.dto.RestBasicResponseDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.entities.MultiReadScanBatchEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestApiOperation;
import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
public class MultiReadScanBatchService {

   @Autowired
   private RestWebClient restWebClient;
   @Autowired
   private MultiReadScanBatchDao multiReadScanBatchDao;

   private LoggingHandler logger = new LoggingHandler(getClass());

   /**
    * The remote call has to succeed before anything is written locally, because a failure is
    * rethrown as an unchecked RuntimeException and the local insert is never reached.
    */
   public MultiReadScanBatchResponseDTO createMultiReadScanBatch(MultiReadScanBatchDTO request) {

      String requestedUri = RestApiOperation.CREATEMULTIREADSCANBATCH.getUrl();

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      MultiReadScanBatchResponseDTO response = null;

      try {
         response = restWebClient.invoke(requestedUri, HttpMethod.POST, request, MultiReadScanBatchResponseDTO.class).getBody();
      } catch (Exception ex) {
         logger.error("An exception has occurred while invoking endpoint {}: {}", requestedUri, String.valueOf(ex));
         throw new RuntimeException(ex);
      }

      logger.debug("REST call completed URI " + requestedUri + " with " + response);

      MultiReadScanBatchEntity multiReadScanBatchEntity = new MultiReadScanBatchEntity();
      // The local key is the id from the remote response, not anything taken from the request.
      multiReadScanBatchEntity.setMultiReadScanBatchId(response.getId());
      // A new record starts as not eligible for deletion; deleteMultiReadScanBatch sets this flag
      // before it calls the remote delete.
      multiReadScanBatchEntity.setEligibleForDeletion(false);
      // The creation time is stored as epoch milliseconds from the system clock.
      multiReadScanBatchEntity.setCreationTimestamp(System.currentTimeMillis());

      logger.debug("Creating multiReadScanBatch record " + multiReadScanBatchEntity + " in the local database");
      multiReadScanBatchDao.create(multiReadScanBatchEntity);
      logger.debug("MultiReadScanBatch record " + multiReadScanBatchEntity + " was successfully created in the local database");

      return response;
   }

   /**
    * The local flag is set before the remote call, so a failed call leaves the flagged record in
    * place and the method returns null instead of throwing. Only a call that succeeds leads to the
    * local row being removed.
    */
   public RestBasicResponseDTO deleteMultiReadScanBatch(MultiReadScanBatchDTO request) {

      String requestedUri = RestApiOperation.DELETEMULTIREADSCANBATCH.getUrl();

      logger.debug("Marking multiReadScanBatch record with id " + request.getId() + " as eligible for deletion in the local database");
      multiReadScanBatchDao.markMultiReadScanBatchEligibleForDeletion(request.getId());
      logger.debug("MultiReadScanBatch record with id " + request.getId()
            + " was successfully marked as eligible for deletion in the local database");

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      RestBasicResponseDTO response = null;

      try {
         response = restWebClient.invoke(requestedUri, HttpMethod.POST, request, RestBasicResponseDTO.class).getBody();
      } catch (Exception ex) {
         logger.error("An exception has occurred while invoking endpoint {}: {}", requestedUri, String.valueOf(ex));
         // the record stays marked as eligible for deletion, so the deletion is tried again
         return null;
      }

      logger.debug("REST call completed URI " + requestedUri + " with " + response);

      logger.debug("Deleting multiReadScanBatch record with id " + request.getId() + " from the local database");
      // Only the batch id is set on the entity passed to remove.
      MultiReadScanBatchEntity multiReadScanBatchEntity = new MultiReadScanBatchEntity();
      multiReadScanBatchEntity.setMultiReadScanBatchId(request.getId());
      multiReadScanBatchDao.remove(multiReadScanBatchEntity);
      logger.debug("MultiReadScanBatch record with id " + request.getId() + " was successfully removed from the local database");

      return response;
   }

   /**
    * A failed call is logged and swallowed, so the method returns null and the caller must handle
    * that.
    */
   public RestBasicResponseDTO registerScannedItems(ScannedItemsDTO request) {

      String requestedUri = RestApiOperation.REGISTERSCANNEDITEMS.getUrl();

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      RestBasicResponseDTO response = null;

      try {
         response = restWebClient.invoke(requestedUri, HttpMethod.POST, request, RestBasicResponseDTO.class).getBody();
      } catch (Exception ex) {
         logger.error("An exception has occurred while invoking endpoint {}: {}", requestedUri, String.valueOf(ex));
      }

      // This line is also logged after a failure, with a null response.
      logger.debug("REST call completed URI " + requestedUri + " with " + response);
      return response;
   }
}
