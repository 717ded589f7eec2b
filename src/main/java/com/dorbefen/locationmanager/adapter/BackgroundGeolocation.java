/*
 * Entry points over config and storage. A singleton bound to the application context has methods
 * that switch TSConfig flags, add and remove rows in GeofenceDAO, clear the log and send stored
 * locations. Methods taking a TSCallback answer it on the caller's thread before returning. sync
 * instead runs on the shared cached thread pool and answers from a pool thread. The static post
 * helper does the HTTP work for sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocation {
    /**
     * A cached pool starts threads as needed and reuses idle ones; it is shared through
     * getThreadPool and runs every sync.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance = null;

    private final Context context;

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /// POSTs the body; an answer other than 2xx is an IOException.
    public static void post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, which otherwise refuses to write a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 204 pass, while 304 or 500 throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // With tracking off, the pace is left unchanged and only the failure is reported.
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is off");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            // Each geofence goes through create, which replaces a row with the same identifier, so
            // a repeated identifier in the list keeps its last entry. Success is reported without
            // any per-item check.
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy is true only when a row was deleted, so an unknown identifier reports failure.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("removeGeofence: unknown identifier " + identifier);
        }
    }

    /// Removes the geofences named, or all of them when the list is empty.
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the table, and the loop below then does nothing. With a non-empty
        // list, unknown identifiers are skipped silently and success is still reported.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /// POSTs the stored locations, with the config's params, to its url; they are deleted once the server takes them.
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO database = LocationDAO.getInstance(context);
                try {
                    // This snapshot is exactly what gets deleted later, so rows stored while the
                    // POST is in flight stay for the next sync.
                    List<LocationModel> locations = database.all();
                    JSONArray json = new JSONArray();
                    for (LocationModel location : locations) {
                        json.put(location.json);
                    }
                    // Copies params by re-parsing, because getParams returns the config's own
                    // object and adding the location key to it would change the in-memory config.
                    // A params key named location is overwritten. For example, params {"a":1} with
                    // two rows gives {"a":1,"location":[row1,row2]}.
                    JSONObject body = new JSONObject(config.getParams().toString());
                    body.put("location", json);
                    // The empty default url makes the URL constructor throw MalformedURLException,
                    // which is an IOException, so the sync fails and the rows are left alone.
                    post(config.getUrl(), "application/json", body.toString());
                    // Reached only after a 2xx answer; on any caught failure the rows stay stored.
                    database.destroy(locations);
                    callback.onSuccess(locations);
                } catch (IOException | JSONException e) {
                    TSLog.logger.warn(TSLog.warn("sync failed: " + e.getMessage()));
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
