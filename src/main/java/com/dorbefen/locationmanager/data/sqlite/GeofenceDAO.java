/*
 * Keeps geofences in a SQLite table in geofences.db, one row per identifier, and turns rows back
 * into TSGeofence objects. A single instance per process, built from the application context,
 * opens the database and creates the table on first use. create upserts, find rebuilds one
 * geofence, and destroy and destroyAll delete rows.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, one row each by identifier.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    private static GeofenceDAO instance = null;

    private final SQLiteDatabase db;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        db = context.openOrCreateDatabase("geofences.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets each start reuse the existing table and its rows; the notify flags
        // are held as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    /// Stores the geofence, in place of one with the same identifier.
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans are bound as 1 or 0, which find turns back into booleans with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // Extras go in as JSON text, or as SQL NULL when there are none.
        values.put("extras", (geofence.getExtras() != null) ? geofence.getExtras().toString() : null);
        // identifier is the primary key, so REPLACE deletes any row with the same identifier and
        // inserts this one.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /// @return the geofence, null when unknown.
    public TSGeofence find(String identifier) {
        // The identifier is bound as an argument, and try-with-resources closes the cursor on
        // every return.
        try (Cursor cursor = db.query(TABLE, null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // getString yields null for a NULL column, which the builder below receives as null
            // extras.
            String extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")))
                    .setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")))
                    .setRadius(cursor.getFloat(cursor.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(cursor.getInt(cursor.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras((extras != null) ? new JSONObject(extras) : null)
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A corrupt extras string or a geofence the builder rejects is logged and reported as
            // null, the same as an unknown identifier.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    /// @return true when the geofence was stored.
    public boolean destroy(String identifier) {
        // delete returns the number of deleted rows; 0 means the identifier was not stored.
        return db.delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db.delete(TABLE, null, null);
    }
}
