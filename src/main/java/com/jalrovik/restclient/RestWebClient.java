/*
 * Sends JSON requests to the application server through the shared RestTemplate and keeps the
 * login session in one shared httpHeaders field. testConnectionAndDetails posts credentials to the
 * authenticate endpoint, passes the reply headers to CookieManager, and rebuilds httpHeaders with
 * a session header made from the returned user and language IDs. The public invoke puts the base
 * URL in front of a path. When the failure message contains "401", it logs in again once with the
 * credentials from AuthenticationService and repeats the request once. configureHttpHeaders or a
 * login must run before any invoke, because invoke reads httpHeaders. refreshToken and logout log
 * their failures instead of throwing them.
 */
package com.jalrovik.restclient;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.authentication.entities.AuthenticationRequest;
import com.jalrovik.authentication.entities.LanguageResource;
import com.jalrovik.authentication.entities.LoginResponseDTO;
import com.jalrovik.authentication.entities.SystemUserResource;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.log.LoggingHandler;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
public class RestWebClient {
    @Autowired private AuthenticationService authenticationService;
    @Autowired private ApplicationProperties applicationProperties;
    @Autowired private CookieManager cookieManager;
    @Autowired private RestTemplate restTemplate;
    /**
     * Shared by every request and replaced as a whole by configureHttpHeaders. It is null until
     * then, and invoke dereferences it.
     */
    private HttpHeaders httpHeaders;

    private LoggingHandler logger = new LoggingHandler(this.getClass());

    private RestWebClient() {
    }

    public String getBaseURL() {
        return getCommunicationProtocol() + "://" + applicationProperties.applicationServerURI;
    }

    private String getCommunicationProtocol() {
        return applicationProperties.uriSSLEnabled ? "https":"http";
    }

