/*
 * Fronts the library for callers by turning each request into a TSConfig setting, a GeofenceDAO
 * write or a TSLog call, then reporting through the caller's callback. Every collaborator is
 * fetched per application context, and getInstance rebuilds the facade when a different
 * application context arrives. All methods except sync run on the caller's thread and answer
 * before returning. sync moves to the shared cached thread pool, reads the persisted locations and
 * POSTs them with the configured params. It deletes exactly the rows it sent once the server
 * answers 2xx.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's entry point: tracking state, schedule, pace, geofences, sync of the persisted
 * locations and the log.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;
    private static ExecutorService threadPool;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Keyed by the application context rather than the one passed in, so an Activity is never
     * held; a different application context replaces the instance, which carries no other state.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    /**
     * Created lazily and shared for the process; a cached pool starts threads as needed and reuses
     * idle ones, so concurrent syncs run side by side instead of queueing.
     */
    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /**
     * Only clears the enabled and moving flags in settings; there is no failure path, so the
     * callback always succeeds at once.
     */
    public void stop(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(false);
        config.setIsMoving(false);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Unlike addGeofences, a failed insert is only logged and the caller gets no result;
     * persisting an existing identifier replaces that geofence.
     */
    public void addGeofence(TSGeofence geofence) {
        if (!GeofenceDAO.getInstance(context).persist(geofence)) {
            TSLog.logger.error(TSLog.error("could not add geofence " + geofence.getIdentifier()));
        }
    }

    /**
     * Stops at the first geofence that fails to persist, and the earlier ones stay stored; an
     * empty list succeeds without writing anything.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            if (!db.persist(geofence)) {
                callback.onFailure("could not add geofence " + geofence.getIdentifier());
                return;
            }
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("unknown geofence " + identifier);
        }
    }

    /**
     * Removes the given geofences; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        // With an empty list everything is deleted and the loop below does nothing; unknown
        // identifiers are ignored, so the callback always succeeds.
        if (identifiers.isEmpty()) {
            db.destroyAll();
        }
        for (String identifier : identifiers) {
            db.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * POSTs the persisted locations as JSON to the configured url, in the thread pool; on success
     * they are removed.
     */
    public void sync(final TSSyncCallback callback) {
        final SQLiteLocationDAO dao = SQLiteLocationDAO.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);
        // The callback fires on a pool thread, not the caller's, so callers that touch UI must
        // hand the result back themselves.
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<LocationModel> locations = dao.all();
                String url = config.getUrl();
                // Checked after the rows are read but before any network work, so nothing is
                // removed.
                if (url.isEmpty()) {
                    callback.onFailure("no url");
                    return;
                }
                try {
                    JSONArray list = new JSONArray();
                    for (LocationModel location : locations) {
                        list.put(location.json);
                    }
                    // Body shape: {"location": [each row's JSON, lowest id first], "params":
                    // configured params}; with no rows an empty array is still sent.
                    JSONObject body = new JSONObject().put("location", list);
                    body.put("params", config.getParams());
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // Reading the code sends the request and waits for the reply; any status
                    // outside 200–299, e.g. 304 or 500, leaves every row in place.
                    int status = conn.getResponseCode();
                    conn.disconnect();
                    if (status < 200 || status >= 300) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    // Removes only the rows read at the start, so locations persisted while the
                    // upload was in flight survive for the next sync.
                    dao.remove(locations);
                    callback.onSuccess(locations);
                } catch (Exception e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
