/*
 * Runnable that writes one health report per run for the reader list it was given, logging I/O
 * failures instead of rethrowing them.
 */
package com.jalrovik.healthcheck;

import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.MultiReader;

import java.io.IOException;
import java.util.List;

public class SystemHealthCheckRunnable implements Runnable {

    /**
     * The caller's list reference is kept, not copied, so later runs see any changes made to that
     * list.
     */
    private List<MultiReader> multiReadersList;

    public SystemHealthCheckRunnable(final List<MultiReader> multiReadersList) {
        this.multiReadersList = multiReadersList;
    }

    @Override
    public void run() {
        final LoggingHandler logger = new LoggingHandler(getClass());

        try {
            SystemHealthCheck.createSystemHealthCheck(multiReadersList);
        } catch (final IOException ioe) {
            logger.error("An exception has ocurred while trying to generate system health check " + ioe + ": " + ioe.getMessage());
        }
    }
}
