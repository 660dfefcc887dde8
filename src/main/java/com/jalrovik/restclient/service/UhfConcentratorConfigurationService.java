/*
 * Fetches this concentrator's configuration from a remote REST API and writes it both into the
 * local database and into the shared UhfConsoleHeaderInfo bean. It also offers further POST calls
 * for license information, reader status updates and the tag filter list.
 * initializeConcentratorConfiguration retrieves the configuration once, then hands the same
 * response to the database store and then to the in-memory store. The license request reads its
 * plant code from the header bean, so it depends on the in-memory store having run first.
 * retrieveUhfConcentratorConfiguration wraps failures in a RuntimeException, while the other
 * remote methods let exceptions propagate through their throws clauses.
 */
package com.jalrovik.restclient.service;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dao.AntennaDao;
import com.jalrovik.dao.ConfigurationDao;
import com.jalrovik.dao.RegionDao;
import com.jalrovik.dao.TagFilterDao;
import com.jalrovik.dao.UhfReaderConfigurationDao;
import com.jalrovik.dto.ConcentratorRequestDTO;
import com.jalrovik.dto.LicenseCheckerUHFConcentratorDTO;
import com.jalrovik.dto.RestBasicResponseDTO;
import com.jalrovik.dto.TagFilterListDTO;
import com.jalrovik.dto.UhfBasicRequestDTO;
import com.jalrovik.dto.UhfConcentratorConfigurationResponseDTO;
import com.jalrovik.dto.UhfReaderConfigurationStatusDTO;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.TagFilterEntity;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.http.UhfStatusInfo;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestApiOperation;
import com.jalrovik.restclient.RestWebClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class UhfConcentratorConfigurationService {

   @Autowired
   private ApplicationProperties property;
   @Autowired
   private RestWebClient restWebClient;
   @Autowired
   private RegionDao regionDao;
   @Autowired
   private TagFilterDao tagFilterDao;
   @Autowired
   private UhfReaderConfigurationDao uhfReaderConfigurationDao;
   @Autowired
   private AntennaDao antennaDao;
   @Autowired
   private ConfigurationDao configurationDao;
   @Autowired
   private UhfConsoleHeaderInfo uhfConsoleHeaderInfo;

   private LoggingHandler logger = new LoggingHandler(getClass());

   /**
    * A failed retrieval throws before either store runs, leaving both the database and memory as
    * they were. If a DAO update throws, the in-memory header is not refreshed.
    */
   public void initializeConcentratorConfiguration() {

      UhfConcentratorConfigurationResponseDTO response = retrieveUhfConcentratorConfiguration();
      storeConfigurationsInLocalDatabase(response);
      storeConfigurationsInMemory(response);
   }

   public UhfConcentratorConfigurationResponseDTO retrieveUhfConcentratorConfiguration() {

      String hostName = null;
      try {
         // If the local host name cannot be resolved, hostName stays null and the request is still
         // sent with a null host name.
         hostName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException ex) {
         logger.debug("Could not determine host name: " + ex.getMessage());
      }

      // The concentrator identifies itself by its configured code, its host name and the port this
      // server listens on.
      ConcentratorRequestDTO request = new ConcentratorRequestDTO(property.concentratorCode, hostName, property.serverPort);

      String requestedUri = RestApiOperation.GETUHFCONCENTRATORCONFIGURATION.getUrl();

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      UhfConcentratorConfigurationResponseDTO response = null;

      try {
         response = restWebClient.invoke(requestedUri,
               HttpMethod.POST,
               request,
               UhfConcentratorConfigurationResponseDTO.class).getBody();
      } catch (Exception ex) {
         logger.error("An exception has occurred while invoking endpoint {}: {}", requestedUri, String.valueOf(ex));
         // Rethrowing as unchecked stops initializeConcentratorConfiguration before anything is
         // stored.
         throw new RuntimeException(ex);
      }

      logger.debug("REST call completed URI " + requestedUri + " with " + response);

      return response;
   }

   public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseInfo() throws Exception {

      // The plant code is the one that storeConfigurationsInMemory copied from the fetched
      // configuration. The host name is null and the port is -1 in this request.
      ConcentratorRequestDTO request = new ConcentratorRequestDTO(uhfConsoleHeaderInfo.getPlantCode(), null, -1);

      String requestedUri = RestApiOperation.GETCONCENTRATORLICENSEEXCEEDINGINFO.getUrl();

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      // There is no try/catch here, so any failure from invoke reaches the caller through throws
      // Exception.
      LicenseCheckerUHFConcentratorDTO response = restWebClient.invoke(requestedUri,
            HttpMethod.POST,
            request,
            LicenseCheckerUHFConcentratorDTO.class).getBody();

      logger.debug("REST call completed URI " + requestedUri + " with " + response);

      return response;
   }

   /**
    * Overwrites the shared header fields. The concentrator code comes from local properties, while
    * description, plant code and plant name come from the response's general configuration entity.
    */
   private void storeConfigurationsInMemory(UhfConcentratorConfigurationResponseDTO response) {

      uhfConsoleHeaderInfo.setConcentratorCode(property.concentratorCode);
      uhfConsoleHeaderInfo.setConcentratorDescription(response.getUhfConfigurationEntity().getConcentratorDescription());
      uhfConsoleHeaderInfo.setPlantCode(response.getUhfConfigurationEntity().getPlantCode());
      uhfConsoleHeaderInfo.setPlantName(response.getUhfConfigurationEntity().getPlantName());

      // A new list replaces the previous one wholesale, with one entry per workstation reader
      // configuration in response order. Every entry starts as NOT_CONNECTED whatever the reader's
      // real state is.
      List<UhfStatusInfo> uhfStatusInfoList = new ArrayList<>();

      for (WorkstationUhfReaderConfigurationDTO workstationReaderConfigurationDTO : response.getWorkstationUhfReaderConfigurations()) {

         UhfStatusInfo uhfStatusInfo = new UhfStatusInfo();
         uhfStatusInfo.setIp(workstationReaderConfigurationDTO.getReaderConfigurationEntity().getIpAddress());
         uhfStatusInfo.setPort(workstationReaderConfigurationDTO.getReaderConfigurationEntity().getPortNumber());
         uhfStatusInfo.setWorkstationDescription(workstationReaderConfigurationDTO.getWorkstationEntity().getWorkstationDescription());
         uhfStatusInfo.setReaderStatus(UhfStatusInfo.Status.NOT_CONNECTED);
         uhfStatusInfoList.add(uhfStatusInfo);
      }

      uhfConsoleHeaderInfo.setUhfStatusInfoList(uhfStatusInfoList);
   }

   /**
    * Five DAO updates run in a fixed order (regions, tag filters, reader configurations, antennas,
    * general configuration), each fed its part of the response. An exception in one skips the ones
    * after it.
    */
   private void storeConfigurationsInLocalDatabase(UhfConcentratorConfigurationResponseDTO configuration) {

      regionDao.updateRegions(configuration.getUhfRegions());

      tagFilterDao.updateTagFilters(configuration.getUhfTagFilters());

      // The reader configuration entities are pulled out of the workstation DTO list by a static
      // helper on WorkstationUhfReaderConfigurationDTO.
      uhfReaderConfigurationDao.updateUhfReaderConfiguration(WorkstationUhfReaderConfigurationDTO
            .extractReaderConfigurationEntityListFromWorkstationUhfReaderConfigurationDTOList(configuration
                  .getWorkstationUhfReaderConfigurations()));

      antennaDao.updateUhfAntennaConfiguration(configuration.getUhfAntennas());

      configurationDao.updateGeneralConfiguration(configuration.getUhfConfigurationEntity());
   }

   /**
    * Every id in the list is sent with the same single status value. The response is only logged,
    * never returned or checked.
    */
   public void updateStatusForUnattendedUhfReaderConfiguration(List<Long> uhfReaderConfigurationList, int status) throws Exception {

      UhfReaderConfigurationStatusDTO request = new UhfReaderConfigurationStatusDTO(uhfReaderConfigurationList, status);

      String requestedUri = RestApiOperation.UPDATESTATUSFORUNATTENDEDUHFREADERCONFIGURATION.getUrl();

      logger.debug("REST call started URI " + requestedUri + " with " + request);

      RestBasicResponseDTO response = restWebClient.invoke(requestedUri,
            HttpMethod.POST,
            request,
            RestBasicResponseDTO.class).getBody();

      logger.debug("REST call completed URI " + requestedUri + " with " + response);
   }
   
   public List<TagFilterEntity> getUhfTagFilterList() throws Exception {
      String requestedUri = RestApiOperation.GETUHFTAGFILTERLIST.getUrl();
      
      // A freshly constructed UhfBasicRequestDTO is the entire payload; the filter list is
      // unwrapped from the TagFilterListDTO body.
      UhfBasicRequestDTO request = new UhfBasicRequestDTO();
      logger.debug("REST call started " + requestedUri + " with " + request);
      List<TagFilterEntity> response = restWebClient.invoke(requestedUri, 
            HttpMethod.POST,
            request,
            TagFilterListDTO.class).getBody().getTagFilterList();
      
      logger.debug("REST call completed " + requestedUri + " with " + response);
      return response;
   }
}
