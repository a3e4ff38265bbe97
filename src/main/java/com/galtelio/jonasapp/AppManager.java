/*
 * Keeps app-wide state behind static methods plus one lazily made shared instance that holds
 * beacon and notification data. Nearly every method reads mAppContext for resources, preferences
 * or system services, so setAppContext must run before any getter, stored value or the shared
 * instance, whose constructor already loads notifications. Lists, clubs and notifications are
 * saved as JSON text under fixed keys, and unparsable text reads back as empty. Further helpers
 * check web view URLs, copy cookies into the HTTP cookie store, draw barcodes, manage screen wake,
 * timeout and brightness, and send Google Analytics events.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's singleton and settings store. Per-app settings are resources (values/settings.xml),
 * user state is kept in SharedPreferences, and the web session flags live in memory.
 */
public class AppManager {

    /**
     * Name of the private preferences file every stored value shares; renaming it would leave all
     * saved user state behind.
     */
    private static final String PREFERENCES_NAME = "AppManager";

    /**
     * Put before the href of every target="_blank" link by evaluateWebViewForLinkTargetBlank;
     * CHOWebViewClient strips these 7 characters to get the link back.
     */
    private static final String TARGET_BLANK_PREFIX = "target:";

    /**
     * Appended to the stored Encore base URL, so the base is expected to end with "/", e.g. base
     * "X/" gives "X/api/activitytracking/".
     */
    private static final String ENCORE_ACTIVITY_TRACKING_PATH = "api/activitytracking/";
    private static final String ENCORE_SYSADMIN_PATH = "api/sysadmin/";

    // Screen timeout used to turn the screen off again after a beacon check-in woke it.
    private static final int SCREEN_OFF_SHORT_TIMEOUT = 10000;

    private static final String GA_LOG_TAG = "AppManager";

    /**
     * Created by the first getSharedInstance call and kept for the life of the process.
     */
    private static AppManager mSharedInstance;

    /**
     * Used for resources, preferences and system services; set by setAppContext.
     */
    private static Context mAppContext;
    private static Context mMainActivityContext;

    /**
     * Built lazily by getPersistentCookieStore and dropped by setAppContext when the context
     * changes.
     */
    private static PersistentCookieStore mPersistentCookieStore;

    /**
     * Web session flags kept only in memory, so each starts false in a new process.
     */
    private static boolean mDidFinishLoadingPageOnWebView = false;
    private static boolean mDidTapOnWebView = false;
    private static boolean mDidUserLoginStatusChanged = false;

    /**
     * The location whose report AddPhotoActivity edits; kept only in memory, so it is null in a
     * new process until set.
     */
    private static Mapping311 mSelected311Mapping;

    /**
     * Trackers keyed by analytics code, replaced as a whole by updateGoogleAnalyticsTrackers.
     */
    private static Map<String, Tracker> mGoogleAnalyticsTrackers = new HashMap<>();

    /**
     * Held only from turnDeviceScreenOn until releaseScreenWakeLock; null otherwise.
     */
    private static PowerManager.WakeLock mScreenWakeLock;
    /**
     * True only after turnDeviceScreenOn actually woke the screen, so turnDeviceScreenOff changes
     * the timeout only after a wake this class caused.
     */
    private static boolean mDidTurnScreenOn = false;
    /**
     * -1 means nothing saved yet; once saved, the timeout stays for the process, while the
     * brightness values are cleared again when restored.
     */
    private static int mOriginalScreenTimeout = -1;
    private static int mOriginalScreenBrightness = -1;
    private static int mOriginalScreenBrightnessMode = -1;

    // Beacon check-in state (MainActivity).
    public Map<String, Object> beaconsRanged;
    public JSONArray beaconsFromAPI;
    public String beacon_APIAccessToken;

    public PasscodeActivity.PasscodeInputListener passcodeInputListener;

    /**
     * The current user's notifications, filled from preferences by loadNotificationList, which
     * refills this same list object.
     */
    private ArrayList<Notification> mNotificationList;


    private AppManager() {
        beaconsRanged = new HashMap<>();
        beaconsFromAPI = new JSONArray();
        beacon_APIAccessToken = "";
        mNotificationList = new ArrayList<>();
        // Reads preferences and the user id, so mAppContext must already be set when
        // getSharedInstance first runs.
        loadNotificationList();
    }

