/*
 * Runnable that keeps a context, title and message and, when run, shows them as a long Toast with
 * the title on the first line.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error in a long Toast.
 */
public class LicenseErrorRunnable implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LicenseErrorRunnable(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
