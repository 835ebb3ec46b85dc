/*
 * Plays a raw sound resource, looked up by name, through a one-shot MediaPlayer, but only while
 * the config's debug flag is set; callers reach it through the one shared instance.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a debug sound (a raw resource, by name) when debug is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String name) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has this name, so a missing sound is only
        // logged.
        if (id == 0) {
            TSLog.logger.debug("no debug sound " + name);
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // Each player releases itself when playback ends, so repeated calls leave no open
            // players behind.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
