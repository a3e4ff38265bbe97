/*
 * Adds request headers to an HttpURLConnection for REST calls, with values read from a new
 * DeviceMonitor on each call. DeviceMonitor keeps those values in static fields, which
 * DeviceMonitor.setAppContext fills in. Each public method throws NullPointerException for a null
 * connection before touching it. setRequiredHeaders and setAnalyticHeaders use addRequestProperty,
 * so calling one twice on the same connection sends duplicate values. setDebugHeaders uses
 * setRequestProperty, which replaces earlier values. HttpURLConnection throws
 * IllegalStateException if request properties are set after it connects, so callers must apply
 * these headers before connecting.
 */
package com.radiusnetworks.api;

import android.bluetooth.BluetoothAdapter;

import com.radiusnetworks.device.DeviceMonitor;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;

/** 
 * Utility class for common API headers, used by all REST clients.
 * 
 */
public final class CommonApi {

    private static final String APPLICATION_JSON = "application/json";
    /**
     * The token replaces %s, so a token of abc produces the header value Token token=abc.
     */
    private static final String TOKEN_AUTH = "Token token=%s";

    private static final String ACCEPT_HEADER = "Accept";
    private static final String AUTH_HEADER = "Authorization";
    private static final String APP_ID_HEADER = "RN-AppID";
    private static final String FRAMEWORK_VERSION_HEADER = "RN-FrameworkVersion";
    
    
    private static final String SYS_TIME_HEADER = "RN-SysTime";
    private static final String SYS_TIMEZONE_HEADER = "RN-SysTimeZone";
    private static final String SYS_LOCALE_HEADER = "RN-SysLocale";
    private static final String DEVICE_MODEL_HEADER = "RN-DeviceModel";
    private static final String DEVICE_VERSION_HEADER = "RN-DeviceVersion";
    
    private static final String BLUETOOTH_ENABLED_HEADER = "RN-BluetoothEnabled";
    private static final String BLUETOOTH_AUTH_HEADER = "RN-BluetoothAuthorizationStatus";
    private static final String APP_VERSION_HEADER = "RN-AppVersion";
    private static final String DEVICE_PLATFORM_HEADER = "RN-DevicePlatform";
    
    /**
     * Sent as the Bluetooth authorization status on every request, whatever the device's actual
     * state.
     */
    private static final String BLUETOOTH_AUTH_STATUS = "true";


    /**
     * Sets analytic headers required for every REST client to make an API request
     * 
     * @param conn
     *          {@link HttpURLConnection}
     */
    public static void setAnalyticHeaders(HttpURLConnection conn) {
        if(conn == null)
            throw new NullPointerException("conn cannot be null");
        
        DeviceMonitor monitor = new DeviceMonitor();
        // The app version header shows the unknown placeholder form (unknown-unknown-unknown)
        // until setAppContext has run.
        conn.addRequestProperty(DEVICE_PLATFORM_HEADER, monitor.getPlatform());
        conn.addRequestProperty(BLUETOOTH_ENABLED_HEADER, Boolean.toString(isBluetoothEnabled()));
        conn.addRequestProperty(BLUETOOTH_AUTH_HEADER, BLUETOOTH_AUTH_STATUS);
        conn.addRequestProperty(APP_VERSION_HEADER, monitor.getAppVersion());
    }

    /**
     * Sets debug related analytic headers required for every REST client to make an API request
     * 
     * @param conn
     *          {@link HttpURLConnection}
     */
    public static void setDebugHeaders(HttpURLConnection conn) {
        if(conn == null)
            throw new NullPointerException("conn cannot be null");
        
        DeviceMonitor monitor = new DeviceMonitor();
        // Epoch milliseconds taken when the headers are set, not when the request is actually
        // sent.
        conn.setRequestProperty(SYS_TIME_HEADER, Long.toString(System.currentTimeMillis()));
        conn.setRequestProperty(SYS_TIMEZONE_HEADER, TimeZone.getDefault().getID());
        conn.setRequestProperty(SYS_LOCALE_HEADER, Locale.getDefault().toString());
        conn.setRequestProperty(DEVICE_MODEL_HEADER, monitor.getModel());
        conn.setRequestProperty(DEVICE_VERSION_HEADER, monitor.getBuild());
    }

    /**
     * Sets headers required for every REST client to make an API request
     * 
     * @param conn
     *          {@link HttpURLConnection}
     * @param apiToken
     *          API token, sent as the Authorization header when not empty
     */
    public static void setRequiredHeaders(HttpURLConnection conn, String apiToken) {
        if(conn == null)
            throw new NullPointerException("conn cannot be null");

        DeviceMonitor monitor = new DeviceMonitor();
        // A null or empty token leaves out the Authorization header entirely, so only Accept, app
        // id and framework version are sent.
        if(apiToken != null && apiToken.length() > 0) {
            conn.addRequestProperty(AUTH_HEADER, String.format(TOKEN_AUTH, apiToken));
        }
        
        conn.addRequestProperty(ACCEPT_HEADER, APPLICATION_JSON);
        conn.addRequestProperty(APP_ID_HEADER, monitor.getAppId());
        conn.addRequestProperty(FRAMEWORK_VERSION_HEADER, monitor.getFrameworkVersion());
    }
    
    private static boolean isBluetoothEnabled() {
        boolean isEnabled = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, so false is reported both
        // there and when Bluetooth is switched off.
        if (adapter != null) {
            isEnabled = adapter.isEnabled();
        }
        return isEnabled;
    }
}
