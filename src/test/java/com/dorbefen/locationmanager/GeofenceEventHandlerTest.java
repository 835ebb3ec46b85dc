/*
 * Drives GeofenceEventHandler with hand-built GeofencingEvent objects and watches three outputs.
 * These are posts on the default EventBus, which the test class itself subscribes to; lines in
 * ShadowLog; and rows in SQLiteLocationDAO. setUp registers one geofence, home, and enter always
 * reports a location at its centre, so any other identifier is unknown. TSConfig settings decide
 * whether a transition is stored, skipped or handed to a PersistEvent subscriber.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeofenceEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<GeofenceEvent> geofenceEvents = new ArrayList<>();
    private final List<TSLocation> locations = new ArrayList<>();
    private final List<PersistEvent> persistEvents = new ArrayList<>();

    /**
     * A separate subscriber lets just one test listen for PersistEvent; while it is registered,
     * the location goes to it instead of SQLite.
     */
    public class PersistSubscriber {
        @Subscribe
        public void onPersist(PersistEvent event) { persistEvents.add(event); }
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) { geofenceEvents.add(event); }

    @Subscribe
    public void onLocation(TSLocation location) { locations.add(location); }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        // The centre matches the location enter reports, so the transition falls inside the 200 m
        // radius.
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(200f).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void enter(String... ids) {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) geofences.add(new Geofence(id));
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        // Constructing the handler is enough to process the event. The trailing 1 is the
        // background task id that later appears in the stop message.
        new GeofenceEventHandler(context, new GeofencingEvent(Geofence.e(), geofences, location), 1);
    }

    private boolean logged(int priority, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == priority && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void transitionPostsAndPersistsKnownGeofencesAndLogsUnknownOnes() throws Exception {
        // One known and one unknown identifier: only home yields a location, a GeofenceEvent and
        // an INFO line, while nowhere is only logged as an error.
        enter("home", "nowhere");

        assertEquals(1, locations.size());
        assertEquals(1, geofenceEvents.size());
        GeofenceEvent event = geofenceEvents.get(0);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals("ENTER", event.getAction());
        assertTrue(logged(Log.INFO, "home"));
        assertTrue(logged(Log.ERROR, "nowhere"));

        List<JSONObject> stored = new ArrayList<>();
        SQLiteLocationDAO.getInstance(context).all().forEach(m -> stored.add(m.json));
        assertEquals(1, stored.size());
        assertEquals(event.getLocation().getUUID(), stored.get(0).getString("uuid"));
        assertEquals("home", stored.get(0).getJSONObject("geofence").getString("identifier"));
    }

    private boolean backgroundTaskStopped() {
        // The stop is posted to the main looper, so it appears in the log only after the looper
        // has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return logged(Log.DEBUG, "stop background task 1");
    }

    @Test
    public void withoutAutoSyncOrWithNoRecordsToKeepTheEventIsPostedAndItsBackgroundTaskStopped() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        enter("home");
        assertEquals(1, SQLiteLocationDAO.getInstance(context).all().size());
        assertTrue(backgroundTaskStopped());

        ShadowLog.clear();
        // With maxRecordsToPersist at 0, the event is still posted but no new row is kept, so the
        // count stays at 1 from the first enter.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter("home");
        assertEquals(2, geofenceEvents.size());
        assertEquals(1, SQLiteLocationDAO.getInstance(context).all().size());
        assertTrue(backgroundTaskStopped());
    }

    @Test
    public void persistOffStoresNothingButStillPostsTheEvent() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", false));
        enter("home");

        assertEquals(1, geofenceEvents.size());
        assertEquals(0, SQLiteLocationDAO.getInstance(context).all().size());
    }

    @Test
    public void persistEventSubscriberGetsTheLocationInsteadOfSQLiteUnlessPersistIsOff() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            enter("home");
            // The subscriber receives the same location the GeofenceEvent carries, and SQLite gets
            // no row.
            assertEquals(1, persistEvents.size());
            assertEquals(geofenceEvents.get(0).getLocation(), persistEvents.get(0).getLocation());
            assertEquals(0, SQLiteLocationDAO.getInstance(context).all().size());

            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", false));
            // With persist off, the GeofenceEvent is still posted, but no second PersistEvent
            // follows and a warning is logged instead.
            enter("home");
            assertEquals(2, geofenceEvents.size());
            assertEquals(1, persistEvents.size());
            assertTrue(logged(Log.WARN, "⚠️"));
        } finally {
            // Unregistering in finally means a failed assertion cannot leave the subscriber
            // listening during later tests.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
