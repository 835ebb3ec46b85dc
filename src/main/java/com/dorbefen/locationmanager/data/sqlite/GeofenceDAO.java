/*
 * Stores geofences in a geofences table, one row per identifier, in the same SQLite file that
 * SQLiteLocationDAO uses. persist writes or replaces a row from a TSGeofence's getters, with
 * booleans as 0/1 and extras as JSON text. find rebuilds a TSGeofence from a row through its
 * Builder. A row that fails the Builder's checks, or whose extras don't parse, therefore reads
 * back as null with an error logged. There is one instance per application context, and the old
 * database handle is closed before a new one opens.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences, kept in SQLite by identifier.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    private static GeofenceDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    private GeofenceDAO(Context context) {
        this.context = context;
        // Opens the shared database file directly without a helper class, so the table is created
        // here on first use.
        db = context.openOrCreateDatabase(SQLiteLocationDAO.DATABASE, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            // Closed because the replacement instance opens its own handle.
            if (instance != null) {
                instance.db.close();
            }
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        values.put("extras", geofence.getExtras() == null ? null : geofence.getExtras().toString());
        // CONFLICT_REPLACE makes the identifier an upsert key, so adding "home" twice keeps only
        // the second; -1 means the insert failed.
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The geofence with this identifier, or null.
     */
    public TSGeofence find(String identifier) {
        try (Cursor c = db.query(TABLE, null, "identifier = ?", new String[] {identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // A NULL extras column stays null instead of becoming an empty object.
            String extras = c.getString(c.getColumnIndexOrThrow("extras"));
            // Any non-zero integer in a notify column reads back as true.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(extras == null ? null : new JSONObject(extras))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A row that can't be rebuilt is reported as absent, the same as an unknown
            // identifier.
            TSLog.logger.error(TSLog.error("geofence " + identifier + ": " + e.getMessage()));
            return null;
        }
    }

    public boolean destroy(String identifier) {
        // True only if a row was actually deleted, so an unknown identifier gives false.
        return db.delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db.delete(TABLE, null, null);
    }
}
