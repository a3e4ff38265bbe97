package com.radiusnetworks.proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.radiusnetworks.proximity.model.Kit;

import org.json.JSONObject;

/**
 * Keeps the last kit JSON fetched from each kit URL, so a started manager has its regions before
 * the first sync answers.
 */
public class KitCache {
    private static final String TAG = "KitCache";
    private static final String PREFERENCE_FILE = "com.radiusnetworks.proximity.kit_cache";

    private final SharedPreferences preferences;

    public KitCache(Context context) {
        // One private preferences file; the kit URL is the key, so each URL keeps its own entry.
        preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * @return the kit last saved for this URL, or null when none is saved or it cannot be read
     */
    public Kit load(String url) {
        String json = preferences.getString(url, null);
        if (json == null) {
            return null;
        }
        try {
            return new Kit(new JSONObject(json));
        } catch (Exception e) {
            Log.w(TAG, "Unable to read the cached kit for " + url, e);
            return null;
        }
    }

    public void save(String url, String json) {
        // Replaces the previous entry for this URL; apply writes it in the background.
        preferences.edit().putString(url, json).apply();
    }
}
