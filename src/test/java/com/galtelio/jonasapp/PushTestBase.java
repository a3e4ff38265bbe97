/*
 * Gives the push tests one shared set-up. It stores login values, starts a stub club API that
 * records each request, and builds the messaging service while no screen exists. Each request is
 * kept as its path followed by its body, so count() can match text in either. The menu reply names
 * whichever user menuUser holds. A test calls startMain() when it needs the main screen, feeds
 * messages or tokens through receive() and newToken(), and answers dialogs with click(). Each of
 * these runs the main looper, so posted work has happened before it returns.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the push tests: the club API, MainActivity, the messaging service (the tests play FCM). */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

    static final String MENU = "{'userid':%d,'menuItems':[{'icon':'Page.png','text':'Notifications','value':'notifications'},"
            + "{'icon':'Page.png','text':'Logout','value':'logout'}]}";

    /**
     * The mock server's thread writes this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The dispatcher reads this on the server's thread, so it is volatile and a value a test sets
     * is seen there. Its default equals the user ID stored in setUp, so the first menu reply names
     * the stored user.
     */
    volatile int menuUser = 7;
    MockWebServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;
    CHOFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        AppManager.setCHOAuthenticationID("auth1");
        AppManager.setUserID(7);
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath() + " " + request.getBody().readUtf8();
                requests.add(path); // path, then body
                // Menu requests get MENU with the current user, domain-list requests get a
                // one-domain list, and everything else gets an empty object.
                return new MockResponse().setBody(path.contains("GetMobileMenuItems") ? String.format(MENU, menuUser)
                        : path.contains("GetDomainList") ? "['example.com']" : "{}");
            }
        });
        // The messaging service starts before any screen when a push wakes the app.
        AppManager.setAppContext(null);
        service = Robolectric.buildService(CHOFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // This is null when the test never called startMain().
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    /** MainActivity as the launcher opens it, its menu loaded. */
    void startMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        // Waits until both MENU items are in the adapter, which means the menu reply has been
        // handled.
        TestSupport.idleUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 2);
    }

    void tapMenu(int position) {
        ListView menu = main.findViewById(R.id.LeftMenuList);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Advances the main looper's clock by a second, so work the click posts with a delay also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Counts the recorded requests that contain every given part. With no parts, allMatch is true,
     * so every request counts.
     */
    long count(String... parts) {
        return requests.stream().filter(r -> java.util.Arrays.stream(parts).allMatch(r::contains)).count();
    }

    /** FCM delivers a message with this data; the dialog it shows, if any. */
    AlertDialog receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs. An odd count such as ("a", "1", "b") reads index
        // 3 and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Cleared first, so a message that shows no dialog returns null rather than a dialog from
        // an earlier step.
        ShadowAlertDialog.reset();
        service.onMessageReceived(new RemoteMessage(data));
        // Runs what the service posted to the main thread, including any dialog, before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void newToken(String token) {
        service.onNewToken(token);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String loadedUrl() {
        // Returns the URL the shadow last saw loaded into the content WebView.
        return shadowOf((WebView) main.findViewById(R.id.WebViewerInContentLayout)).getLastLoadedUrl();
    }
}
