/*
 * Singleton that finds an app raw resource by name and plays it once.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

public class TSMediaPlayer {
    private static TSMediaPlayer instance = null;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /// Plays the app's raw resource named sound, when it has one.
    public void debug(Context context, String sound) {
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // Each player frees itself when playback ends, so repeated calls leave no players
            // held.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