    public static AppManager getSharedInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new AppManager();
        }
        return mSharedInstance;
    }


    // -----Contexts-----

    // The cookie store belongs to the context it was made with, so a new context gets a new one.
    public static void setAppContext(Context context) {
        // Passing the same context again keeps the existing store.
        if (context != mAppContext) {
            mPersistentCookieStore = null;
        }
        mAppContext = context;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setMainActivityContext(Context context) {
        mMainActivityContext = context;
    }

    public static Context getMainActivityContext() {
        return mMainActivityContext;
    }


    // -----Storage helpers-----

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable by this app only.
        return mAppContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getStoredString(String key) {
        // Missing keys read as "", the same as a stored null.
        return getPreferences().getString(key, "");
    }

    // null is stored as "", so the getters never return null.
    private static void setStoredString(String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        getPreferences().edit().putString(key, value == null ? "" : value).apply();
    }

    private static boolean getStoredBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    private static void setStoredBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private static String getSetting(int resId) {
        // Throws when the id is missing from the app's resources.
        return mAppContext.getResources().getString(resId);
    }


    // -----Targets-----

    public static boolean isClubHouseOnlineAppTarget() {
        // Compares the running package with three fixed names, so one code base can act as each
        // target.
        String packageName = mAppContext.getPackageName();
        return packageName.equals("com.droid.mobile.clubhouseonline")
                || packageName.equals("com.droid.mobile.clubhouseonlineuat")
                || packageName.equals("com.droid.mobile.clubhouseonlinestag");
    }

    public static boolean isPOSonBrowserAppTarget() {
        return mAppContext.getPackageName().equals("com.droid.mobile.posonbrowser");
    }


    // -----Per-app settings-----

    public static String getDomain() {
        return getSetting(R.string.Domain);
    }

    public static String getStartPage() {
        return getSetting(R.string.StartPage);
    }

    public static String getMobileLoginURL() {
        return getSetting(R.string.MobileLoginURL);
    }

    public static String getAppDisplayName() {
        return getSetting(R.string.AppDisplayName);
    }

    public static String getMemberLogoUrl() {
        return getSetting(R.string.MemberLogoUrl);
    }

    public static String getWebService() {
        return getSetting(R.string.WebService);
    }

    public static String getWebAPI() {
        return getSetting(R.string.WebAPI);
    }

    public static String getWebAPI_Secured() {
        return getSetting(R.string.WebAPI_Secured);
    }

    public static String getWebAPI_Auth() {
        return getSetting(R.string.WebAPI_Auth);
    }

    public static String getUserAPI_Secured() {
        return getSetting(R.string.UserAPI_Secured);
    }

    public static boolean shouldGenerateQAScreenshots() {
        return mAppContext.getResources().getBoolean(R.bool.ShouldGenerateQAScreenshots);
    }

    public static boolean getAllowCheckInWhenAppPaused() {
        return mAppContext.getResources().getBoolean(R.bool.AllowCheckInWhenAppPaused);
    }

    public static Typeface get311Font() {
        // With an unknown family name Typeface.create falls back to the default family.
        return Typeface.create(getSetting(R.string.Font311Family), Typeface.NORMAL);
    }

    public static Typeface getLeftMenuFont() {
        return Typeface.create(getSetting(R.string.LeftMenuFontFamily), Typeface.NORMAL);
    }

    public static Typeface getLeftMenuUserFont() {
        return Typeface.create(getSetting(R.string.LeftMenuUserFontFamily), Typeface.NORMAL);
    }

    public static void setAppStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar drawing enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.AppStatusBarColor));
    }


    // -----Encore (activity tracking) API-----

    public static void setEncoreRestApiURL(String url) {
        setStoredString("EncoreRestApiURL", url);
    }

    public static void setEncoreTenantKey(String tenantKey) {
        setStoredString("EncoreTenantKey", tenantKey);
    }

    public static String getEncoreBaseAPI() {
        return getStoredString("EncoreRestApiURL");
    }

    public static String getEncoreActivityTrackingAPI() {
        return getEncoreBaseAPI() + ENCORE_ACTIVITY_TRACKING_PATH;
    }

    public static String getEncoreSysAdminAPI() {
        return getEncoreBaseAPI() + ENCORE_SYSADMIN_PATH;
    }

    public static void setIsActivityTrackingEnabled(boolean enabled) {
        setStoredBoolean("IsActivityTrackingEnabled", enabled);
    }

    public static boolean getIsActivityTrackingEnabled() {
        // Off until stored as true; every other stored flag in this class also defaults to false,
        // except RegisterNotificationOnServer.
        return getStoredBoolean("IsActivityTrackingEnabled", false);
    }

    public static void setProximityKitURL(String url) {
        setStoredString("ProximityKitURL", url);
    }

    public static String getProximityKitURL() {
        return getStoredString("ProximityKitURL");
    }

    public static void setProximityKitToken(String token) {
        setStoredString("ProximityKitToken", token);
    }

    public static String getProximityKitToken() {
        return getStoredString("ProximityKitToken");
    }


    // -----User state-----

    public static void setCHOAuthenticationID(String authenticationID) {
        setStoredString("CHOAuthenticationID", authenticationID);
    }

    public static String getCHOAuthenticationID() {
        return getStoredString("CHOAuthenticationID");
    }

    // A user is logged in while the .ASPXFORMSAUTH id is kept.
    public static boolean getIsUserLoggedInStatus() {
        // Storing null or "" as the id therefore counts as logged out here.
        return !getCHOAuthenticationID().isEmpty();
    }

    public static void setUserID(Integer userID) {
        // putInt unboxes the Integer, so a null id throws.
        getPreferences().edit().putInt("UserID", userID).apply();
    }

    public static Integer getUserID() {
        // 0 when no id is stored, and 0 is then also the suffix of the notification list key.
        return getPreferences().getInt("UserID", 0);
    }

    public static void setUserMemberNumber(String memberNumber) {
        setStoredString("UserMemberNumber", memberNumber);
    }

    public static String getUserMemberNumber() {
        return getStoredString("UserMemberNumber");
    }

    public static void setUsername(String username) {
        setStoredString("Username", username);
    }

    public static String getUsername() {
        return getStoredString("Username");
    }

    public static void setCompanyID(Integer companyID) {
        getPreferences().edit().putInt("CompanyID", companyID).apply();
    }

    public static void setCompanyCode(String companyCode) {
        setStoredString("CompanyCode", companyCode);
    }

    public static String getCompanyCode() {
        return getStoredString("CompanyCode");
    }

    public static void setAppFirstOpenedDate(String date) {
        setStoredString("AppFirstOpenedDate", date);
    }

    public static String getAppFirstOpenedDate() {
        return getStoredString("AppFirstOpenedDate");
    }

    public static void setAppSubDomainList(JSONArray subDomainList) {
        // Kept as JSON text; a null array throws here.
        setStoredString("AppSubDomainList", subDomainList.toString());
    }

    public static JSONArray getAppSubDomainList() {
        String stored = getStoredString("AppSubDomainList");
        try {
            // Empty or unparsable text gives an empty array, so callers never get null.
            return stored.isEmpty() ? new JSONArray() : new JSONArray(stored);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public static void setListTrustedHosts(List<String> trustedHosts) {
        // Saved as a JSON array of strings, e.g. ["h1","h2"].
        setStoredString("ListTrustedHosts", new JSONArray(trustedHosts).toString());
    }

    public static List<String> getListTrustedHosts() {
        List<String> trustedHosts = new ArrayList<>();
        String stored = getStoredString("ListTrustedHosts");
        if (stored.isEmpty()) {
            return trustedHosts;
        }
        // A parse error partway through keeps the hosts read so far.
        try {
            JSONArray jsonArray = new JSONArray(stored);
            for (int i = 0; i < jsonArray.length(); i++) {
                trustedHosts.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trustedHosts;
    }

    public static void setPDFDownloadPermissionStatus(boolean status) {
        setStoredBoolean("PDFDownloadPermissionStatus", status);
    }

    public static boolean getPDFDownloadPermissionStatus() {
        return getStoredBoolean("PDFDownloadPermissionStatus", false);
    }

    public static void setSelected311Mapping(Mapping311 mapping311) {
        mSelected311Mapping = mapping311;
    }

    public static Mapping311 getSelected311Mapping() {
        return mSelected311Mapping;
    }


    // -----Clubs (ClubHouse Online login)-----

    private static void setStoredClubList(String key, List<Club> clubList) {
        // Each club is stored as its own toJSON object inside one array.
        JSONArray jsonArray = new JSONArray();
        for (Club club : clubList) {
            jsonArray.put(club.toJSON());
        }
        setStoredString(key, jsonArray.toString());
    }

    private static List<Club> getStoredClubList(String key) {
        List<Club> clubList = new ArrayList<>();
        String stored = getStoredString(key);
        if (stored.isEmpty()) {
            return clubList;
        }
        // An item that fails to parse ends the loop, returning only the clubs read before it.
        try {
            JSONArray jsonArray = new JSONArray(stored);
            for (int i = 0; i < jsonArray.length(); i++) {
                clubList.add(new Club(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clubList;
    }

    public static void setClubList(List<Club> clubList) {
        setStoredClubList("ClubList", clubList);
    }

    public static List<Club> getClubList() {
        return getStoredClubList("ClubList");
    }

    public static void setPreferredClubList(List<Club> preferredClubList) {
        setStoredClubList("PreferredClubList", preferredClubList);
    }

    public static List<Club> getPreferredClubList() {
        return getStoredClubList("PreferredClubList");
    }

    public static void setLastSelectedClubIndex(Integer index) {
        getPreferences().edit().putInt("LastSelectedClubIndex", index).apply();
    }

    // -1 when no club has been selected yet.
    public static Integer getLastSelectedClubIndex() {
        return getPreferences().getInt("LastSelectedClubIndex", -1);
    }

    public static void setSelectedClub(Club club) {
        // null clears the selection by storing "", which getSelectedClub reads back as null.
        setStoredString("SelectedClub", club == null ? "" : club.toJSON().toString());
    }

    public static Club getSelectedClub() {
        String stored = getStoredString("SelectedClub");
        if (stored.isEmpty()) {
            return null;
        }
        try {
            // Unparsable text also gives null, the same as no selection.
            return new Club(new JSONObject(stored));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    // -----Permission answers-----

    public static void setHasUserRespondedForGoogleAnalyticsPermission(boolean responded) {
        setStoredBoolean("HasUserRespondedForGoogleAnalyticsPermission", responded);
    }

    public static boolean getHasUserRespondedForGoogleAnalyticsPermission() {
        return getStoredBoolean("HasUserRespondedForGoogleAnalyticsPermission", false);
    }

    public static void setHasUserRespondedForWriteSettingsPermission(boolean responded) {
        setStoredBoolean("HasUserRespondedForWriteSettingsPermission", responded);
    }

    public static boolean getHasUserRespondedForWriteSettingsPermission() {
        return getStoredBoolean("HasUserRespondedForWriteSettingsPermission", false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_Bluetooth(boolean responded) {
        setStoredBoolean("HasUserRespondedForActivityTrackingPermission_Bluetooth", responded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_Bluetooth() {
        return getStoredBoolean("HasUserRespondedForActivityTrackingPermission_Bluetooth", false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_Location(boolean responded) {
        setStoredBoolean("HasUserRespondedForActivityTrackingPermission_Location", responded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_Location() {
        return getStoredBoolean("HasUserRespondedForActivityTrackingPermission_Location", false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_WriteSettings(boolean responded) {
        setStoredBoolean("HasUserRespondedForActivityTrackingPermission_WriteSettings", responded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_WriteSettings() {
        return getStoredBoolean("HasUserRespondedForActivityTrackingPermission_WriteSettings", false);
    }


    // -----Push notifications-----

    // The token the messaging service received from Firebase.
    public static void setFirebaseToken(String token) {
        setStoredString("FirebaseToken", token);
    }

    public static String getFirebaseToken() {
        return getStoredString("FirebaseToken");
    }

    // The token last registered with the club server.
    public static void setDeviceToken(String token) {
        setStoredString("DeviceToken", token);
    }

    public static String getDeviceToken() {
        return getStoredString("DeviceToken");
    }

    public static boolean isPushNotificationAllowed() {
        return NotificationManagerCompat.from(mAppContext).areNotificationsEnabled();
    }

    public static void setRegisterNotificationOnServer(boolean shouldRegister) {
        setStoredBoolean("RegisterNotificationOnServer", shouldRegister);
    }

    public static boolean shouldRegisterNotificationOnServer() {
        // true when nothing has been stored yet.
        return getStoredBoolean("RegisterNotificationOnServer", true);
    }

    public ArrayList<Notification> getNotificationList() {
        return mNotificationList;
    }

    public void setNotificationList(ArrayList<Notification> notificationList) {
        // Replaces the held list object, so later loadNotificationList calls refill the new list.
        mNotificationList = notificationList;
    }

    /**
     * Refills the list in place with the notifications saved for the current user, so screens
     * holding the list see the new content.
     */
    public void loadNotificationList() {
        // Cleared first, so an empty or unreadable store leaves an empty list rather than the
        // previous user's items.
        mNotificationList.clear();

        // Stored per user, e.g. user 42 reads "NotificationList_42"; with no stored user the key
        // ends in 0.
        String stored = getStoredString("NotificationList_" + getUserID());
        if (stored.isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(stored);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // Missing fields read as 0, "" and false, and a missing dateCreated becomes
                // Date(0).
                Notification notification = new Notification(item.optInt("userID"), item.optString("url"),
                        item.optString("type"), item.optString("title"), item.optString("text"),
                        item.optString("actionButtonLabel"));
                notification.setReadStatus(item.optBoolean("readStatus"));
                notification.setDateCreated(new Date(item.optLong("dateCreated")));
                mNotificationList.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Saves the list for the current user.
    public void updateUserNotificationList() {
        JSONArray jsonArray = new JSONArray();
        // A failing put ends the loop, and the notifications added before it are still saved.
        try {
            for (Notification notification : mNotificationList) {
                JSONObject item = new JSONObject();
                item.put("userID", notification.getUserID());
                item.put("url", notification.getURL());
                item.put("type", notification.getType());
                item.put("title", notification.getTitle());
                item.put("text", notification.getText());
                item.put("actionButtonLabel", notification.getActionButtonLabel());
                item.put("readStatus", notification.getReadStatus());
                // Saved as milliseconds, the form loadNotificationList turns back into a Date.
                item.put("dateCreated", notification.getDateCreated().getTime());
                jsonArray.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setStoredString("NotificationList_" + getUserID(), jsonArray.toString());
    }


    // -----Device-----

    // Generated once and kept, so the server always sees the same id for this install.
    public static String getDeviceID() {
        String deviceID = getStoredString("DeviceID");
        if (deviceID.isEmpty()) {
            // A random UUID is made only when none is stored.
            deviceID = UUID.randomUUID().toString();
            setStoredString("DeviceID", deviceID);
        }
        return deviceID;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean canWriteToSystemSettings() {
        return Settings.System.canWrite(mAppContext);
    }

    public static int dp2px(int dp) {
        // Uses the system display density, e.g. 16 dp at density 2.75 gives round(44.0) = 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Keeps the screen timeout the device had, so it can be put back later.
    public static int getDeviceScreenTimeout(Context context) {
        // -1 when the setting cannot be read; the first value other than -1 becomes the original
        // for the process.
        int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (mOriginalScreenTimeout == -1) {
            mOriginalScreenTimeout = timeout;
        }
        return timeout;
    }

    // Wakes the screen for a beacon check-in.
    public static void turnDeviceScreenOn() {
        PowerManager powerManager = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
        // Already interactive: no lock is taken and mDidTurnScreenOn stays false, so
        // turnDeviceScreenOff leaves the timeout alone.
        if (powerManager.isInteractive()) {
            return;
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the one-minute timeout
        // releases it if nothing else does first.
        mScreenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "jonasapp:checkin");
        mScreenWakeLock.acquire(TimeUnit.MINUTES.toMillis(1));
        mDidTurnScreenOn = true;
    }

    /**
     * Lets a screen woken by turnDeviceScreenOn go off again: the timeout is shortened for a moment
     * and then put back.
     */
    public static void turnDeviceScreenOff(final Context context) {
        // The lock is released in every case, before checking whether this class woke the screen.
        releaseScreenWakeLock();

        if (!mDidTurnScreenOn) {
            return;
        }
        mDidTurnScreenOn = false;

        // Without write-settings access, or with no original timeout read through
        // getDeviceScreenTimeout, the screen keeps its current timeout.
        if (!canWriteToSystemSettings() || mOriginalScreenTimeout == -1) {
            return;
        }

        // The timeout drops to 10000 ms now and the original is put back 12000 ms later, giving
        // the screen time to go off first.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_SHORT_TIMEOUT);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mOriginalScreenTimeout);
            }
        }, SCREEN_OFF_SHORT_TIMEOUT + 2000);
    }

    /**
     * Cancels a wake without waiting: drops the lock and puts the original timeout back at once.
     */
    public static void resetScreenStatusAndTimeout(Context context) {
        releaseScreenWakeLock();
        mDidTurnScreenOn = false;

        if (canWriteToSystemSettings() && mOriginalScreenTimeout != -1) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mOriginalScreenTimeout);
        }
    }

    private static void releaseScreenWakeLock() {
        // isHeld keeps this from releasing a lock the one-minute timeout already released, which
        // would throw.
        if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
            mScreenWakeLock.release();
        }
        mScreenWakeLock = null;
    }

    // Raises the system brightness (0-255) while a member card is shown; the first call keeps the
    // brightness the device had.
    public static void setDeviceScreenBrightness(int brightness, Context context) {
        if (!canWriteToSystemSettings()) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (mOriginalScreenBrightness == -1) {
            // Either value is -1 when the setting cannot be read.
            mOriginalScreenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1);
            mOriginalScreenBrightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
        }

        // Manual mode is set first, or automatic brightness would keep replacing the value written
        // next.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    // Puts back the brightness kept by setDeviceScreenBrightness; calling it again does nothing.
    public static void setDeviceOriginalScreenBrightness(Context context) {
        if (!canWriteToSystemSettings() || mOriginalScreenBrightness == -1) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, mOriginalScreenBrightness);
        if (mOriginalScreenBrightnessMode != -1) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mOriginalScreenBrightnessMode);
        }

        // Cleared so a later setDeviceScreenBrightness saves the brightness current at that time.
        mOriginalScreenBrightness = -1;
        mOriginalScreenBrightnessMode = -1;
    }


    // -----Web view-----

    public static void setDidFinishLoadingPageOnWebViewStatus(boolean status) {
        mDidFinishLoadingPageOnWebView = status;
    }

    public static boolean getDidFinishLoadingPageOnWebViewStatus() {
        return mDidFinishLoadingPageOnWebView;
    }

    public static void setDidTapOnWebViewStatus(boolean status) {
        mDidTapOnWebView = status;
    }

    public static boolean getDidTapOnWebViewStatus() {
        return mDidTapOnWebView;
    }

    public static void setDidUserLoginStatusChanged(boolean status) {
        mDidUserLoginStatusChanged = status;
    }

    public static boolean getDidUserLoginStatusChanged() {
        return mDidUserLoginStatusChanged;
    }

    // "http://www.club.com/page" gives "club.com/page".
    public static String removeWebViewURLprefixes(String url) {
        String result = url;
        String lowerCaseResult = result.toLowerCase();
        if (lowerCaseResult.startsWith("http://")) {
            result = result.substring(7);
        } else if (lowerCaseResult.startsWith("https://")) {
            result = result.substring(8);
        }
        if (result.toLowerCase().startsWith("www.")) {
            result = result.substring(4);
        }
        return result;
    }

    // true when the URL's host is the app's domain or one of its subdomains.
    public static boolean isWebViewURL_internalDomain(String url) {
        try {
            // The leading dot limits matches to whole labels, e.g. with domain "d" the hosts "d"
            // and "m.d" match but "xd" does not.
            String host = new URL(url).getHost().toLowerCase();
            String domain = getDomain().toLowerCase();
            return host.equals(domain) || host.endsWith("." + domain);
        } catch (MalformedURLException e) {
            // Malformed URLs count as outside the domain.
            return false;
        }
    }

    // true when the URL's host is one of the domains in the list (strings) or a subdomain of one.
    public static boolean isWebViewURL_subDomain(String url, JSONArray subDomainList) {
        String host;
        try {
            host = new URL(url).getHost().toLowerCase();
        } catch (MalformedURLException e) {
            // Malformed URLs match no entry.
            return false;
        }

        for (int i = 0; i < subDomainList.length(); i++) {
            // Blank entries are skipped.
            String domain = subDomainList.optString(i).toLowerCase().trim();
            if (domain.isEmpty()) {
                continue;
            }
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWebViewURL_containsCalendarDownload(String url) {
        String lowerCaseURL = url.toLowerCase();
        // Plain substring checks, so a match can fall anywhere in the URL, the query included.
        return lowerCaseURL.contains(".ics") || lowerCaseURL.contains("addtocalendar");
    }

    public static boolean isWebViewURL_containsPDFAttachmentDownload(String url) {
        return url.toLowerCase().contains(".pdf");
    }

    public static boolean isWebViewURL_containsETSpaymentIntegrationDomain(String url) {
        // The domain comes from resources and is compared lowercase against the whole URL.
        return url.toLowerCase().contains(getSetting(R.string.ETSPaymentIntegrationDomain).toLowerCase());
    }

    public static boolean isWebViewURL_containsTargetBlank(String url) {
        // Links rewritten by evaluateWebViewForLinkTargetBlank begin with this prefix.
        return url.toLowerCase().startsWith(TARGET_BLANK_PREFIX);
    }

    /**
     * Puts TARGET_BLANK_PREFIX before the absolute href of each target="_blank" link on the page,
     * so tapping one reaches shouldOverrideUrlLoading, which opens it in the external browser.
     */
    public static void evaluateWebViewForLinkTargetBlank(WebView webView) {
        // links[i].href is the absolute URL the browser resolved, and the indexOf check skips
        // links already prefixed, so running the script again after more content loads adds no
        // second prefix. Removing target keeps the tap inside the web view, where its client sees
        // the prefixed URL.
        String js = "(function() {" +
                "var links = document.querySelectorAll('a[target=\"_blank\"]');" +
                "for (var i = 0; i < links.length; i++) {" +
                "  var href = links[i].href;" +
                "  if (href && href.indexOf('" + TARGET_BLANK_PREFIX + "') !== 0) {" +
                "    links[i].setAttribute('href', '" + TARGET_BLANK_PREFIX + "' + href);" +
                "    links[i].removeAttribute('target');" +
                "  }" +
                "}" +
                "})();";
        // The script's result is not needed, so no callback is given.
        webView.evaluateJavascript(js, null);
    }

    public static void updateListView(ListView listView, Adapter adapter, Integer position) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Children exist only for visible rows, so the child index is relative to the first
        // visible row, e.g. position 12 with row 10 first visible is child 2; rows off screen give
        // null and are skipped.
        View rowView = listView.getChildAt(position - firstVisiblePosition);
        if (rowView == null) {
            return;
        }
        // Passing the existing row as the view to reuse lets the adapter rebind that one row in
        // place.
        adapter.getView(position, rowView, listView);
    }


    // -----POS on the browser-----

    public static void setJCM_POSonBrowser_BaseUrl(String baseUrl) {
        setStoredString("JCM_POSonBrowser_BaseUrl", baseUrl);
    }

    public static String getJCM_POSonBrowser_BaseUrl() {
        return getStoredString("JCM_POSonBrowser_BaseUrl");
    }

    public static void setJCM_POSonBrowser_TerminalID(String terminalID) {
        setStoredString("JCM_POSonBrowser_TerminalID", terminalID);
    }

    public static String getJCM_POSonBrowser_TerminalID() {
        return getStoredString("JCM_POSonBrowser_TerminalID");
    }

    // "" until both the base URL and the terminal id are set.
    public static String getJCM_POSonBrowser_Url() {
        String baseUrl = getJCM_POSonBrowser_BaseUrl();
        String terminalID = getJCM_POSonBrowser_TerminalID();
        // Both parts are needed, so a partial setup yields "".
        if (baseUrl.isEmpty() || terminalID.isEmpty()) {
            return "";
        }

        try {
            // The terminal id is URL-encoded, e.g. "T 1" becomes "T+1"; UTF-8 is always supported,
            // so the fallback is not reached in practice.
            return baseUrl + "?TerminalID=" + URLEncoder.encode(terminalID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return baseUrl + "?TerminalID=" + terminalID;
        }
    }

    public static void setJCM_POSonBrowser_isAppSuspendedStatus(boolean status) {
        setStoredBoolean("JCM_POSonBrowser_isAppSuspendedStatus", status);
    }

    public static boolean getJCM_POSonBrowser_isAppSuspendedStatus() {
        return getStoredBoolean("JCM_POSonBrowser_isAppSuspendedStatus", false);
    }


    // -----Cookies-----

    // The store every NetworkAction sends with its request.
    public static PersistentCookieStore getPersistentCookieStore() {
        if (mPersistentCookieStore == null) {
            // Tied to mAppContext at creation; setAppContext clears it so the next call builds one
            // for the new context.
            mPersistentCookieStore = new PersistentCookieStore(mAppContext);
        }
        return mPersistentCookieStore;
    }

    public static void clearPersistentCookieStore() {
        getPersistentCookieStore().clear();
    }

    public static void addPersistentCookieStoreCookie(String name, String value) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        // Scoped to the app's domain and path "/", so it goes with requests anywhere on that
        // domain.
        cookie.setDomain(getDomain());
        cookie.setPath("/");
        getPersistentCookieStore().addCookie(cookie);
    }

    // Copies the web view's cookies for the app's domain into the store, so API calls carry the
    // web session.
    public static void loadCookies() {
        // The web view returns the domain's cookies as one "a=1; b=2" string, or null when there
        // are none.
        String cookiesString = CookieManager.getInstance().getCookie(getDomain());
        if (cookiesString == null) {
            return;
        }

        for (String cookie : cookiesString.split(";")) {
            // Splitting only at the first "=" keeps values that contain "=", e.g. "t=a=b" gives
            // name t and value "a=b"; entries without "=" are skipped.
            String[] pair = cookie.split("=", 2);
            if (pair.length == 2) {
                addPersistentCookieStoreCookie(pair[0].trim(), pair[1].trim());
            }
        }
    }

    // Value of key in a "name1=value1; name2=value2" cookie string, or "".
    public static String getCookieValue(String cookiesString, String key) {
        if (cookiesString == null) {
            return "";
        }

        for (String cookie : cookiesString.split(";")) {
            String[] pair = cookie.split("=", 2);
            // Names are compared exactly after trimming, so case matters.
            if (pair.length == 2 && pair[0].trim().equals(key)) {
                return pair[1].trim();
            }
        }
        return "";
    }


    // -----Dates-----

    public static String convertDateToString(Date date, String format) {
        // Uses the device's default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }

    public static long getDaysBetweenDates(Date date1, Date date2) {
        // Whole days from date2 to date1, cut toward zero and negative when date1 is earlier, e.g.
        // 36 hours apart gives 1.
        return TimeUnit.MILLISECONDS.toDays(date1.getTime() - date2.getTime());
    }


    // -----Member card-----

    // null when there is no member number to encode.
    public static Bitmap generateCodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null || contents.isEmpty()) {
            return null;
        }

        // The pixel size is read back from the matrix rather than taken from width and height.
        BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();
        // Row-major pixels: (x, y) sits at y * width + x, e.g. in a 200-wide matrix (3, 2) is
        // index 403.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }


    // -----Google Analytics-----

    public static void setIsAppAllowedForGoogleAnalytics(boolean allowed) {
        setStoredBoolean("IsAppAllowedForGoogleAnalytics", allowed);
    }

    public static boolean getIsAppAllowedForGoogleAnalytics() {
        return getStoredBoolean("IsAppAllowedForGoogleAnalytics", false);
    }

    public static void setGoogleAnalyticsCode_CHO(String code) {
        setStoredString("GoogleAnalyticsCode_CHO", code);
        // Trackers are rebuilt whenever either code changes, so events go to the new code at once.
        updateGoogleAnalyticsTrackers();
    }

    public static void setGoogleAnalyticsCode_Club(String code) {
        setStoredString("GoogleAnalyticsCode_Club", code);
        updateGoogleAnalyticsTrackers();
    }

    // Opt-out follows the user's answer; trackers are made for the codes already stored.
    public static void initGoogleAnalytics() {
        // Opt-out is the inverse of the stored consent, which defaults to false, so analytics
        // stays off until the user allows it.
        setUserOptOutForGoogleAnalytics(!getIsAppAllowedForGoogleAnalytics());
        updateGoogleAnalyticsTrackers();
    }

    public static void setUserOptOutForGoogleAnalytics(boolean optOut) {
        GoogleAnalytics.getInstance(mAppContext).setAppOptOut(optOut);
    }

    // One tracker per non-empty code (the global ClubHouse code and the club's own code).
    private static void updateGoogleAnalyticsTrackers() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mAppContext);
        Map<String, Tracker> trackers = new HashMap<>();
        // Repeated codes are skipped, so when both codes are equal only one tracker sends each
        // event.
        for (String code : new String[] { getStoredString("GoogleAnalyticsCode_CHO"), getStoredString("GoogleAnalyticsCode_Club") }) {
            if (code.isEmpty() || trackers.containsKey(code)) {
                continue;
            }
            // A tracker already made for the code is reused; codes no longer stored drop out when
            // the map is replaced.
            Tracker tracker = mGoogleAnalyticsTrackers.get(code);
            trackers.put(code, tracker != null ? tracker : googleAnalytics.newTracker(code));
        }
        mGoogleAnalyticsTrackers = trackers;
    }

    /**
     * Sends the event to every tracker. Without a label the domain is sent as the label, so the
     * global property can tell the clubs apart.
     */
    public static void sendGoogleAnalyticsEventTracking(String domain, String category, String action, String label, long value) {
        // Checked on every send, so an opt-out set later stops events without rebuilding trackers.
        if (GoogleAnalytics.getInstance(mAppContext).getAppOptOut()) {
            return;
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label != null ? label : domain)
                .setValue(value)
                .build();

        // With no stored codes the map is empty and nothing is sent.
        for (Tracker tracker : mGoogleAnalyticsTrackers.values()) {
            Log.d(GA_LOG_TAG, "sendGoogleAnalyticsEventTracking category:" + category + "|action:" + action + "|");
            tracker.send(event);
        }
    }
}
