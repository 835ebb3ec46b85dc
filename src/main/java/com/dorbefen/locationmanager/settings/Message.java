package com.dorbefen.locationmanager.settings;

import androidx.annotation.Nullable;

public class Message {
    static public final int TYPE_STRING = 0;

    static public final int TYPE_INTEGER = 1;

    static public final int TYPE_FLOAT = 2;

    static public final int TYPE_BOOLEAN = 3;

    static public final int TYPE_LONG = 4;

    static public final int TYPE_JSON_OBJECT = 5;

    static public final int TYPE_JSON_ARRAY = 6;

    public int type;

    public String name;
    public Object value = null;
    public Object payload = null;

    public String tag = null;
    public Boolean enabled = false;
    public Boolean persistent = false;

    public Object extra;

    public Message(String value, int type, Object payload) {
        initialize(value, type, payload);
    }

    public Message(String value, int type, Object payload, @Nullable Object extra, @Nullable String tag, @Nullable Boolean enabled, @Nullable Boolean persistent) {
        initialize(value, type, payload);
        this.tag = tag;

        if (enabled != null) {
            this.enabled = enabled;
        }
        if (persistent != null) {
            this.persistent = persistent;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    private void initialize(String value, int type, Object payload) {
        this.name = value;
        this.type = type;
        this.payload = payload;
        this.value = payload;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
