/*
 * Keeps one process-wide instance, created lazily from the application context, that owns a SQLite
 * table of events and a single worker thread. Callers record rows synchronously through the
 * AnalyticsGeofenceLogger it hands out. uploadAnalyticsToServer and resetDatabase queue work on
 * the worker, so an upload and a reset never overlap. upload reads the analytics URL and token
 * from the license manager's current configuration at send time. It sends every stored row in id
 * order and deletes only those rows after a 2xx reply.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.radiusnetworks.api.CommonApi;
import com.radiusnetworks.proximity.KitConfig;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.licensing.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores region events in a local database and uploads them to the analytics URL of the current
 * configuration (the one last given to the license manager), deleting them once the server has
 * taken them. The upload is one POST of
 * <pre>{"events":[{"event":"geofence_enter","identifier":"club","name":"Club house","occurred_at":1700000000000}]}</pre>
 * with the common API headers; "event" is geofence_enter or geofence_exit, "identifier" the
 * geofence's request id and "occurred_at" milliseconds since the epoch.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final int TIMEOUT_MS = 30 * 1000;

    static final String EVENT_GEOFENCE_ENTER = "geofence_enter";
    static final String EVENT_GEOFENCE_EXIT = "geofence_exit";

    private static final String DATABASE_NAME = "pk_analytics.db";
    private static final String TABLE = "events";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_EVENT = "event";
    private static final String COLUMN_IDENTIFIER = "identifier";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_OCCURRED_AT = "occurred_at";

    /**
     * Guards the first creation in getInstanceForApplication; instance is volatile so a thread
     * that skips the lock still sees a fully built object.
     */
    private static final Object lock = new Object();
    private static volatile Analytics instance;

    private final Context context;
    private final SQLiteOpenHelper database;
    private final AnalyticsGeofenceLogger analyticsLogger = new AnalyticsGeofenceLogger(this);
    /**
     * One thread, so uploads and resets never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Double-checked locking: the unlocked read is the fast path, and the second read inside the
     * lock stops two racing first calls from creating two instances.
     */
    public static Analytics getInstanceForApplication(Context context) {
        Analytics result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    result = instance = new Analytics(context.getApplicationContext());
                }
            }
        }
        return result;
    }

    private Analytics(Context context) {
        this.context = context;
        // Schema version 1. onCreate builds the table the first time the database is opened, and
        // nothing runs on upgrade.
        database = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_EVENT + " TEXT NOT NULL, " + COLUMN_IDENTIFIER + " TEXT, "
                        + COLUMN_NAME + " TEXT, " + COLUMN_OCCURRED_AT + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public AnalyticsGeofenceLogger getAnalyticsLogger() {
        return analyticsLogger;
    }

    /**
     * Runs on the caller's thread, not on the executor, so the insert is done before the method
     * returns. occurred_at is the wall-clock time of the call, not of the transition itself.
     */
    void logGeofenceEvent(String event, ProximityKitGeofenceRegion region) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT, event);
        values.put(COLUMN_IDENTIFIER, region.getRequestId());
        values.put(COLUMN_NAME, region.getName());
        values.put(COLUMN_OCCURRED_AT, System.currentTimeMillis());
        database.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Sends the stored events on a background thread; they are deleted when the server answers
     * 2xx and kept for the next upload otherwise.
     */
    public void uploadAnalyticsToServer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upload();
                } catch (Exception e) {
                    Log.w(TAG, "Analytics upload failed", e);
                }
            }
        });
    }

    /**
     * Deletes every stored event.
     */
    public void resetDatabase() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.getWritableDatabase().delete(TABLE, null, null);
            }
        });
    }

    /**
     * Does nothing and keeps every event when there is no configuration, kit config or non-empty
     * analytics URL. Any exception thrown here reaches the catch in uploadAnalyticsToServer, so a
     * failed upload also leaves the rows in place.
     */
    private void upload() throws IOException, JSONException {
        Configuration configuration = BeaconManager.getInstanceForApplication(context).getLicenseManager().getConfiguration();
        KitConfig config = (configuration == null) ? null : configuration.getKitConfig();
        String url = (config == null) ? null : config.getAnalyticsUrl();
        if (url == null || url.isEmpty()) {
            Log.d(TAG, "No analytics URL; events kept");
            return;
        }

        JSONArray events = new JSONArray();
        // Holds the id of the last row read. It stays -1 only when the table is empty, and that
        // case returns before the delete.
        long lastId = -1;
        // Ordered by id, so lastId ends as the highest id sent. For example, rows 3, 4 and 7 give
        // lastId 7.
        Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject();
                event.put(COLUMN_EVENT, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT)));
                event.put(COLUMN_IDENTIFIER, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENTIFIER)));
                event.put(COLUMN_NAME, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
                event.put(COLUMN_OCCURRED_AT, cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_OCCURRED_AT)));
                events.put(event);
                lastId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
            }
        } finally {
            cursor.close();
        }
        // With no rows, no request is made at all.
        if (events.length() == 0) {
            return;
        }

        // The whole table goes out in one request body, so the upload size grows with the number
        // of events kept between successful uploads.
        byte[] body = new JSONObject().put("events", events).toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int status;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            CommonApi.setRequiredHeaders(conn, config.getApiToken());
            CommonApi.setAnalyticHeaders(conn);
            CommonApi.setDebugHeaders(conn);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // The status is read only after the body has been written and its stream closed.
            status = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }

        // Integer division picks out the 2xx range: 201 / 100 is 2 and passes, while 302 / 100 is
        // 3 and keeps the events.
        if (status / 100 == 2) {
            // Only what was sent is deleted; events stored meanwhile wait for the next upload.
            database.getWritableDatabase().delete(TABLE, COLUMN_ID + " <= ?", new String[]{Long.toString(lastId)});
            Log.d(TAG, "Uploaded " + events.length() + " analytics events");
        } else {
            Log.w(TAG, "Analytics upload to " + url + " answered HTTP " + status + "; events kept");
        }
    }
}
