/*
 * Downloads the kit JSON on a background thread, builds a Kit from it, saves the raw text in a
 * KitCache keyed by the URL and reports the outcome to a SyncCallback on the main looper.
 * loadKitFromCloud is the entry point and fetch does the blocking HTTP GET. Any failure (network,
 * non-200 status, bad JSON or cache write) ends in didFailSync instead of didSync. The executor is
 * static, so every persister in the process shares one worker thread and their syncs run one after
 * another.
 */
package com.radiusnetworks.proximity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.radiusnetworks.api.CommonApi;
import com.radiusnetworks.proximity.model.Kit;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the kit from the kit URL, caches it and hands it back on the main thread.
 */
public class ProximityKitPersister {
    private static final String TAG = "ProximityKitPersister";
    private static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Static and single-threaded, so two loadKitFromCloud calls, even from different persisters,
     * never fetch at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final KitConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface SyncCallback {
        void didSync(Kit kit);

        void didFailSync(Exception e);
    }

    public ProximityKitPersister(Context context, KitConfig config) {
        // Keeps the application context, because this object is used later on the worker thread.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * GETs the kit URL with the token and the common headers on a background thread; a 200 reply is
     * parsed and cached, anything else (or no reply) is a failed sync.
     */
    public void loadKitFromCloud(final SyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String url = config.getApiUrl();
                try {
                    String json = fetch(url);
                    // Parsing comes before saving, so malformed JSON throws here and the cache
                    // only ever receives text that built a Kit.
                    final Kit kit = new Kit(new JSONObject(json));
                    new KitCache(context).save(url, json);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didSync(kit);
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, "Kit sync failed for " + url, e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didFailSync(e);
                        }
                    });
                }
            }
        });
    }

    private String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            CommonApi.setRequiredHeaders(conn, config.getApiToken());
            CommonApi.setAnalyticHeaders(conn);
            CommonApi.setDebugHeaders(conn);
            int status = conn.getResponseCode();
            // Only exactly 200 counts as success; a 204 or 304, for example, fails the sync like a
            // 500 would.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Kit request to " + url + " answered HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Copies the body in chunks of up to 4096 bytes until read returns -1 at end of
                // stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the response headers name.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check or the read throws, so the connection is released on
            // every path.
            conn.disconnect();
        }
    }
}