    public <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass) throws Exception {
        // Takes a path such as RestApiOperation.REGISTERSCANNEDITEMS.getUrl() and allows one retry
        // after a new login; the private overload takes a full URL.
        return invoke(getBaseURL() + url, method, requestBody, responseClass, true);
    }

    private <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass,
            boolean shouldRetryToConnect) throws Exception {
        // A null body sends only the current shared headers.
        HttpEntity <Object> request = new HttpEntity <> (requestBody, httpHeaders);
        logger.debug("Invoking application server REST endpoint with url = {} and object = {} and headers = {}", url, requestBody != null ? requestBody.toString():null,
                httpHeaders.toString());
        try {
            return restTemplate.exchange(url, method, request, responseClass);
        } catch (Exception exception) {
            // An unauthorized reply is detected by finding "401" anywhere in the exception
            // message, and the flag limits this to one retry per public call.
            int indexOfUnauthorized401 = exception.getMessage().indexOf("401");
            if (indexOfUnauthorized401 >= 0 && shouldRetryToConnect) {
                return retryToConnectToServer(url, method, requestBody, responseClass, exception);
            } else {
                // Other failures, and a 401 when retry is off, are rethrown unchanged.
                throw exception;
            }
        }
    }

    private <T> ResponseEntity<T> retryToConnectToServer(String url, HttpMethod method, Object requestBody, Class<T> responseClass,
            Exception exception) throws Exception {
        logger.info("Request to server was unauthorized, trying to reconnect");
        // Logs in again with the stored credentials without throwing on connection errors. A
        // successful login rebuilds httpHeaders, so the repeated request carries the new session
        // header.
        boolean connected = testConnectionAndDetails(authenticationService.getUsername(), authenticationService.getPassword(),
                false);
        if (!connected) {
            logger.info("Reconnection to server failed");
            // Rethrows the original 401 exception, not the login failure.
            throw exception;
        }
        logger.info("Reconnection to server was successful");
        // Retry is off here, so a second 401 is rethrown instead of looping.
        return invoke(url, method, requestBody, responseClass, false);
    }

    /**
     * Only positive IDs add the session header; the -1 values used before login give headers with
     * just Content-Type and Accept.
     */
    public void configureHttpHeaders(long systemUserID, long languageID) {
        this.httpHeaders = new HttpHeaders();
        if (systemUserID > 0 && languageID > 0) {
            createXAbsSessionHeader(httpHeaders, systemUserID, languageID);
        }
        this.httpHeaders.add("Content-Type", "application/json");
        this.httpHeaders.add("Accept", "*/*");
    }

    /**
     * The header value is a JSON string. For user 15 and language 2 it is
     * {"businessUnitID":-1,"languageID":2,"workstationID":-1,"sysUserID":15}.
     */
    private void createXAbsSessionHeader(HttpHeaders httpHeaders, long systemUserID, long languageID) {
        JsonObject xABSSessionHeader = new JsonObject();
        xABSSessionHeader.addProperty("businessUnitID", -1);
        xABSSessionHeader.addProperty("languageID", languageID);
        xABSSessionHeader.addProperty("workstationID", -1);
        xABSSessionHeader.addProperty("sysUserID", systemUserID);

        httpHeaders.add("X-Abs-Session", xABSSessionHeader.toString());
    }

    /**
     * @throws ResourceAccessException if no connection could be made (other than a timeout) and throwException is set
     */
    public boolean testConnectionAndDetails(String username, String password, boolean throwException) {
        // A null username or password returns false without sending any request.
        if (username != null && password != null) {
            String url = getBaseURL() + RestApiOperation.AUTHENTICATE.getUrl();
            AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password, "UHFC");
            try {
                // invoke needs headers, so before the first login they are built without a session
                // header.
                if (httpHeaders == null) {
                    configureHttpHeaders(-1, -1);
                    logger.debug("httpHeaders was null. After configure headers: {}", httpHeaders.toString());
                }

                // Retry is off because a 401 here means the credentials were refused, and retrying
                // would call this method again through retryToConnectToServer.
                ResponseEntity<LoginResponseDTO> response = invoke(url, HttpMethod.POST, authenticationRequest, LoginResponseDTO.class, false);
                logger.debug("Responseheaders: {}", response.getHeaders().toString());
                // Cookies are handed to CookieManager before the body is checked, so they are kept
                // even when the login is then reported as failed.
                cookieManager.updateCookies(response.getHeaders());
                LoginResponseDTO loginResponse = response.getBody();

                if (loginResponse == null) {
                    return false;
                }

                SystemUserResource systemUser = loginResponse.getSystemUser();
                if (systemUser == null) {
                    logger.info("Connection to application server failed because no system user was found");
                    return false;
                }

                LanguageResource language = systemUser.getLanguage();
                if (language == null) {
                    logger.info("Connection to application server failed because no language was found");
                    return false;
                }

                logger.debug("SystemUserID: {}, LanguageID: {}", String.valueOf(systemUser.getId()), String.valueOf(language.getId()));

                // Success replaces the shared headers with ones carrying the session header for
                // the returned user and language.
                configureHttpHeaders(systemUser.getId(), language.getId());
                logger.debug("After configure headers: {}", httpHeaders.toString());

                return true;
            } catch (ResourceAccessException ex) {
                // A timeout returns false even when throwException is set; other connection
                // failures are rethrown only when it is set.
                if (ex.getCause() instanceof SocketTimeoutException) {
                    logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
                } else {
                    logger.error(ex.getMessage());
                    if (throwException) {
                        throw ex;
                    }
                }
                return false;
            } catch (Exception ex) {
                // Other failures, such as an HTTP error status, are logged by status code and
                // reported as false.
                handleException(ex);
                return false;
            }
        }
        return false;
    }

    public void refreshToken() {
        String url = getBaseURL() + RestApiOperation.REFRESH.getUrl();
        try {
            // Retry is off, so a 401 on refresh is logged instead of starting a new login.
            ResponseEntity<Object> response = invoke(url, HttpMethod.GET, null, Object.class, false);
            cookieManager.updateCookies(response.getHeaders());
            logger.info("Authentication token successfully refreshed");
        } catch (ResourceAccessException ex) {
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
            } else {
                logger.error(ex.getMessage());
            }
        } catch (Exception ex) {
            logger.info("An exception has occurred while trying to refresh the authentication token");
            handleException(ex);
        }
    }

    public void logout() {
        String url = getBaseURL() + RestApiOperation.LOGOUT.getUrl();
        try {
            // Sends DELETE to the logout endpoint and passes the reply headers to CookieManager,
            // the same way login does.
            ResponseEntity<Object> response = invoke(url, HttpMethod.DELETE, null, Object.class, false);
            cookieManager.updateCookies(response.getHeaders());
            logger.info("Logout successfully completed");
        } catch (ResourceAccessException ex) {
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("Timeout occurred while waiting for response from application server to log out!");
            } else {
                logger.error(ex.getMessage());
            }
        } catch (Exception ex) {
            logger.info("An exception has occurred while trying to log out");
            handleException(ex);
        }
    }

    /**
     * Checks the message for "401", then "404", then "403" and logs the first match, so a message
     * holding both 404 and 401 is logged as unauthorized. A null message logs nothing.
     */
    public void handleException(Exception ex) {
        String errorMessage = ex.getMessage();

        if (errorMessage == null) {
            return;
        }

        if (errorMessage.indexOf("401") >= 0) {
            logger.error("Request is not authorized. Check for valid and active ABSSolute credentials.", ex);
        } else if (errorMessage.indexOf("404") >= 0) {
            logger.error("URL requested not found. Check for correct URL or application server is deployed correctly. Check "
                    + "ABSSolute application server to be up and running.", ex);
        } else if (errorMessage.indexOf("403") >= 0) {
            logger.error("URL not allowed to be accessed with current credentials.", ex);
        } else {
            logger.error("There is a HTTP error when calling ABSSolute application server: {} {}", ex.getMessage(), String.valueOf(ex));
        }
    }
}
