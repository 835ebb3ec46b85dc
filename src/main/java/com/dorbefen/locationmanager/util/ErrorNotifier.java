/*
 * Holds a context, title and message and, when run, shows them as one long toast reading "title:
 * message"; being a Runnable, it can be posted to the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user (run on the main thread).
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
    }
}
