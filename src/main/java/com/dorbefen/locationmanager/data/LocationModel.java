/*
 * Pairs a stored location row's id with its parsed JSON; sync later removes rows by this id.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A persisted location: its row id and its JSON.
 */
public class LocationModel {
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
