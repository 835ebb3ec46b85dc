/*
 * Persists recorded locations in the library's SQLite file as rows of JSON text, with uuid and
 * timestamp columns beside it. Rows get increasing ids, and all reads them back lowest id first as
 * LocationModel. remove deletes by those same ids, which is how sync drops exactly what it
 * uploaded. There is one instance per application context, and the previous handle is closed when
 * that context changes.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted locations, kept in SQLite as JSON.
 */
public class SQLiteLocationDAO {
    /**
     * Package-visible so GeofenceDAO opens the same file.
     */
    static final String DATABASE = "tslocationmanager.db";
    private static final String TABLE = "locations";
    private static SQLiteLocationDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    private SQLiteLocationDAO(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an id removed after
        // a sync never names a newer location.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, timestamp INTEGER, json TEXT)");
    }

    public static synchronized SQLiteLocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.db.close();
            }
            instance = new SQLiteLocationDAO(app);
        }
        return instance;
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        // The fix time of the platform location in milliseconds, not the insert time.
        values.put("timestamp", location.getLocation().getTime());
        values.put("json", location.toJson().toString());
        return db.insert(TABLE, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        try (Cursor c = db.query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                // A row whose JSON doesn't parse is logged and skipped instead of ending the read;
                // it stays in the table because remove only sees returned rows.
                try {
                    result.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("location " + c.getLong(0) + ": " + e.getMessage()));
                }
            }
        }
        return result;
    }

    public void remove(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            // One delete per id; an id that is already gone deletes nothing.
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(location.id)});
        }
    }
}
