/*
 * Runs the app's main screen: a left drawer menu beside one shared BrowserFragment, with app-wide
 * state kept in AppManager's static and shared-instance fields. On create it either builds a fixed
 * two-item menu for the POS-on-browser target, or sets up push notifications and menu handlers;
 * otherwise each onResume asks the server for menu items. Server replies come back through the
 * NetworkActionInterface callbacks, which branch on an identifier string. The GetMobileMenuItems
 * reply rebuilds the menu, stores the user's details and starts or stops beacon activity tracking.
 * ProximityManager ranging callbacks then start a timed token, beacon-list and check-in chain.
 * Push broadcasts and "choshowmessage" intents become Notification objects, which are shown as
 * dialogs according to their type.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galtelio.jonasapp.ExternalLibraries.foreground.Foreground;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import cz.msebera.android.httpclient.util.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for three sources: NetworkAction requests started with
 * startRequest(this), app-wide foreground and background changes from Foreground, and beacon
 * events from ProximityManager. Most state lives in AppManager rather than here, so many methods
 * read and write the same static settings.
 */
public class MainActivity extends BaseActivity implements NetworkActionInterface, Foreground.Listener, ProximityManagerInterface {

    /**
     * shouldRetryFetchDataFromServer refuses once the counter reaches this value, so a single
     * fetch can send at most two extra menu requests after the first.
     */
    private final static int MAX_RETRY_FETCH_DATA_FROM_SERVER = 2;

    /**
     * Passed to GetDomainList when a notification URL must be checked; the request-code callbacks
     * compare against it before calling checkNotificationURLIfSubDomain.
     */
    public static final int REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST = 2;


	// -----Fields-----

    private DrawerLayout mDrawer;
    /**
     * Backing list of the drawer adapter. It is cleared and refilled in place by
     * generatePOSMenuItems and the GetMobileMenuItems reply, and the click positions,
     * mSelectedRowIndex and the QA walk all index into it.
     */
    public List<SideMenuItem> mMenuItemsList;
    /**
     * Replaced on every reloadSideMenuList call and passed to AppManager.updateListView to redraw
     * single rows.
     */
    private SideMenuListAdapter mMenuItemsAdapter;
    private ListView mMenuItemsListView;

    /**
     * Set to the shared browser fragment in setupFragments.
     */
    private Fragment mCurrentFragment;
    /**
     * Static so getBrowserView can return the same fragment to any caller; it is created lazily on
     * first request and then reused for the life of the process.
     */
    private static BrowserFragment mBrowserView;

    /**
     * Position of the highlighted drawer row. It is set to 0 by initVariables and after each menu
     * load, and updated by the click handler and highlightSideMenuItem.
     */
    private Integer mSelectedRowIndex;
    
    private View mMenuButton;
    private TextView mTxtUsername;
    
    private ProximityManager mProximityManager;
    /**
     * Guards startActivityTracking and stopActivityTracking so each acts only when the state
     * actually changes.
     */
    private boolean mProximityManager_isRunning = false;

    /**
     * Next menu position that the QA logo tap will open; it is reset to 0 when the login status
     * changes while QA screenshots are on.
     */
    private Integer mAutomation_menuItemIndex = 0;
    /**
     * When true, the next QA logo tap scrolls the current page instead of opening the next item.
     */
    private boolean mAutomation_scrollWebviewPageToBottom = false;
    /**
     * These three flags are false, so onCreate takes the normal branch; setting one makes onCreate
     * open just that screen.
     */
    private boolean mTestChooseLocationPage = false;
    private boolean mTestAddPhotoPage = false;
    private boolean mTestMemberCardPage = false;
    /**
     * Gates the location permission request and setupLocationManager in onCreate and stopping
     * updates in onStop.
     */
    private boolean mImplementLocationManager = false;

    /**
     * Returned by Foreground when this activity subscribes; onDestroy unbinds it.
     */
    private Foreground.Binding _mForegroundListenerBinding;

    /**
     * Assigned only by setupLocationManager.
     */
    private CustomLocationManager locationManager;
    /**
     * Last notification passed to a handleNotification_ method; checkNotificationURLIfSubDomain
     * reads its URL once the domain list request answers.
     */
    private Notification mNotif;
    /**
     * Created in setupPushNotifications, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Each of these three dialog fields is assigned when its prompt is first built and is not
     * cleared afterwards, so each prompt is shown at most once per activity instance.
     */
    private AlertDialog mAlertLocationServicePermission;
    private AlertDialog mAlertBluetoothServicePermission;
    private AlertDialog mAlertWriteSettingsPermission;

    /**
     * Number of retries already sent for the current menu fetch; fetchDataFromServer(true) resets
     * it.
     */
    private int mRetryFetchDataFromServerCount = 0;


	// -----Methods-----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the result of the location-services prompt started by CustomLocationManager is
        // forwarded; other request codes, such as 200 from the write-settings screen, are not
        // acted on.
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("MainActivity", "test onActivityResult");

