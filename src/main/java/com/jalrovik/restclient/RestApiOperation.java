/*
 * Lists the server endpoints that the client calls, grouped into authentication calls and
 * concentrator calls. Each constant holds a path relative to the server root, and RestWebClient
 * builds a full request URL by putting its protocol and host in front of getUrl().
 */
package com.jalrovik.restclient;

public enum RestApiOperation {
    // authentication
    AUTHENTICATE("/authentication/authenticate"),
    REFRESH("/authentication/refresh"),
    LOGOUT("/authentication/logout"),

    // uhfconcentrator
    GETCONCENTRATORLICENSEEXCEEDINGINFO("/uhfconcentrator/getConcentratorLicenseExceedingInfo"),
    CREATEMULTIREADSCANBATCH("/uhfconcentrator/createMultiReadScanBatch"),
    DELETEMULTIREADSCANBATCH("/uhfconcentrator/deleteMultiReadScanBatch"),
    REGISTERSCANNEDITEMS("/uhfconcentrator/registerScannedItems"),
    UPDATESTATUSFORUNATTENDEDUHFREADERCONFIGURATION("/uhfconcentrator/updateStatusForUnattendedUhfReaderConfiguration"),
    GETUHFCONCENTRATORCONFIGURATION("/uhfconcentrator/getUhfConcentratorConfiguration"),
    GETUHFTAGFILTERLIST("/uhfconcentrator/getUhfTagFilterList");

    private final String url;

    RestApiOperation(String url) {
        this.url = url;
    }

    /**
     * The path begins with a slash, so it is joined straight onto the base URL with no separator.
     */
    public String getUrl() {
        return url;
    }
}
