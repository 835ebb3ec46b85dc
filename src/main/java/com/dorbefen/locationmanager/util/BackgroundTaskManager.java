/*
 * Ends a unit of background work through one shared instance, logging the start id and, when the
 * given context is a Service, stopping it for that id.
 */
package com.dorbefen.locationmanager.util;

import android.app.Service;
import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Ends the background work a service start began.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /**
     * Stops the service for this start id (when the work ran in a service).
     */
    public void stopBackgroundTask(Context context, int startId) {
        TSLog.logger.debug("stop background task " + startId);
        // stopSelf(startId) stops the service only if startId is its latest start, so a later
        // start keeps it running; any other context is only logged.
        if (context instanceof Service) {
            ((Service) context).stopSelf(startId);
        }
    }
}
