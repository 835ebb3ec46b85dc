/*
 * Immutable value holding a failed settings check's tag and info, with no behavior of its own.
 */
package com.dorbefen.locationmanager.event;

/**
 * A settings validation that failed: its tag and info.
 */
public class SettingsFailureEvent {
    public final String tag;
    public final String info;

    public SettingsFailureEvent(String tag, String info) {
        this.tag = tag;
        this.info = info;
    }
}
