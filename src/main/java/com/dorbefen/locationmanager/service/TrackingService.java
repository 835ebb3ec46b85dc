/*
 * Marks tracking enabled in the config, then answers the callback once and at once: either the
 * last known fix of the provider TSLocationManager picks, wrapped with the current most probable
 * activity, or an error code. No new fix is requested, and changeTrackingMode only logs the mode
 * and then repeats start.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Starts tracking and answers with the current location of the best enabled provider.
 */
public class TrackingService {
    public static final int ERROR_LOCATION_UNKNOWN = 0;
    public static final int ERROR_PERMISSION_DENIED = 1;

    public static void start(Context context, TSLocationCallback callback) {
        // Enabled is stored before any check, so it stays set even when the callback then gets an
        // error.
        TSConfig.getInstance(context).setEnabled(true);
        String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        Location location = null;
        try {
            if (provider != null) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = lm.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
            // getLastKnownLocation throws SecurityException without location permission, and that
            // maps to ERROR_PERMISSION_DENIED.
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        // A null provider also lands here, as does a provider with no cached fix, so both give
        // ERROR_LOCATION_UNKNOWN.
        if (location == null) {
            callback.onError(ERROR_LOCATION_UNKNOWN);
            return;
        }
        callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), provider));
    }

    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSLog.logger.info("tracking mode " + mode);
        start(context, callback);
    }
}
