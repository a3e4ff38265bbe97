/*
 * Fetches a URL over HTTP with the web view's cookies for that URL, streams the body into the
 * given file, and reports the outcome once through FileDownloaderInterface. Any IOException,
 * including a malformed URL or a status other than 200, becomes the failure callback instead of
 * the success one. The connection is disconnected on every path, after the callback has been
 * posted.
 */
package com.galtelio.jonasapp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into a given File. The download runs on the calling thread, which must not be
 * the main thread; the result is handed to the listener on the main thread.
 */
public class FileDownloader {

    /**
     * Bytes copied per read; only the count each read returns is written, so a short last read is
     * handled.
     */
    private static final int BUFFER_SIZE = 8192;

    public static void downloadFile(String fileURLstring, final String fileCompletePath, File file, final FileDownloaderInterface fileDownloaderInterface) {
        // Bound to the main looper; posting through it is what moves each callback off the
        // download thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileURLstring).openConnection();

            // The web view's session goes along, so attachments behind the member login download.
            String cookies = CookieManager.getInstance().getCookie(fileURLstring);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, e.g. 404, becomes an IOException with
            // the message "HTTP 404" and takes the failure path below.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode);
            }

            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                // read returns -1 at end of stream, which ends the loop; a 0 would end it too.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                // Closed in finally so a failed read or write still releases both streams before
                // the failure callback is posted.
                outputStream.close();
                inputStream.close();
            }

            // Posted only after both streams are closed, so the listener is told of success once
            // the bytes are written.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fileDownloaderInterface.fileDownloadSuccess(fileCompletePath);
                }
            });

        } catch (IOException e) {
            Log.d("FileDownloader", "downloadFile failed:" + e.getLocalizedMessage() + "|");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fileDownloaderInterface.fileDownloadFailure();
                }
            });

        } finally {
            if (connection != null) {
                // Runs after either callback has been posted; connection is still null only when
                // the URL or openConnection threw.
                connection.disconnect();
            }
        }
    }
}
