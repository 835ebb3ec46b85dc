/*
 * Decides from the shared config whether locations may be stored, through one shared instance.
 */
package com.dorbefen.locationmanager.policy;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Whether locations may be persisted at all: persist on and a non-zero maxDaysToPersist.
 */
public class PersistPolicy {
    private static final PersistPolicy instance = new PersistPolicy();

    public static PersistPolicy getInstance() {
        return instance;
    }

    public boolean allowsPersist(Context context) {
        TSConfig config = TSConfig.getInstance(context);
        // A maxDaysToPersist of 0 forbids storing even with persist on; any other value, negative
        // included, allows it.
        return config.getPersist() && config.getMaxDaysToPersist() != 0;
    }
}
