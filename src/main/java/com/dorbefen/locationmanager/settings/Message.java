/*
 * Holds one named setting. It carries an int type tag meant to match a TYPE_ constant, a current
 * value that starts equal to its default, an optional minimum and setter name, and enabled and
 * persistent flags that default to false.
 */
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

    /**
     * This value is not checked against the TYPE_ constants, so any int is stored.
     */
    public int type;

    public String name;
    public Object value = null;
    public Object defaultValue = null;

    public String setterName = null;
    public Boolean enabled = false;
    public Boolean persistent = false;

    public Object minimum;

    public Message(String name, int type, Object defaultValue) {
        initialize(name, type, defaultValue);
    }

    /**
     * A null enabled or persistent argument leaves that flag false, and a null minimum leaves the
     * field null; setterName is stored as given, even when null.
     */
    public Message(String name, int type, Object defaultValue, @Nullable Object minimum, @Nullable String setterName, @Nullable Boolean enabled, @Nullable Boolean persistent) {
        initialize(name, type, defaultValue);
        this.setterName = setterName;

        if (enabled != null) {
            this.enabled = enabled;
        }
        if (persistent != null) {
            this.persistent = persistent;
        }
        if (minimum != null) {
            this.minimum = minimum;
        }
    }

    private void initialize(String name, int type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        // The current value starts as the default, so getValue returns defaultValue until setValue
        // is called.
        this.value = defaultValue;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
