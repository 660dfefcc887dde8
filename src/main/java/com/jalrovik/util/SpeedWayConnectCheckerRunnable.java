/*
 * Checks each UHF reader known to the concentrator manager for an open TCP port 443 and records
 * the address of the first that answers in the console header info, logging a warning. Each run
 * resets the recorded address first, so it reflects only the latest scan.
 */
package com.jalrovik.util;

import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfConcentratorManager;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpeedWayConnectCheckerRunnable implements Runnable{
    @Autowired
    private UhfConsoleHeaderInfo uhfConsoleHeaderInfo;
    @Autowired
    private UhfConcentratorManager uhfConcentratorManager;
    private LoggingHandler logger = new LoggingHandler(getClass());
    
    public void run() {
        List<MultiReader> multiReaders = uhfConcentratorManager.getMultiReaders(); 
        // Cleared before the scan so that when no reader answers, the header shows no address
        // rather than one left over from an earlier run.
        uhfConsoleHeaderInfo.setSpeedWayConnectReaderIp(null);
        for (MultiReader mr: multiReaders) {
            if (hasSpeedWayConnect(mr.getIpAddress())) {
                uhfConsoleHeaderInfo.setSpeedWayConnectReaderIp(mr.getIpAddress());
                logger.warn("Detected SpeedWayConnect software on UHF Reader " + mr.getIpAddress() + " !");
                // Only the first reader that answers is recorded; the rest are not probed.
                break;
            }
        }
    }

    // An open port 443 on the reader is taken as a sign that SpeedWayConnect is running
    private boolean hasSpeedWayConnect(String readerIP)  {
        boolean connected;
        try {
            // The constructor connects at once, so refused connections and unresolvable addresses
            // both end in the IOException branch and count as not found.
            Socket socket = new Socket(readerIP,443);
            connected = true;
            socket.close();
        }
        catch (IOException ex) {
            return false;
        }
        
        return connected;
    }
}
