/*
 * Stores each location as JSON text in locations.db with an autoincrement id and its insert time,
 * and prunes the table right after each insert by the config's age and count limits. all returns
 * rows in id order, and destroy deletes exactly the rows passed in. The methods share the instance
 * lock, so a prune never runs in the middle of a read.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, kept within the config's maxDaysToPersist and maxRecordsToPersist.
 */
public class LocationDAO {
    private static final String TABLE = "locations";
    /**
     * This is 86,400,000 ms; because it is a long, it widens maxDays so the cutoff cannot overflow
     * int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static LocationDAO instance = null;

    private final Context context;
    private final SQLiteDatabase db;

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase("locations.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, json TEXT)");
    }

    /// @return true when the location was stored.
    public synchronized boolean persist(TSLocation tsLocation) {
        // One clock reading serves both as the row's created time and as the base of the age
        // cutoff.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("created", now);
        values.put("json", tsLocation.toJson().toString());
        if (db.insert(TABLE, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        // A limit of 0 or less turns age pruning off; with 1 day at time T, rows created before T
        // − 86,400,000 are deleted.
        if (maxDays > 0) {
            db.delete(TABLE, "created < ?", new String[]{String.valueOf(now - maxDays * DAY_MS)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        // The default −1 turns count pruning off. With a limit of 3 and ids 1 to 5, only 3, 4 and
        // 5 remain. With 0, every row, the new one included, is deleted while true is still
        // returned.
        if (maxRecords >= 0) {
            db.delete(TABLE, "id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public synchronized List<LocationModel> all() throws JSONException {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                // A row whose json fails to parse throws JSONException out of all.
                locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        }
        return locations;
    }

    public synchronized void destroy(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(location.id)});
        }
    }
}