        // result of the location services prompt
        if (requestCode == CustomLocationManager.REQUEST_CHECK_SETTINGS) {
            locationManager
                    .handleUserResponseFromLocationServicesPrompt(resultCode);
        }
    }

    /**
     * Prepares AppManager, records the first launch, and subscribes to foreground changes. In the
     * normal branch it then builds the drawer, header handlers and browser fragment, after which
     * the POS target, the logged-out login screen, the optional location setup and a delayed
     * analytics sync follow in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // do not change the order
        Log.d("MainActivity", "test onCreate");
		super.onCreate(savedInstanceState);
        // The application context goes to AppManager ahead of every other AppManager call in this
        // method.
        AppManager.setAppContext(getApplicationContext());
        AppManager.getSharedInstance();
        AppManager.setAppStatusBarColor(this);

        // The first-opened date is written only while the stored value is empty, so later launches
        // keep the original. It is local time formatted as yyyyMMdd_HHmmss.
        if ( TextUtils.isEmpty( AppManager.getAppFirstOpenedDate() ) ) {
            String currDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            AppManager.setAppFirstOpenedDate(currDateTime);
        }

        AppManager.setMainActivityContext(this);
        // Reads the current screen timeout here; onDestroy calls resetScreenStatusAndTimeout to
        // put it back.
        AppManager.getDeviceScreenTimeout(this);
        addForegroundListener();

        AppManager.initGoogleAnalytics();

        // Both dialog buttons record that the user answered, so this prompt appears only until the
        // first answer.
        if ( !AppManager.getHasUserRespondedForGoogleAnalyticsPermission() ) {
            promptUserForGoogleAnalyticsPermission();
        }

        // Each test branch starts one screen and skips everything below, so no layout, menu,
        // fragment or push setup takes place.
        if (mTestChooseLocationPage) {

            Intent i = new Intent(this, ChooseLocationActivity.class);
            startActivity(i);

        } else if (mTestAddPhotoPage) {

            Intent i = new Intent(this, AddPhotoActivity.class);
            startActivity(i);

        } else if (mTestMemberCardPage) {

            Intent i = new Intent(this, MemberCardActivity.class);
            startActivity(i);

        } else {

            setContentView(R.layout.main);

            // Marks the push token as needing registration, so the next
            // registerPushNotificationTokenInCHO call sends it to the server.
            AppManager.setRegisterNotificationOnServer(true);

            // When the permission dialog is shown, push setup is deferred to the request-code 108
            // result; when no dialog was needed it runs right away.
            boolean requestPostNotificationsPermissionSuccess = requestPostNotificationsPermission();
            if ( !requestPostNotificationsPermissionSuccess ) {
                setupPushNotifications();
            }

            mMenuItemsList = new ArrayList<>();

            mDrawer = (DrawerLayout)findViewById( R.id.drawer_layout );

            mMenuItemsListView = (ListView) findViewById(R.id.LeftMenuList);
            // Single choice mode lets the list track one checked row, matching the one highlighted
            // SideMenuItem.
            mMenuItemsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mMenuItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                    // The drawer starts closing first and the chosen action runs 500 ms later, so
                    // the new page or screen appears after the drawer has begun to close.
                    mDrawer.closeDrawer(Gravity.START);
                    mDrawer.postDelayed( new Runnable() {

                        public void run() {

                            // string value can be an URL or function call depending on the string value of string function
                            final SideMenuItem selectedItem = (SideMenuItem) view.getTag();
                            String value		= selectedItem.getValue();
                            String function		= selectedItem.getFunction();
                            String text 		= selectedItem.getText();

                            // An analytics event is sent for every tap before dispatch, including
                            // taps that open other screens or do nothing.
                            AppManager.sendGoogleAnalyticsEventTracking( AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + text, null, 0 );

                            // The function is matched in lowercase after trimming; an unmatched
                            // function skips the dispatch and only changes the highlight.
                            function = function.toLowerCase().trim();
                            switch ( function ) {

                                // The link opens in another app, so the tapped row must not stay
                                // selected: it is unselected, the previously selected row is
                                // reselected, and the return skips the highlight step at the end.
                                case "external":

                                    Uri uri = Uri.parse( value );
                                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                                    startActivity( intent );

                                    // unhighlight selected menu item
                                    toggleMenuItemIfSelected( false, position );
                                    AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, position );

                                    // restore previous selected row
                                    AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                    toggleMenuItemIfSelected( true, mSelectedRowIndex );

                                    return;

                                case "internal":

                                    // Loads inside the shared fragment and falls through to
                                    // highlight the tapped row.
                                    mBrowserView.loadURL( value );
                                    break;

                                case "native":

                                    // Native values are matched case-insensitively, so "Report a
                                    // Problem" and " report a problem " select the same case.
                                    value = value.toLowerCase().trim();
                                    switch ( value ) {

                                        case "report a problem":

                                            Intent chooseLocationIntent = new Intent(MainActivity.this, ChooseLocationActivity.class);
                                            startActivity(chooseLocationIntent);

                                            // unhighlight selected menu item
                                            toggleMenuItemIfSelected( false, position );
                                            AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, position );

                                            // restore previous selected row
                                            AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                            toggleMenuItemIfSelected( true, mSelectedRowIndex );

                                            return;

                                        case "settings":

                                            // Outside the POS target this entry does nothing, and
                                            // returning leaves the highlight unchanged.
                                            if ( !AppManager.isPOSonBrowserAppTarget() ) {
                                                return;
                                            }

                                            Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                            startActivity(settingsIntent);

                                            // unhighlight selected menu item
                                            toggleMenuItemIfSelected( false, position );
                                            AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, position );

                                            // restore previous selected row
                                            AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                            toggleMenuItemIfSelected( true, mSelectedRowIndex );

                                            return;

                                        case "notification":
                                        case "notifications":

                                            Intent notificationsIntent = new Intent(MainActivity.this, NotificationsActivity.class);
                                            startActivity(notificationsIntent);

                                            // unhighlight selected menu item
                                            toggleMenuItemIfSelected( false, position );
                                            AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, position );

                                            // restore previous selected row
                                            AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                            toggleMenuItemIfSelected( true, mSelectedRowIndex );

                                            return;

                                        case "member barcode":

                                            Intent memberCardIntent = new Intent( MainActivity.this, MemberCardActivity.class );
                                            startActivity( memberCardIntent );

                                            // unhighlight selected menu item
                                            toggleMenuItemIfSelected(false, position);
                                            AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, position );

                                            // restore previous selected row
                                            AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                            toggleMenuItemIfSelected( true, mSelectedRowIndex );

                                            return;

                                        // Logout clears the session and marks the push token for
                                        // registration again. The ClubHouseOnline target then
                                        // shows the login screen, while other targets refetch the
                                        // menu and load the start page; the logout row is then
                                        // highlighted.
                                        case "logout":
                                            logoutUser();
                                            AppManager.setRegisterNotificationOnServer(true);
                                            if (AppManager.isClubHouseOnlineAppTarget()) {
                                                displayLoginPage();
                                            } else {
                                                fetchDataFromServer();
                                                mBrowserView.loadURL(AppManager.getStartPage());
                                            }
                                            break;

                                        case "login":

                                            // Sets the registration flag so the push token is sent
                                            // again once the login completes.
                                            AppManager.setRegisterNotificationOnServer(true);

                                            // The mobile login URL opens in the shared browser.
                                            String url = AppManager.getMobileLoginURL();
                                            mBrowserView.loadURL(url);
                                            break;
                                    }
                                    break;
                            }

                            // highlight selected menu item
                            toggleMenuItemIfSelected( true, position );

                            if ( mSelectedRowIndex != position ) {

                                // unhighlight previous selected row
                                AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);
                                toggleMenuItemIfSelected( false, mSelectedRowIndex );

                                mSelectedRowIndex = position;
                            }
                        }
                    }, 500);
                }
            });

            // The header button opens the drawer; in QA screenshot mode it closes the drawer again
            // after 6000 ms.
            mMenuButton = findViewById( R.id.HeaderHamburger );
            mMenuButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mDrawer.openDrawer(Gravity.START);

                    // for QA screenshot purposes
                    boolean shouldGenerateQAScreenshots = AppManager.shouldGenerateQAScreenshots();
                    if ( shouldGenerateQAScreenshots ) {

                        mDrawer.postDelayed( new Runnable() {
                            public void run() {
                                mDrawer.closeDrawer(Gravity.START);
                            }
                        }, 6000 );
                    }
                }
            } );

            // for QA screenshot purposes
            boolean shouldGenerateQAScreenshots = AppManager.shouldGenerateQAScreenshots();
            // In QA mode each logo tap alternates between opening the next menu item and scrolling
            // that page to the bottom. For example, with item 0 internal, tap one loads it and
            // sets the flag, tap two scrolls and clears it, and tap three opens item 1. A native
            // item other than "login" leaves the flag false, so the next tap moves straight on.
            if ( shouldGenerateQAScreenshots ) {

                ImageView HeaderLogo = (ImageView) findViewById( R.id.HeaderLogo );
                HeaderLogo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // resets the webview page to top first upon clicking the logo
                        if (!mAutomation_scrollWebviewPageToBottom) {

                            // Stops once every item has been visited.
                            if (mAutomation_menuItemIndex >= mMenuItemsList.size())
                                return;

                            SideMenuItem item = mMenuItemsList.get(mAutomation_menuItemIndex);
                            String value = item.getValue().toLowerCase().trim();
                            String function = item.getFunction().toLowerCase().trim();

                            switch (function) {

                                case "internal":

                                    mAutomation_scrollWebviewPageToBottom = true;

                                    // The original value is loaded; the lowercased copy above is
                                    // used only for matching.
                                    value = item.getValue();
                                    mBrowserView.loadURL(value);
                                    break;

                                case "native":

                                    switch (value) {

                                        case "login":

                                            mAutomation_scrollWebviewPageToBottom = true;

                                            String url = AppManager.getMobileLoginURL();
                                            mBrowserView.loadURL(url);
                                            break;
                                    }
                                    break;

                                // External items are not opened, but the flag is still set so the
                                // next tap scrolls the current page and the walk keeps
                                // alternating.
                                case "external":

                                    mAutomation_scrollWebviewPageToBottom = true;
                                    break;
                            }

                            mAutomation_menuItemIndex++;
                        }
                        // scrolls to the bottom of webview page
                        else {

                            // Clears the flag so the following tap moves on to the next item.
                            mAutomation_scrollWebviewPageToBottom = false;

                            // Animates both the document and any element with data-role="page" to
                            // scrollTop 10000 px, which reaches the end of most pages. It needs
                            // jQuery on the loaded page; without it the script has no effect.
                            String jsScrollWebViewPageToBottom = "jQuery(function(){" +
                                    "jQuery('html, body').animate({scrollTop: 10000}, 'slow');" +
                                    "jQuery('[data-role=\"page\"]').animate({" +
                                    "scrollTop:10000" +
                                    "   }, 'slow');" +
                                    "});";
                            mBrowserView.loadJavascript(jsScrollWebViewPageToBottom);
                        }
                    }
                });
            }

            // Selection starts at row 0, the persistent cookie store is seeded with the current
            // auth ID, and only then is the browser fragment added.
            initVariables();
            setupPersistentCookieStore();
            setupFragments();

            // ----- ONLY FOR P.O.S. ON BROWSER APP - BEGIN -----
            if ( AppManager.isPOSonBrowserAppTarget() ) {

                // The POS target runs full screen with the header hidden and a fixed menu. Its
                // return skips the login check, location setup and analytics sync below.
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
                FrameLayout HeaderFrameLayout = findViewById(R.id.HeaderFrameLayout);
                HeaderFrameLayout.setVisibility(View.GONE);

                generatePOSMenuItems();
                reloadSideMenuHeaderView();
                reloadSideMenuList();

                LinearLayout contentFrameLayout = findViewById(R.id.ContentFrameLayout);
                // The page-not-found view is prepared inside the content layout here; onResume
                // shows or removes it.
                super.setupViewForPageNotFoundError(contentFrameLayout);

                return;
            }
            // ----- ONLY FOR P.O.S. ON BROWSER APP - END -----

            if ( AppManager.isClubHouseOnlineAppTarget() ) {

                // A logged-out user on the ClubHouseOnline target gets LoginActivity on top of
                // this screen.
                boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();
                if ( !isUserLoggedIn ) {
                    displayLoginPage();
                }

            }

            if (mImplementLocationManager) {

                // Request code 13 matches the onRequestPermissionsResult case that starts location
                // updates once access is granted.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 13);
                setupLocationManager();
            }

            // sync app with server
            new Handler().postDelayed( new Runnable() {
                public void run() {
                    fetchGoogleAnalyticsTrackingCodes();
                }
            }, 3000 );
        }
    }

    /**
     * Back first closes an open drawer; only when it is already closed does the default handling
     * leave the activity.
     */
    @Override
	public void onBackPressed() {
		
		DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
		if ( drawer.isDrawerOpen( Gravity.START ) ) {

			drawer.closeDrawer(Gravity.START);

		} else {
	    	super.onBackPressed();
		}
    }
	
	/**
	 * Only passes the change to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Undoes the onCreate subscription and restores the screen state that AppManager recorded
	 * there.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("MainActivity", "test onDestroy");

        removeForegroundListener();

        AppManager.resetScreenStatusAndTimeout(this);
    }

    /**
     * Intents delivered to the running activity get the same "choshowmessage" handling that
     * onPostCreate gives the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
    	
    	// this method is called before onResume()

        Log.d("MainActivity", "test onNewIntent");

        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("choshowmessage")) {
                    handleIntent_CHOShowMessage(intent);
                }
            }
        }
    }


    /**
     * Pairs with the three registrations in onResume, so broadcasts arrive only while this screen
     * is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MainActivity", "test onPause");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }
    
    /**
     * The launch intent is handled after onCreate has finished, so the layout exists before a
     * notification dialog is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    	// this method is called after onCreate()
        Log.d("MainActivity", "test onPostCreate");

    	Intent intent = getIntent();
    	
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("choshowmessage")) {
                    handleIntent_CHOShowMessage(intent);
                }
            }
        }
    }

    /**
     * Code 13 comes from onCreate's location request, 105 from activity-tracking location access
     * and 108 from the notification permission. Other codes, such as 106 for Bluetooth, match no
     * case and are ignored.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        switch ( requestCode ) {

            case 13:
                {
                    // The result arrays can be empty if the request is interrupted, which counts as
                    // denial. Each case reads only the first entry because each request asks for a
                    // single permission.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        locationManager.startUpdatingLocation();
                    }
                }
                break;

            case 105:
                {
                    // Recording the answer whatever it was stops
                    // promptUserForActivityTrackingPermission_Location from asking again.
                    AppManager.setHasUserRespondedForActivityTrackingPermission_Location( true );

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // With access granted, the next step checks whether the GPS provider is on
                        // and, if not, offers the location settings.
                        promptUserForLocationServicesPermission();

                    } else {

                        String message = "Since location access has not been granted, this app will not be able to use your current location to determine where you are when coming in contact with proximity beacons. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                        new AlertDialog.Builder(this)
                                .setTitle("Functionality Limited")
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton("Dismiss", null)
                                .show();
                    }
                }
                break;

            case 108:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            	        // Runs the push setup that onCreate deferred while the dialog was open.
            	        setupPushNotifications();

                    } else {

                        String message = "Since post notifications permission has not been granted, this app will not be able to receive push notifications. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Notifications\".";
                        new AlertDialog.Builder(this)
                                .setTitle("Functionality Limited")
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton("Dismiss", null)
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * Chooses the refresh by app target, then registers the push receiver. For POS, a suspended
     * app reloads its saved URL; otherwise the menu's first item is synced with the saved URL and
     * the error view is shown or removed. For example, a changed URL with both base URL and
     * terminal ID set loads the new page and removes the error view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivity", "test onResume");

        if ( AppManager.isPOSonBrowserAppTarget() ) {

            boolean shouldReopenPOSwebsite = AppManager.getJCM_POSonBrowser_isAppSuspendedStatus();

            if ( shouldReopenPOSwebsite ) {

                String posURL = AppManager.getJCM_POSonBrowser_Url();

                mBrowserView.loadURL( posURL );
                // Clears the suspended flag so the next resume takes the sync branch.
                AppManager.setJCM_POSonBrowser_isAppSuspendedStatus( false );

            } else {

                boolean posURLchanged = reloadPOSWebViewURL();

                String baseURL = AppManager.getJCM_POSonBrowser_BaseUrl();
                String terminalID = AppManager.getJCM_POSonBrowser_TerminalID();
                // A missing base URL or terminal ID shows the error view whether or not the URL
                // changed.
                if ( baseURL.isEmpty() || terminalID.isEmpty() ) {

                    displayViewForPageNotFoundError();

                } else {

                    if ( posURLchanged ) {
                        removeDisplayedViewForPageNotFoundError();
                    }
                }
            }

        } else if ( AppManager.isClubHouseOnlineAppTarget() ) {

            // The ClubHouseOnline target refreshes only for a logged-in user; other non-POS
            // targets refresh on every resume.
            boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();
            if ( isUserLoggedIn ) {

                fetchDataFromServer();

            }

        } else {

            fetchDataFromServer();
        }

        // Register to receive message on the below notifications
        // 1) when registration for push notifications is a success
        // 2) when an error has occurred during registration for push notifications
        // 3) when a push notification has been received
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("choshowmessage"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.w("MainActivity", "test onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.w("MainActivity", "test onStop");

        // Location updates are stopped only when the feature flag enabled them.
        if (mImplementLocationManager) {
            locationManager.stopUpdatingLocation();
        }
    }

    @Override
    public void onBecameBackground() {

        Log.d("MainActivity", "onBecameBackground");
    }

    /**
     * Logged-out ClubHouseOnline users send nothing. Everyone else has the analytics opt-out
     * synced with the stored permission before an "App Opened" event is sent, so the event
     * respects the current choice.
     */
    @Override
    public void onBecameForeground() {

        Log.d("MainActivity", "onBecameForeground");

        boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();
        if ( AppManager.isClubHouseOnlineAppTarget() && !isUserLoggedIn ) {
            return;
        }

        AppManager.setUserOptOutForGoogleAnalytics(  !AppManager.getIsAppAllowedForGoogleAnalytics() );
        AppManager.sendGoogleAnalyticsEventTracking( AppManager.getDomain(), "Mobile App Opens", "App Opened", null, 0 );
    }

    /**
     * Foreground is reached through the Application, so it reports app-wide transitions rather
     * than this activity's own lifecycle.
     */
    private void addForegroundListener() {

        _mForegroundListenerBinding = Foreground.get( getApplication() ).addListener( this );
    }

    private void removeForegroundListener() {

        _mForegroundListenerBinding.unbind();
    }

    // ***** ProximityManagerInterface delegate implementations start *****
    @Override
    public void didEnterRegion( ProximityKitBeaconRegion region ) {
    }
    /**
     * Region entry and exit need no action; check-ins are driven by the ranging callback below.
     */
    @Override
    public void didExitRegion( ProximityKitBeaconRegion region ) {
    }
    /**
     * AppManager's beaconsRanged map holds a counter per beacon key, built as id1_id2_id3. A
     * sighting of an unknown beacon stores 1 and starts a check-in. A sighting of a known beacon
     * resets it to 1. Empty ranging rounds increment the counter and drop the entry at the
     * threshold, after which the next sighting checks in again.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {

        if ( beacons.size() == 0 ) {

            // With no beacons, the key is built from the region's identifiers, so it only matches
            // a stored entry whose beacon ids equal the region's ids.
            String beaconRangedKey = region.getId1().toString() + "_" + region.getId2().toString() + "_" + region.getId3().toString();

            AppManager am = AppManager.getSharedInstance();
            Map<String, Object> beaconsRangedMap = am.beaconsRanged;

            Integer beaconsRanged_count = 0;
            if ( beaconsRangedMap.get( beaconRangedKey ) != null ) {
                beaconsRanged_count = (Integer) beaconsRangedMap.get( beaconRangedKey );
            }

            // An unknown key has nothing to count down.
            if ( beaconsRanged_count == 0 ) {
                return;
            }

            // Six by default: after a sighting stores 1, five empty rounds raise the count to 6
            // and remove the entry. With check-in allowed while paused the threshold is 2, so one
            // empty round removes it.
            int countRangedAfterHowManyExitRegionCalls = 6;

            boolean allowCheckInWhenAppPaused = AppManager.getAllowCheckInWhenAppPaused();
            if ( allowCheckInWhenAppPaused ) {
                countRangedAfterHowManyExitRegionCalls = 2;
            }

            beaconsRanged_count++;
            if ( beaconsRanged_count >= countRangedAfterHowManyExitRegionCalls ) {

                beaconsRangedMap.remove( beaconRangedKey );

            } else {

                beaconsRangedMap.put( beaconRangedKey, beaconsRanged_count );
            }

            return;
        }

        AppManager am = AppManager.getSharedInstance();
        Map<String, Object> beaconsRangedMap = am.beaconsRanged;

        // The first beacon the collection yields is used, so the collection's iteration order
        // decides which beacon checks in.
        ProximityKitBeacon closestBeacon = beacons.iterator().next();
        final String beaconRangedKey = closestBeacon.getId1().toString() + "_" + closestBeacon.getId2().toString() + "_" + closestBeacon.getId3().toString();

        // The beacon's "alias" attribute becomes the device code sent in the check-in.
        final String beaconAlias = closestBeacon.getAttributes().get( "alias" );

        Integer beaconsRanged_count = 0;
        if ( beaconsRangedMap.get( beaconRangedKey ) != null ) {
            beaconsRanged_count = (Integer) beaconsRangedMap.get( beaconRangedKey );
        }

        if ( beaconsRanged_count == 0 ) {

            beaconsRangedMap.put( beaconRangedKey, 1 );

            // The screen is turned on here; either outcome of the check-in request turns it off
            // again in the network callbacks.
            AppManager.turnDeviceScreenOn();

            // The handlers are created on the UI thread, which has a looper. The steps run at 0,
            // 3000 and 6000 ms: token, then beacon list using the token, then check-in using both.
            // A reply that arrives late makes the next step return early on an empty token or
            // list.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed( new Runnable() {
                        public void run() {
                            beacon_GetAuthenticationToken();
                        }
                    }, 0 );

                    new Handler().postDelayed( new Runnable() {
                        public void run() {
                            beacon_GetAllBeacons();
                        }
                    }, 3000 );

                    final String beacon_DeviceCode = beaconAlias;
                    new Handler().postDelayed( new Runnable() {
                        public void run() {
                            beacon_CheckInEncoreActivityTracking( beacon_DeviceCode );
                        }
                    }, 6000 );
                }
            } );

        } else {

            // A beacon already counted is reset to 1, so its empty-round countdown starts over.
            beaconsRangedMap.put( beaconRangedKey, 1 );
        }
    }
    // ***** ProximityManagerInterface delegate methods implementations end *****

    public static BrowserFragment getBrowserView( Context context ) {

        // Created once, with the StartPage string resource passed as the "webViewURLToLoad"
        // argument; later calls return the existing fragment whatever context they pass.
        if ( mBrowserView == null ) {

            String startPage = context.getResources().getString( R.string.StartPage );
            Bundle bundle = new Bundle();
            bundle.putString( "webViewURLToLoad", startPage );

            mBrowserView = new BrowserFragment();
            mBrowserView.setArguments( bundle );
        }

        return mBrowserView;
    }

    // ***** NetworkActionInterface delegate implementations start *****
    @Override
    public void networkActionFailure( String responseString, String identifier, Throwable throwable ) {

        // Only a failed check-in needs handling: it turns the screen back off, matching the
        // success path.
        Log.d( "MainActivity", "networkActionFailure onFailure identifier:" + identifier + "|" );
        Log.d( "MainActivity", "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|" );

        switch( identifier ) {

            case "CheckInEncoreActivityTracking":

                AppManager.turnDeviceScreenOff(this);
                break;
        }
    }
    @Override
    public void networkActionSuccess( String responseString, String identifier ) {

        Log.d( "MainActivity", "networkActionSuccess onSuccess identifier:" + identifier + "|" );
        // the authentication token response carries an access token and is not logged
        if ( !"GetAuthenticationToken".equals( identifier ) ) {
            Log.d( "MainActivity", "networkActionSuccess onSuccess responseString:" + responseString + "|" );
        }

        // Placeholders; each case below replaces them with parsed content.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        Integer length_int = 0;

        try {

            switch( identifier ) {

                // The token is kept on the shared instance for the beacon list and check-in
                // requests; optString gives an empty string when "access_token" is missing, which
                // those requests treat as having no token.
                case "GetAuthenticationToken":

                    jsonObject = new JSONObject( responseString );

                    AppManager am = AppManager.getSharedInstance();
                    am.beacon_APIAccessToken = jsonObject.optString( "access_token" );

                    break;

                // The whole beacon list from the server replaces the previous one.
                case "GetAllBeacons":

                    jsonArray = new JSONArray( responseString );

                    AppManager am2 = AppManager.getSharedInstance();
                    am2.beaconsFromAPI = jsonArray;

                    break;

                case "CheckInEncoreActivityTracking":

                    AppManager.turnDeviceScreenOff(this);

                    break;

                // The company code stored here is required by the check-in request.
                // "GetCompanySetting" is also handled in the request-code success callback, where
                // the reply supplies analytics codes instead.
                case "GetCompanySetting":

                    jsonObject = new JSONObject( responseString );

                    Integer companyId = jsonObject.optInt( "companyId" );
                    String companyCode = jsonObject.optString( "companyCode" );

                    AppManager.setCompanyID( companyId );
                    AppManager.setCompanyCode( companyCode );

                    break;

                // Handles the menu reply, which carries the menu items and the user's ID, number
                // and name. It may first retry; a status change with a logged-in user triggers a
                // domain list and analytics fetch. It then refreshes company settings, rebuilds
                // the list, stores the user fields and configures tracking, before the menu is
                // redrawn or an error shown.
                case "GetMobileMenuItems":

                    // When a retry was sent, this reply is discarded and the next one is processed
                    // instead.
                    boolean shouldRetry = shouldRetryFetchDataFromServer(responseString);
                    if ( shouldRetry ) {
                        return;
                    }

                    boolean didUserLoginStatusChange = AppManager.getDidUserLoginStatusChanged();
                    boolean isUserLoggedInStatus = AppManager.getIsUserLoggedInStatus();

                    // for QA screenshot purposes
                    boolean shouldGenerateQAScreenshots = AppManager.shouldGenerateQAScreenshots();
                    if ( shouldGenerateQAScreenshots ) {

                        if (didUserLoginStatusChange)
                            mAutomation_menuItemIndex = 0;
                    }

                    // Resetting the flag makes the domain list and analytics sync run once per
                    // login, not on every later menu reply.
                    if ( didUserLoginStatusChange && isUserLoggedInStatus ) {

                        AppManager.setDidUserLoginStatusChanged( false );

                        // ----- MOBILE APP NOTIFICATION HANDLING - BEGIN -----

                        String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();

                        Map<String, Object> requestParams = new HashMap<>();
                        requestParams.put("ASPXFORMSAUTH", ASPXFORMSAUTH);
                        // Built without REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST, so the
                        // reply only stores the domain list and opens no notification.
                        NetworkAction actionRequest = new NetworkAction.GetDomainList(requestParams);
                        actionRequest.startRequest( this );

                        // sync app with server (if necessary)
                        fetchGoogleAnalyticsTrackingCodes();

                        // ----- MOBILE APP NOTIFICATION HANDLING - END -----
                    }

                    // Company settings are refreshed with every menu reply for a logged-in user.
                    if ( isUserLoggedInStatus ) {

                        getCompanySettings();
                    }

                    Log.d( "MainActivity", "jsonString:" + responseString + "|" );

                    try {

                        jsonObject = new JSONObject( responseString );

                        Integer user_id = jsonObject.optInt( "userid" );
                        String memberNumber = jsonObject.optString( "membernumber" );
                        String username = jsonObject.optString( "username" );

                        Log.d( "MainActivity", "username:" + username + "|" );
                        Log.d( "MainActivity", "userMemberNumber:" + memberNumber + "|" );
                        Log.d( "MainActivity", "userId:" + user_id.toString() + "|" );

                        // If "menuItems" is missing, the exception is raised after this clear, so
                        // the list stays empty and the user fields below are not updated.
                        mMenuItemsList.clear();

                        jsonArray = jsonObject.getJSONArray( "menuItems" );
                        length_int = jsonArray.length();

                        JSONObject item;
                        Integer index = 0;
                        while ( index < length_int ) {

                            item = jsonArray.getJSONObject(index);

                            String icon			= item.optString( "icon" );
                            String itemText		= item.optString( "text" );
                            String itemValue	= item.optString( "value" );
                            String isExternalLinkStr = item.optString( "isExternalLink" );

                            boolean isExternalLink = false;
                            // Only the exact string "1" marks an external link; values such as
                            // "true" do not.
                            if ( !isExternalLinkStr.isEmpty() && isExternalLinkStr.equals( "1" ) ) {
                                isExternalLink = true;
                            }

                            Log.d( "MainActivity", "icon:" + icon + "|" );
                            Log.d( "MainActivity", "text:" + itemText + "|" );
                            Log.d( "MainActivity", "value:" + itemValue + "|" );
                            Log.d( "MainActivity", "isExternalLink:" + isExternalLink + "|" );

                            // for QA screenshot purposes - BEGIN

                            if ( shouldGenerateQAScreenshots ) {

                                // In QA mode the logout entry is dropped so the automated walk
                                // cannot log the user out.
                                boolean isLogoutItem = itemText.toLowerCase().trim().equals( "logout" );
                                if ( !isLogoutItem ) {
                                    mMenuItemsList.add(new SideMenuItem(icon, itemText, itemValue, isExternalLink));
                                }

                            } else {

                                mMenuItemsList.add( new SideMenuItem( icon, itemText, itemValue, isExternalLink ) );
                            }

                            // for QA screenshot purposes - END

                            index = index + 1;
                        }

                        AppManager.setUserID( user_id );
                        AppManager.setUserMemberNumber( memberNumber );
                        AppManager.setUsername( username );

                        // activity tracking configuration - BEGIN

                        // for QA screenshot purposes
                        if ( !AppManager.shouldGenerateQAScreenshots() ) {

                            if (isUserLoggedInStatus) {

                                // When "BackOffice_Mobile_Info" is present, tracking is enabled
                                // and its API URL, tenant key and ProximityKit URL and token are
                                // stored; when absent they are cleared. The stored flag then
                                // decides whether tracking starts or stops.
                                JSONObject backOfficeMobileInfo = jsonObject.optJSONObject("BackOffice_Mobile_Info");
                                if (backOfficeMobileInfo != null) {

                                    AppManager.setIsActivityTrackingEnabled(true);

                                    String encoreRestApiURL = backOfficeMobileInfo.optString("clubLocalAPI_URL");
                                    AppManager.setEncoreRestApiURL(encoreRestApiURL);

                                    String tenantKey = backOfficeMobileInfo.optString("tenantKey");
                                    AppManager.setEncoreTenantKey(tenantKey);

                                    String proximityKitURL = backOfficeMobileInfo.optString("proximKitURL");
                                    AppManager.setProximityKitURL(proximityKitURL);

                                    String proximityKitToken = backOfficeMobileInfo.optString("proximKitToken");
                                    AppManager.setProximityKitToken(proximityKitToken);

                                } else {

                                    AppManager.setIsActivityTrackingEnabled(false);

                                    AppManager.setEncoreRestApiURL("");
                                    AppManager.setEncoreTenantKey("");
                                    AppManager.setProximityKitURL("");
                                    AppManager.setProximityKitToken("");
                                }

                                boolean isActivityTrackingEnabled = AppManager.getIsActivityTrackingEnabled();
                                if (isActivityTrackingEnabled) {

                                    startActivityTracking();

                                } else {

                                    stopActivityTracking();
                                }
                            }
                        }

                        // activity tracking configuration - END

                        // load notifications
                        AppManager apm = AppManager.getSharedInstance();
                        apm.loadNotificationList();

                        // Row 0 is selected after every rebuild, since old positions may point at
                        // different items.
                        mSelectedRowIndex = 0;

                    } catch( JSONException e ) {

                        e.printStackTrace();
                    }

                    // display error message if there's no mobile content
                    if ( AppManager.isClubHouseOnlineAppTarget() ) {

                        boolean recordExists = doesMobileContentExist();
                        if ( !recordExists ) {

                            new AlertDialog.Builder( this )
                                    .setTitle( null )
                                    .setMessage( "The app is no longer available. Please contact your club." )
                                    .setCancelable( false )
                                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick( DialogInterface dialog, int whichButton ) {

                                            logoutUser();
                                            displayLoginPage();
                                        }
                            }).show();

                        } else {

                            reloadSideMenuHeaderView();
                            reloadSideMenuList();
                        }

                    } else {

                        reloadSideMenuHeaderView();
                        reloadSideMenuList();
                    }

                    break;
            }

        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
    @Override
    public void networkActionFailure( String responseString, String identifier, Throwable throwable, int request ) {

        Log.d( "MainActivity", "networkActionFailure onFailure identifier:" + identifier + "|" );
        Log.d( "MainActivity", "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|" );

        switch( identifier ) {

            // Even when the domain list request fails, the URL check still runs with whatever list
            // was stored before.
            case "GetDomainList":

                if ( request == REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST ) {

                    checkNotificationURLIfSubDomain();
                }

                break;
        }
    }
    @Override
    public void networkActionSuccess( String responseString, String identifier, int request ) {

        Log.d( "MainActivity", "networkActionSuccess onSuccess identifier:" + identifier + "|" );
        Log.d( "MainActivity", "networkActionSuccess onSuccess responseString:" + responseString + "|" );

        JSONArray jsonArray = new JSONArray();

        switch( identifier ) {

            case "GetDomainList":

                try {
                    // A reply that cannot be parsed leaves the previously stored domain list in
                    // place.
                    jsonArray = new JSONArray( responseString );
                    AppManager.setAppSubDomainList( jsonArray );

                } catch( JSONException e ) {
                    e.printStackTrace();
                }

                // Only a request made for a notification goes on to open that notification's URL.
                if ( request == REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST ) {

                    checkNotificationURLIfSubDomain();
                }

                break;

            case "GetCompanySetting":

                saveGoogleAnalyticsTrackingCodesFromAPIresponse( responseString );
                break;
        }
    }
    @Override
    public void networkActionFailure( String responseString, Throwable throwable ) {
    }
    @Override
    public void networkActionSuccess( String responseString ) {
    }
    // ***** NetworkActionInterface delegate methods implementations end *****

    private void beacon_GetAuthenticationToken() {

        // Asks for a token with the password grant; the reply arrives under the
        // GetAuthenticationToken identifier.
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put( "username", "BEACON_API_USERNAME" );
        requestParams.put( "password", "BEACON_API_PASSWORD" );
        requestParams.put( "grant_type", "password" );

        NetworkAction actionRequest = new NetworkAction.GetAuthenticationToken( requestParams );
        actionRequest.startRequest( this );
    }

    private void beacon_GetAllBeacons() {

        AppManager am = AppManager.getSharedInstance();
        String beacon_APIAccessToken = am.beacon_APIAccessToken;
        // Without a token there is nothing to authorise the request, so it is skipped.
        if ( beacon_APIAccessToken.isEmpty() ) {
            return;
        }

        Map<String, Object> requestParams = new HashMap<>();

        requestParams.put( "deviceType", "Beacon" );

        // The token goes in the Authorization header in the form "bearer " followed by the token.
        String bearer = "bearer " + beacon_APIAccessToken;

        Map<String, String> headersMap = new HashMap<>();
        headersMap.put( "Authorization", bearer );

        NetworkAction actionRequest = new NetworkAction.GetAllBeacons( requestParams, headersMap );
        actionRequest.startRequest( this );
    }

    private void beacon_CheckInEncoreActivityTracking( String deviceCode ) {

        AppManager am = AppManager.getSharedInstance();
        String beacon_APIAccessToken = am.beacon_APIAccessToken;
        if ( beacon_APIAccessToken.isEmpty() ) {
            return;
        }

        // An empty or missing list means no beacon can match, so no check-in is sent.
        JSONArray beaconsFromAPI = am.beaconsFromAPI;
        if ( beaconsFromAPI == null || beaconsFromAPI.length() == 0 ) {
            return;
        }

        // The alias is uppercased before matching QuickAccessCode entries, so "ab12" matches
        // "AB12" but not a lowercase code.
        deviceCode = deviceCode.toUpperCase();

        boolean recordExists = checkBeaconIfExistsFromEncoreWithDeviceCode(deviceCode, beaconsFromAPI);
        if ( !recordExists ) {
            return;
        }

        String companyCode = AppManager.getCompanyCode();
        String userMemberNumber = AppManager.getUserMemberNumber();

        // All three fields are required, with the member code taken from the stored member number.
        if ( deviceCode.isEmpty() || companyCode.isEmpty() || userMemberNumber.isEmpty() ) {
            return;
        }

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put( "deviceCode", deviceCode );
        requestParams.put( "companyCode", companyCode );
        requestParams.put( "memberCode", userMemberNumber );

        String bearer = "bearer " + beacon_APIAccessToken;

        Map<String, String> headersMap = new HashMap<>();
        headersMap.put( "Authorization", bearer );

        NetworkAction actionRequest = new NetworkAction.CheckInEncoreActivityTracking( requestParams, headersMap );
        actionRequest.startRequest( this );
    }

    /**
     * Scans the list in order and returns true at the first entry whose QuickAccessCode equals the
     * code exactly. A parse error during the scan ends it with false.
     */
    private boolean checkBeaconIfExistsFromEncoreWithDeviceCode( String _deviceCode, JSONArray beaconsArray ) {

        JSONObject jsonObject = new JSONObject();
        Integer length_int = 0;

        try {

            length_int = beaconsArray.length();

            for ( Integer i = 0; i < length_int; i++ ) {

                jsonObject = beaconsArray.getJSONObject( i );

                String quickAccessCode = jsonObject.optString( "QuickAccessCode" );

                if ( quickAccessCode.equals( _deviceCode ) ) {
                    return true;
                }
            }

        } catch ( JSONException e ) {

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Opens the notification URL. A host in the app's subdomain list gets the auth, push token and
     * device ID cookies and loads in the shared browser; any other URL opens in an external app. A
     * malformed subdomain URL is only logged.
     */
    private void checkNotificationURLIfSubDomain() {

        String notifURL = mNotif.getURL();

        boolean isSubdomain = AppManager.isWebViewURL_subDomain( notifURL, AppManager.getAppSubDomainList() );
        if ( isSubdomain ) {

            try {

                URL url = new URL( notifURL );
                String host = url.getHost();

                String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();
                String deviceToken = AppManager.getDeviceToken();
                String deviceID = AppManager.getDeviceID();

                CookieManager cookieManager = CookieManager.getInstance();
                // The auth cookie value is set unquoted, while the device token and device ID
                // values are wrapped in double quotes.
                cookieManager.setCookie( host, ".ASPXFORMSAUTH=" + ASPXFORMSAUTH );
                cookieManager.setCookie( host, "PushNotificationDeviceToken=\"" + deviceToken + "\"" );
                cookieManager.setCookie( host, "DeviceID=\"" + deviceID + "\"" );

                AppManager.loadCookies();

                mBrowserView.loadURL( notifURL );

            } catch( MalformedURLException e ) {

                e.printStackTrace();
            }

        } else {

            Uri uri = Uri.parse( notifURL );
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( intent );
        }
    }

    /**
     * Opens LoginActivity on top of this screen.
     */
    public void displayLoginPage() {

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Only the POS target gives the action button a follow-up, opening the settings screen after
     * the base handling.
     */
    @Override
    public void didTapActionButton() {

        super.didTapActionButton();

        if ( AppManager.isPOSonBrowserAppTarget() ) {

            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
    }

    /**
     * True only when the menu list exists and holds at least one item.
     */
    private boolean doesMobileContentExist() {

        if ( mMenuItemsList == null ) {
            return false;
        }

        if ( mMenuItemsList.size() > 0 ) {
            return true;
        }

        return false;
    }

    /**
     * A fresh fetch resets the retry count.
     */
    public void fetchDataFromServer() {

        fetchDataFromServer(true);
    }

	/**
	 * The POS target never requests menu items. Each request clears the web view cache first.
	 * Retries pass false so the count accumulates: a first reply lacking the user ID sets it to 1,
	 * a second sets it to 2, and a third is processed as it is.
	 */
	public void fetchDataFromServer( boolean resetRetryCount ) {

        boolean isPOSonBrowserAppTarget = AppManager.isPOSonBrowserAppTarget();
        if ( isPOSonBrowserAppTarget ) {
            return;
        }

        if ( resetRetryCount ) {
            mRetryFetchDataFromServerCount = 0;
        }

		mBrowserView.clearWebViewCache();

        Map<String, Object> requestParams = new HashMap<>();
        NetworkAction actionRequest = new NetworkAction.GetMobileMenuItems( requestParams );
        actionRequest.startRequest( this );
    }

    /**
     * Returns true after sending another request when a logged-in user's reply lacks a user ID,
     * with optInt giving 0, yet still lists menu items. A reply that cannot be parsed, or a count
     * already at the maximum, gives false.
     */
    private boolean shouldRetryFetchDataFromServer( String responseString ) {

        if ( mRetryFetchDataFromServerCount >= MAX_RETRY_FETCH_DATA_FROM_SERVER ) {
            return false;
        }

        boolean shouldRetry = false;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseString);

            Integer user_id = jsonObject.optInt("userid");
            JSONArray jsonArray = jsonObject.getJSONArray("menuItems");

            boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();

            boolean isMissingUserID = (user_id == 0);
            boolean isMissingMobileContent = (jsonArray.length() == 0);

            if (isUserLoggedIn && isMissingUserID && !isMissingMobileContent ) {

                fetchDataFromServer( false );
                mRetryFetchDataFromServerCount += 1;

                shouldRetry = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shouldRetry;
    }

	/**
	 * The reply arrives under the GetCompanySetting identifier.
	 */
	private void getCompanySettings() {

        String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put( "ASPXFORMSAUTH", ASPXFORMSAUTH );

        NetworkAction actionRequest = new NetworkAction.GetCompanySettings( requestParams );
        actionRequest.startRequest( this );
	}

    /**
     * Builds the two fixed POS entries, Home pointing at the start page and Settings with the
     * value "settings", which the click handler's native case opens. It also resets the user to ID
     * 0 with no member number or username.
     */
    private void generatePOSMenuItems() {

        mMenuItemsList.clear();

        String startPage = AppManager.getStartPage();
        mMenuItemsList.add( new SideMenuItem( "Home.png", "Home", startPage, false ) );
        mMenuItemsList.add( new SideMenuItem( "Page.png", "Settings", "settings", false ) );

        String user_id = "0";
        AppManager.setUserID( Integer.parseInt( user_id ) );
        AppManager.setUserMemberNumber( null );
        AppManager.setUsername( null );
    }

	 // fetch Google Analytics tracking codes from API
    public void fetchGoogleAnalyticsTrackingCodes() {

        // Sends only when analytics is allowed and a non-empty auth ID exists; otherwise nothing
        // is requested.
        String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();

        if ( AppManager.getIsAppAllowedForGoogleAnalytics() && ASPXFORMSAUTH != null && !ASPXFORMSAUTH.isEmpty() ) {

            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put( "ASPXFORMSAUTH", ASPXFORMSAUTH );

            NetworkAction actionRequest = new NetworkAction.GetGoogleAnalyticsTrackingCodes( requestParams );
            actionRequest.startRequest( this );
        }
    }

    /**
     * A notification is shown only when its user ID equals the current user ID and that ID is
     * above 0. For example, a current user 57 with notification user 57 gets the dialog, while a
     * logged-out user with ID 0 gets nothing.
     */
    private void handleIntent_CHOShowMessage( Intent intent ) {

        Log.d( "MainActivity", "handleIntent_CHOShowMessage" );

        if ( intent == null ) {

            return;
        }

        if ( intent.getExtras() != null ) {

            Notification notification = new Notification( intent );

            //pull up notification, forcing use to act on it
            Integer currentUserID = AppManager.getUserID();
            Integer notificationUserID = notification.getUserID();
            if (currentUserID.equals(notificationUserID) && currentUserID > 0) {

                processNotification(notification);
            }
        }
    }

    /**
     * Only logs the call.
     */
    private void handleIntent_ErrorOccured( Intent intent ) {

        Log.d( "MainActivity", "handleIntent_ErrorOccured" );

        // no code here yet
    }

    /**
     * Only logs the call.
     */
    private void handleIntent_GCMRegistrationError( Intent intent ) {

        Log.d( "MainActivity", "handleIntent_GCMRegistrationError" );

        // no code here yet
    }

    /**
     * Stores the "token" extra as the device token and then tries to register it with the server.
     */
    private void handleIntent_GCMRegistrationSuccess( Intent intent ) {

        Log.d( "MainActivity", "handleIntent_GCMRegistrationSuccess" );

        if ( intent == null ) {

            return;
        }

        String token = intent.getStringExtra("token");
        AppManager.setDeviceToken( token );

        registerPushNotificationTokenInCHO();
    }
    
    // handle when notification has only content
    public void handleNotification_ContentOnly( Notification mNotif, Context context ) {

        // keep this in case we use this notification with "self" for some reason
        this.mNotif = mNotif;

        // The notification is stored before the null check, so a null argument also clears mNotif.
        // A dialog appears only for a non-empty body, titled "Club Notification" when no title is
        // given.
        if ( mNotif == null ) return;

        String title = mNotif.getTitle();
        String body = mNotif.getText();

        if ( body != null && !body.isEmpty() ) {

            new AlertDialog.Builder( context )
                    .setTitle( ( title == null || title.isEmpty() ) ? "Club Notification" : title )
                    .setMessage( body )
                    .setCancelable( true )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                    }).show();
        }
    }

    // handle when notification has content and action button
    public void handleNotification_ContentWithURL( Notification mNotif, Context context ) {

        // keep this in case we use this notification with "self" for some reason
        this.mNotif = mNotif;

        // Shown only when the notification has a URL; the button label falls back to "Access URL".
        // An internal URL loads in the shared browser and closes NotificationsActivity when that
        // is the caller. Any other URL first fetches the domain list with the notification request
        // code, whose reply runs checkNotificationURLIfSubDomain with the mNotif stored here.
        if ( mNotif == null ) return;

        final String title = mNotif.getTitle();
        String body = mNotif.getText();
        final String notifURL = mNotif.getURL();
        String notifLabel = mNotif.getActionButtonLabel();

        if ( notifURL != null && !notifURL.isEmpty() ) {

            new AlertDialog.Builder( context )
                    .setTitle( ( title == null || title.isEmpty() ) ? "Club Notification" : title )
                    .setMessage( body )
                    .setCancelable( true )
                    .setPositiveButton( ( notifLabel == null || notifLabel.isEmpty() ) ? "Access URL" : notifLabel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            boolean isInternalDomain = AppManager.isWebViewURL_internalDomain( notifURL );
                            if ( isInternalDomain ) {

                                // Closing the notifications screen brings this activity, and the
                                // browser it holds, back into view.
                                if ( context instanceof NotificationsActivity) {

                                    ( (NotificationsActivity) context ).finish();
                                }

                                mBrowserView.loadURL( notifURL );

                            } else {

                                String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();

                                Map<String, Object> requestParams = new HashMap<>();
                                requestParams.put( "ASPXFORMSAUTH", ASPXFORMSAUTH );

                                NetworkAction actionRequest = new NetworkAction.GetDomainList( requestParams, REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST );
                                actionRequest.startRequest( MainActivity.this );
                            }
                        }
                    })
                    .setNegativeButton( "Close", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                    }).show();
        }
    }
    
    // handle password reset notification
    public void handleNotification_PasswordReset( Notification mNotif, Context context ) {

        // keep this in case we use this notification with "self" for some reason
        this.mNotif = mNotif;

        // Shown only when the notification has a URL. OK loads that URL in the shared browser and
        // the negative button just closes the dialog; the title is used as it is, even when empty.
        if ( mNotif == null ) return;

        String title = mNotif.getTitle();
        String body = mNotif.getText();
        final String notifURL = mNotif.getURL();

        if ( notifURL != null && !notifURL.isEmpty() ) {

            new AlertDialog.Builder( context )
                    .setTitle( title )
                    .setMessage( body )
                    .setCancelable( true )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            mBrowserView.loadURL( notifURL );
                        }
                    })
                    .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                    }).show();
        }
    }
    
    /**
     * Highlights the drawer row for a page that loaded some other way. The URL is lowercased and
     * stripped of its prefixes, and the first "internal" item whose lowercased value contains it
     * becomes the selected row, with an analytics event sent. Because containment is used, a short
     * URL can match a longer item value.
     */
    public void highlightSideMenuItem( String webViewURL ) {
    	
    	if ( webViewURL == null || webViewURL.isEmpty() || mMenuItemsList.isEmpty() ) {
    		return;
    	}
   	
    	webViewURL = webViewURL.toLowerCase();
    	webViewURL = AppManager.removeWebViewURLprefixes( webViewURL );

    	// Counts every item, including non-internal ones, so the index matches the list position.
    	Integer itemIndex = 0;
    	for ( SideMenuItem menuItem : mMenuItemsList ) {
    		
    		String itemFunction = menuItem.getFunction();
    		
    		// The function is compared case-sensitively here, unlike the lowercased match in the
    		// click handler.
    		if ( itemFunction.equals( "internal" ) ) {
    			
    			String itemValue = menuItem.getValue();
    			itemValue = itemValue.toLowerCase();
    			
    			if ( itemValue.contains( webViewURL ) ) {
    				
    				// simulate selecting the corresponding side menu item and loading the webpage
					String itemText = menuItem.getText();
					AppManager.sendGoogleAnalyticsEventTracking( AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + itemText, null, 0 );
					
					// unhighlight previous selected row
					toggleMenuItemIfSelected( false, mSelectedRowIndex );
					AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex );

					// highlight currently selected menu item
					mSelectedRowIndex = itemIndex;
					toggleMenuItemIfSelected( true, mSelectedRowIndex );
					AppManager.updateListView( mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex );
    				
    				break;
    			}
    		}
    		
    		itemIndex++;
    	}
    }
    
    /**
     * Row 0 is the initial selection.
     */
    private void initVariables() {
    	    	
    	mSelectedRowIndex = 0;
    }
    
    /**
     * Returns true when the URL matches an "external" menu item and was opened in an external app,
     * so the caller knows not to load it itself. Matching uses the lowercased, prefix-stripped
     * form, but the original URL is the one opened.
     */
    public boolean launchSideMenuItemOnExternalBrowser( String webViewURL ) {
    	
    	if ( webViewURL == null || webViewURL.isEmpty() || mMenuItemsList.isEmpty() ) {
    		return false;
    	}
    	
    	String normalizedURL = webViewURL.toLowerCase();
    	normalizedURL = AppManager.removeWebViewURLprefixes( normalizedURL );
    	
    	for ( SideMenuItem menuItem : mMenuItemsList ) {
    		
    		String itemFunction = menuItem.getFunction();
    		
    		if ( itemFunction.equals( "external" ) ) {
    			
    			String itemValue = menuItem.getValue();
    			itemValue = itemValue.toLowerCase();
    			
    			if ( itemValue.contains( normalizedURL ) ) {
    				
    				String itemText = menuItem.getText();
					AppManager.sendGoogleAnalyticsEventTracking( AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + itemText, null, 0 );

					Uri uri = Uri.parse( webViewURL );
					Intent intent = new Intent( Intent.ACTION_VIEW, uri );
					startActivity(intent);
    					
					return true;
    			}
    		}
    	}
    	
    	return false;
    }

    /**
     * Does nothing before the shared fragment exists.
     */
    public void loadInitialWebViewURL() {

        if ( mBrowserView == null ) {
            return;
        }

        String mobileStartPage = AppManager.getStartPage();
        mBrowserView.loadURL( mobileStartPage );
    }
    
    /**
     * Logs the user out. Order matters: the auth ID is cleared and the notification list updated,
     * user fields are reset, notifications are cleared and tracking stopped. Then the
     * ClubHouseOnline club selection is cleared and all web view cookies removed before the device
     * cookies are set again. The persistent store is cleared last, and the push token is
     * unregistered.
     */
    private void logoutUser() {

        AppManager.setCHOAuthenticationID( "" );

        AppManager am = AppManager.getSharedInstance();
        am.updateUserNotificationList();

        AppManager.setUserID( 0 );
        AppManager.setUserMemberNumber( null );
        AppManager.setUsername( null );

        am.getNotificationList().clear();

        stopActivityTracking();

        if ( AppManager.isClubHouseOnlineAppTarget() ) {
            AppManager.setSelectedClub( null );
        }

        String domain = AppManager.getDomain();
        String deviceToken = AppManager.getDeviceToken();
        String deviceID = AppManager.getDeviceID();

        // Sent as 1 when push notifications are allowed and 0 otherwise.
        Integer isPushNotificationAllowed = 0;
        if ( AppManager.isPushNotificationAllowed() ) {
            isPushNotificationAllowed = 1;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are removed before the device-identifying cookies are written back for the
        // app domain, so the server still recognises the device but not the session.
        cookieManager.removeAllCookies( null );
        cookieManager.setCookie( domain, "PushNotificationDeviceToken=\"" + deviceToken + "\"" );
        cookieManager.setCookie( domain, "DeviceID=\"" + deviceID + "\"" );
        cookieManager.setCookie( domain, "AllowPushNotification=\"" + isPushNotificationAllowed.toString() + "\"" );

		AppManager.loadCookies();

		AppManager.clearPersistentCookieStore();

        unregisterPushNotificationFromCHO();
    }

    /**
     * Stores the global and club analytics codes from "globalGACode" and "clubGACode"; optString
     * stores an empty string for a missing key, and an empty reply is ignored.
     */
    private void saveGoogleAnalyticsTrackingCodesFromAPIresponse( String responseString ) {

        if ( TextUtils.isEmpty( responseString ) ) {
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject( responseString );

            String googleAnalyticsGlobalCode = jsonObject.optString( "globalGACode" );
            String googleAnalyticsLocalCode = jsonObject.optString( "clubGACode" );

            AppManager.setGoogleAnalyticsCode_CHO( googleAnalyticsGlobalCode );
            AppManager.setGoogleAnalyticsCode_Club( googleAnalyticsLocalCode );

        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
    
    /**
     * Dispatches on the exact type string: "url", "resetpassword" or "alert". Any other type is
     * ignored.
     */
    private void processNotification( Notification notification )
    {
        String notificationType = notification.getType();
        switch(notificationType)
        {
            case "url":
                handleNotification_ContentWithURL(notification, this);
                break;
            case "resetpassword":
                handleNotification_PasswordReset(notification, this);
                break;
            case "alert":
                handleNotification_ContentOnly(notification, this);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Both buttons store the choice, mark
     * it answered and set the opt-out to its inverse; Allow also fetches the tracking codes at
     * once.
     */
    private void promptUserForGoogleAnalyticsPermission() {

        String appName = AppManager.getAppDisplayName();

        String message = "The " + appName + " app would like to collect usage data. It allows your club to provide content better suited to the needs of its Members.";
        new AlertDialog.Builder(this)
                .setTitle("Google Analytics")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AppManager.setIsAppAllowedForGoogleAnalytics(true);
                        fetchGoogleAnalyticsTrackingCodes();

                        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
                        AppManager.setUserOptOutForGoogleAnalytics(!AppManager.getIsAppAllowedForGoogleAnalytics());
                    }
                })
                .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {

                        AppManager.setIsAppAllowedForGoogleAnalytics(false);

                        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
                        AppManager.setUserOptOutForGoogleAnalytics(!AppManager.getIsAppAllowedForGoogleAnalytics());
                    }
                })
                .show();
    }

    /**
     * Skipped on devices without an adapter, once answered, when Bluetooth is already on, or once
     * the dialog exists. On Android 12 and later OK asks for the connect permission; earlier
     * versions enable the adapter directly. Either button marks the prompt answered.
     */
    private void promptUserForActivityTrackingPermission_Bluetooth() {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // devices without Bluetooth have no default adapter
        if ( bluetoothAdapter == null ) {
            return;
        }

        boolean hasUserRespondedForPermission = AppManager.getHasUserRespondedForActivityTrackingPermission_Bluetooth();
        boolean isEnabled = bluetoothAdapter.isEnabled();

        if ( hasUserRespondedForPermission || isEnabled || mAlertBluetoothServicePermission != null ) {
            return;
        }

        String appName = AppManager.getAppDisplayName();
        mAlertBluetoothServicePermission = new AlertDialog.Builder( this )
                .setTitle( "Bluetooth Disabled" )
                .setMessage( "Turn on Bluetooth to allow \"" + appName + "\" app to connect to proximity beacons at the club and allow for unattended check in" )
                .setCancelable( false )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AppManager.setHasUserRespondedForActivityTrackingPermission_Bluetooth( true );

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {

                            // Note that this is only required for Android 12 (API level 31) and higher.
                            requestBluetoothAccessPermission();

                        } else {

                            bluetoothAdapter.enable();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppManager.setHasUserRespondedForActivityTrackingPermission_Bluetooth(true);
                    }
                })
                .show();
    }

    /**
     * Skipped once answered. When the permission must be requested, the flow continues from the
     * request-code 105 result; when it is already granted, the GPS check follows at once.
     */
    private void promptUserForActivityTrackingPermission_Location() {

        boolean hasUserRespondedForPermission = AppManager.getHasUserRespondedForActivityTrackingPermission_Location();
        if ( hasUserRespondedForPermission ) {
            return;
        }

        boolean requestLocationAccessPermissionSuccess = requestLocationAccessPermission();
        if ( !requestLocationAccessPermissionSuccess ) {

            promptUserForLocationServicesPermission();
        }
    }

    /**
     * Skipped once answered, when writing settings is already allowed, or once the dialog exists.
     * Open Settings shows the system write-settings page for this package under request code 200;
     * both buttons mark it answered.
     */
    private void promptUserForActivityTrackingPermission_WriteSettings() {

        boolean hasUserRespondedForPermission = AppManager.getHasUserRespondedForActivityTrackingPermission_WriteSettings();
        boolean isEnabled = AppManager.canWriteToSystemSettings();

        if ( hasUserRespondedForPermission || isEnabled || mAlertWriteSettingsPermission != null ) {
            return;
        }

        String appName = AppManager.getAppDisplayName();
        String message = "\"" + appName + "\" app needs to be able to modify system settings to enable Activity Tracking feature.";
        mAlertWriteSettingsPermission = new AlertDialog.Builder( this )
                .setTitle( "" )
                .setMessage( message )
                .setCancelable( false )
                .setPositiveButton( "Open Settings", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {

                        AppManager.setHasUserRespondedForActivityTrackingPermission_WriteSettings( true );

                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse( "package:" + getPackageName() ) );
                        startActivityForResult( intent, 200 );
                    }
                })
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        AppManager.setHasUserRespondedForActivityTrackingPermission_WriteSettings( true );
                    }
                })
                .show();
    }

    /**
     * Shown only while the GPS provider is off and no dialog has been built. Settings opens the
     * location settings screen, and both buttons mark the location prompt answered.
     */
    private void promptUserForLocationServicesPermission() {

        LocationManager lm = (LocationManager) getSystemService( LOCATION_SERVICE );
        boolean gpsStatusEnabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
        if ( gpsStatusEnabled || mAlertLocationServicePermission != null ) {
            return;
        }

        String appName = AppManager.getAppDisplayName();
        mAlertLocationServicePermission = new AlertDialog.Builder( this )
                .setTitle( "Location Services Disabled" )
                .setMessage( "Turn on Location Services to allow \"" + appName + "\" app use your current location to determine where you are when coming in contact with proximity beacons" )
                .setCancelable( false )
                .setPositiveButton( "Settings", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {

                        AppManager.setHasUserRespondedForActivityTrackingPermission_Location( true );

                        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity( intent );
                    }
                })
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        AppManager.setHasUserRespondedForActivityTrackingPermission_Location( true );
                    }
                })
                .show();
    }

    /**
     * Starts ProximityManager once. It needs a non-empty ProximityKit URL and token; without them
     * nothing starts and the field stays null.
     */
    public void proximityKit_startSyncWithServer() {

        if ( mProximityManager != null ) {
            return;
        }

        String proximityKit_url = AppManager.getProximityKitURL();
        String proximityKit_token = AppManager.getProximityKitToken();
        if ( proximityKit_url.isEmpty() || proximityKit_token.isEmpty() ) {
            return;
        }

        mProximityManager = ProximityManager.getInstance();
        mProximityManager.init( AppManager.getAppContext(), this, proximityKit_url, proximityKit_token );
        // Registering this activity is what routes ranging callbacks to didRangeBeaconsInRegion.
        mProximityManager.setProximityManagerInterface( this );
        mProximityManager.startManager();
    }

    /**
     * Clearing the field lets the next start build the manager again.
     */
    public void proximityKit_stopSyncWithServer() {

        if ( mProximityManager == null ) {
            return;
        }

        mProximityManager.stopManager();
        mProximityManager = null;
    }

    /**
     * Registers only when an auth ID exists, push is allowed and the registration flag is set.
     * Platform is sent as 1, together with the token, device ID, device name and OS version.
     */
    private void registerPushNotificationTokenInCHO() {

        String ASPXFORMSAUTH = AppManager.getCHOAuthenticationID();
        if ( ASPXFORMSAUTH == null || ASPXFORMSAUTH.isEmpty() ) {
            return;
        }

        if ( !AppManager.isPushNotificationAllowed() ) {
            return;
        }

        if ( !AppManager.shouldRegisterNotificationOnServer() ) {
            return;
        }

        String deviceName = AppManager.getDeviceInfo();
        String appDeviceIdentifier = AppManager.getDeviceID();
        String deviceTokenValue = AppManager.getDeviceToken();
        String OSVersion = AppManager.getDeviceSystemVersion();

        Integer platform = 1;

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put( "token", deviceTokenValue );
        requestParams.put( "ASPXFORMSAUTH", ASPXFORMSAUTH );
        requestParams.put( "deviceUID", appDeviceIdentifier );
        requestParams.put( "platform", platform );
        requestParams.put( "deviceInfo", deviceName );
        requestParams.put( "OSVersion", OSVersion );

        NetworkAction actionRequest = new NetworkAction.RegisterPushNotification( requestParams );
        actionRequest.startRequest( this );
    }

    // returns true if POS webview url changes
    private boolean reloadPOSWebViewURL() {

        // Returns true only for the POS target, when the first menu item's value differs from the
        // saved POS URL. In that case the item is updated and the URL loaded. For example, a first
        // resume after a new URL was saved returns true, and the next resume with the same URL
        // returns false.
        boolean isPOSonBrowserAppTarget = AppManager.isPOSonBrowserAppTarget();
        if ( isPOSonBrowserAppTarget ) {

            boolean posWebViewURLchanged = false;

            if ( mMenuItemsList.size() > 0 ) {

                SideMenuItem itemToReload = mMenuItemsList.get( 0 );

                String mobileMenuItemValue = itemToReload.getValue();

                String JCM_POSonBrowser_Url = AppManager.getJCM_POSonBrowser_Url();

                posWebViewURLchanged = !mobileMenuItemValue.equals( JCM_POSonBrowser_Url );
                if ( posWebViewURLchanged ) {

                    itemToReload.setValue( JCM_POSonBrowser_Url );

                    mBrowserView.loadURL( AppManager.getJCM_POSonBrowser_Url() );
                }
            }

            return posWebViewURLchanged;
        }

        return false;
    }

    /**
     * Shows the stored username in the drawer header; if the custom font cannot be applied, the
     * exception is ignored and the default typeface stays.
     */
    private void reloadSideMenuHeaderView() {

        // show user their name in the left menu
        String username = AppManager.getUsername();

        mTxtUsername = (TextView) findViewById( R.id.LeftMenuUser );
        mTxtUsername.setText( username );

        // apply user defined font face
        try {

            // custom font for the left menu user
            Typeface typeface = AppManager.getLeftMenuUserFont();
            mTxtUsername.setTypeface( typeface );

        } catch( Exception e ) {}
    }

    /**
     * A new adapter is built over the same list object, so items changed in place show after this
     * call.
     */
    private void reloadSideMenuList() {

        // mMenuItemsAdapter should be used for updating selected cell
        mMenuItemsAdapter = new SideMenuListAdapter( this, R.layout.menu_item, mMenuItemsList );
        mMenuItemsListView.setAdapter( mMenuItemsAdapter );
    }

    /**
     * Requests the permission needed for connecting to Bluetooth devices.
     * Returns true if the permission had to be requested.
     */
    private boolean requestBluetoothAccessPermission() {

        // Request code 106; true means the system dialog was shown, false that the permission was
        // already held.
        boolean permissionRequested = false;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED ) {

            requestPermissions( new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 106 );

            permissionRequested = true;
        }

        return permissionRequested;
    }

    /**
     * Request code 105, handled in onRequestPermissionsResult; true means the dialog was shown.
     */
    private boolean requestLocationAccessPermission() {

        boolean permissionRequested = false;

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 105 );

            permissionRequested = true;
        }

        return permissionRequested;
    }

    /**
     * Below Android 13 it returns false, so the caller sets up push at once; on 13 and later false
     * also means the permission was already granted.
     */
    private boolean requestPostNotificationsPermission() {

        // we only ask for the permission to display push notifications from Android 13+ onwards
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
            return false;
        }

        boolean permissionRequested = false;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED ) {

            requestPermissions( new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 108 );

            permissionRequested = true;
        }

        return permissionRequested;
    }

    /**
     * Adds the shared browser fragment into the content layout and records it as the current
     * fragment.
     */
    private void setupFragments() {

        LinearLayout ContentFrameLayout = (LinearLayout) findViewById( R.id.ContentFrameLayout );

        mCurrentFragment = getBrowserView( this );

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add( ContentFrameLayout.getId(), mBrowserView );
        fragmentTransaction.commit();
    }
    
    /**
     * Binds the singleton to this activity, whose onActivityResult receives its settings prompt
     * result.
     */
    private void setupLocationManager() {

            locationManager = CustomLocationManager.getInstance();
            locationManager.setActivity(this);
    }

    /**
     * Starts the persistent cookie store fresh, holding only the current auth ID under
     * ".ASPXFORMSAUTH".
     */
    private void setupPersistentCookieStore() {

        AppManager.clearPersistentCookieStore();
        AppManager.addPersistentCookieStoreCookie( ".ASPXFORMSAUTH", AppManager.getCHOAuthenticationID() );
    }

    /**
     * Does nothing for the POS target. When the Firebase token differs from the stored device
     * token, the new one is stored and registered. It then builds the broadcast receiver and
     * checks Google Play Services. A user-recoverable problem posts a system notification;
     * otherwise only a log line is written.
     */
    public void setupPushNotifications() {

		Log.d( "MainActivity", "setupPushNotifications" );

		boolean isPOSonBrowserAppTarget = AppManager.isPOSonBrowserAppTarget();
        if ( isPOSonBrowserAppTarget ) {
            return;
        }

        String current_token_value = AppManager.getFirebaseToken(); // value coming in from firebase
        String server_token_value = AppManager.getDeviceToken();
        if ( !current_token_value.equals( server_token_value ) ) {

            AppManager.setDeviceToken( current_token_value );
            registerPushNotificationTokenInCHO();
        }
    	
		// The receiver must exist before onResume registers it; actions other than the three known
		// ones go to the error handler.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
    	    
    		@Override
    	    public void onReceive( Context context, Intent intent ) {
    	    	
    	    	Log.d( "MainActivity", "test onReceive - Broadcast Receiver" );

    	    	if ( intent == null ) {
    	    		return;
    	    	}

                if ( intent.getAction() != null ) {

                    switch ( intent.getAction() ) {

                        case "RegistrationSuccess":

                            handleIntent_GCMRegistrationSuccess( intent );
                            break;

                        case "RegistrationError":

                            handleIntent_GCMRegistrationError( intent );
                            break;

                        case "choshowmessage":

                            handleIntent_CHOShowMessage( intent );
                            break;

                        default:

                            handleIntent_ErrorOccured( intent );
                            break;
                    }
    	        }
    	    }
    	};
        
    	// Check if Google Play Service is installed in Device
        // Play services is revoked or version is outdated
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable( getApplicationContext() );
        if ( playServicesStatus != ConnectionResult.SUCCESS ) {
            
        	// Check if user resolvable Error
        	if ( GooglePlayServicesUtil.isUserRecoverableError( playServicesStatus ) ) {
        		
        		Log.d( "MainActivity", "Google Play Service is not installed or enabled in this device" );
        		GooglePlayServicesUtil.showErrorNotification( playServicesStatus, getApplicationContext() );
        		
        	}else {
    			
        		Log.d( "MainActivity", "This device does not support for Google Play Service" );
        		
        	}
        	
        }
        
    }

    /**
     * The flag is set before the prompts so repeated calls do nothing. Location, Bluetooth and
     * write-settings prompts follow in that order, each skipping itself once answered.
     */
    private void startActivityTracking() {

        if ( mProximityManager_isRunning ) {
            return;
        }

        mProximityManager_isRunning = true;

        proximityKit_startSyncWithServer();

        promptUserForActivityTrackingPermission_Location();
        promptUserForActivityTrackingPermission_Bluetooth();
        promptUserForActivityTrackingPermission_WriteSettings();
    }

    /**
     * Beyond stopping the manager, the beacon counters, list and token are cleared, so the next
     * start fetches fresh data and any beacon can check in again.
     */
    private void stopActivityTracking() {

        if ( mProximityManager_isRunning == false ) {
            return;
        }

        mProximityManager_isRunning = false;

        proximityKit_stopSyncWithServer();

        AppManager am = AppManager.getSharedInstance();
        am.beaconsRanged.clear();
        am.beaconsFromAPI = new JSONArray();
        am.beacon_APIAccessToken = "";
    }

    /**
     * Only sets the item's selected flag; redrawing the row is left to AppManager.updateListView.
     * The index must lie within the list.
     */
    private void toggleMenuItemIfSelected( boolean selected, Integer itemIndex ) {

        SideMenuItem item = mMenuItemsList.get( itemIndex );
        item.setIsSelected( selected );
    }

    /**
     * Sends only the stored device token; the reply arrives under the UnRegisterPushNotification
     * request.
     */
    private void unregisterPushNotificationFromCHO() {

        String deviceToken = AppManager.getDeviceToken();

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put( "token", deviceToken );

        NetworkAction actionRequest = new NetworkAction.UnRegisterPushNotification( requestParams );
        actionRequest.startRequest( this );
    }

    // ***** ProximityManagerInterface delegate implementations start *****
    @Override
    public void didDetermineStateForGeofence( int state, ProximityKitGeofenceRegion region ) {
    }
    /**
     * The geofence and region-state callbacks are empty, since only ranging drives check-ins.
     */
    @Override
    public void didDetermineStateForRegion( int state, ProximityKitBeaconRegion region ) {
    }
    @Override
    public void didEnterGeofence( ProximityKitGeofenceRegion geofenceRegion ) {
    }
    @Override
    public void didExitGeofence( ProximityKitGeofenceRegion geofenceRegion ) {
    }
    // ***** ProximityManagerInterface delegate methods implementations end *****

}
