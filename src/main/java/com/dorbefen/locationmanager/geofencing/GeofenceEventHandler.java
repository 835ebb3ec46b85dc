/*
 * Processes one geofence-transition event synchronously from the constructor. It logs the
 * transition and the ids of the triggering geofences, adds extras to the triggering Location from
 * TSConfig and a sticky broadcast, and posts a TSLocation on the default EventBus. Then, for each
 * triggering geofence found in GeofenceDAO, it persists a location and posts a GeofenceEvent.
 * Stopping the background task for startId is deferred through scheduleStop, which every path of
 * persistLocation reaches; when auto-sync runs, it is reached only once the sync callback fires.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a geofencing event: logs it, posts the triggering location and a
 * {@link GeofenceEvent} for each known triggering geofence, and persists each.
 */
public class GeofenceEventHandler {
    public static String logTag = Application.qs("");
    private final Context context;
    /**
     * Passed to BackgroundTaskManager.stopBackgroundTask when a scheduled stop runs, so it must
     * identify the task started for this event.
     */
    private final int startId;

    /**
     * Instantiate a new {@link GeofenceEventHandler}.  Actual handling takes place in
     * {@link #handleGeofenceEvent(GeofencingEvent)}
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int startId) {
        this.startId = startId;
        this.context = context;

        // Runs only after both fields are assigned, because handling reads context and the stops
        // it schedules read startId.
        handleGeofenceEvent(event);
    }

    private void scheduleStop(long delayMillis) {
        // Bound to the main looper, so the stop runs on the main thread after delayMillis whatever
        // thread calls this; each call posts its own independent stop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.qs(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, startId);
            }
        }, delayMillis);
    }

    /**
     * Add some useful extras to {@link Location} #extras
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();

        TSConfig config = TSConfig.getInstance(context);

        // The Location may carry no extras yet; a fresh Bundle is filled instead and attached by
        // setExtras at the end.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.qs(""), Application.qs(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.qs(""), odometer);

        // Registering a null receiver returns the current sticky intent, if any.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.qs("")));

        if (stickyIntent != null) {
            // Held as a float so the division below is floating point, e.g. 50 divided by 100
            // gives 0.5 rather than 0.
            float ratio = stickyIntent.getIntExtra(Application.qs(""), -1);
            int status = stickyIntent.getIntExtra(Application.qs(""), -1);

            ratio = ratio / stickyIntent.getIntExtra(Application.qs(""), -1);
            extras.putFloat(Application.qs(""), ratio);

            // A missing status extra reads as -1, which makes this false.
            boolean isStatusMatch = status == 2 ||
                    status == 5;
            extras.putBoolean(Application.qs(""), isStatusMatch);
        }

        location.setExtras(extras);
    }

    /**
     * Persist a location, or hand it to a {@link PersistEvent} subscriber.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Nothing is stored in this case, but the stop is still scheduled so the task ends.
        if (!config.shouldPersist(location) || config.getMaxRecordsToPersist().intValue() == 0) {
            scheduleStop(1000);
            return;
        }

        // When a PersistEvent subscriber exists, it takes over storage and SQLite is skipped;
        // PersistPolicy alone decides whether the event is posted.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (com.dorbefen.locationmanager.policy.PersistPolicy.getInstance().allowsPersist(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.qs("")));
            }
        } else if (config.getMaxDaysToPersist().intValue() != 0 && config.getPersist()) {
            // Direct SQLite storage applies only when there is no subscriber, the max-days setting
            // is nonzero and persist is enabled.
            if (SQLiteLocationDAO.getInstance(context).persist(location)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // With auto-sync on, the stop waits for the sync outcome: both callbacks
                    // schedule it, and the return skips the stop at the end of the method.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStop(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            scheduleStop(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.qs("") + location));
            }
        } else {
            scheduleStop(1000);
            return;
        }
        // Reached after subscriber handling, after a failed insert, or after a successful insert
        // without auto-sync.
        scheduleStop(1000);
    }

    /**
     * Handle a geofence-transition event.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String text = Application.qs("");
        String name = "";
        int transition = event.getGeofenceTransition();
        
        // A transition code other than these three keeps the default text and an empty name.
        if (transition == Geofence.e()) {
            text = Application.qs("");
            name = Application.qs("");

        } else if (transition == Geofence.f()) {
            text = Application.qs("");
            name = Application.qs("");

        } else if (transition == Geofence.d()) {
            text = Application.qs("");
            name = Application.qs("");
        }

        TSMediaPlayer.getInstance().debug(context, name);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.qs("") + text));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.qs(""));

        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();

        // Runs before getExtras below, so the Bundle read there is the one attached by
        // addLocationExtras rather than a possibly absent original.
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();

        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.qs(""), isMoving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.qs(""), odometer);

        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider());

        // Posted before any per-geofence work, so subscribers get the triggering location even
        // when no geofence matches.
        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // An id that the DAO does not know is logged and skipped, with no persistence and no
            // event for it.
            TSGeofence tsGeofence = db.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.qs("") + geofence.getRequestId());
                continue;
            } else {
                // A separate TSLocation from the one posted above, built without the provider
                // argument, and used only for this GeofenceEvent.
                TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, geofenceLocation);
                // For each geofence, its location is persisted before the GeofenceEvent is posted.
                persistLocation(geofenceEvent.getLocation());
                EventBus.getDefault().post(geofenceEvent);
            }
        }
    }
}
