/*
 * Singleton that holds partial wake locks under integer task ids. startBackgroundTask acquires a
 * lock and stores it, and stopBackgroundTask removes and releases it. Both methods are
 * synchronized because they share the map and the counter. Ids start at 1 and grow by one, so 0
 * matches no task.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake, with a partial wake lock, while a task runs.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance = null;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /// @return the task's id, for stopBackgroundTask.
    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The tag uses the id about to be given out, which matches the ++lastTaskId below.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + (lastTaskId + 1));
        // No timeout, so the lock is held until stopBackgroundTask.
        wakeLock.acquire();
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown id, or one already stopped, gets null here and nothing happens.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
