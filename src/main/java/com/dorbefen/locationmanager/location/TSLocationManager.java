/*
 * Chooses a location provider from the platform LocationManager, with one instance per application
 * context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Wraps the platform {@link LocationManager}.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    /**
     * The enabled provider that gives the best locations (GPS before network), or null if none is enabled.
     */
    public String getCurrentLocationProvider() {
        // Checked on every call rather than cached, so a provider the user switches off shows at
        // once; e.g. with GPS off and network on, network is returned.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        // Null when both are off; passive and other providers are never returned.
        return null;
    }
}
