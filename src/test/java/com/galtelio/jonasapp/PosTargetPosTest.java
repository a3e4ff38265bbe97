/*
 * Runs MainActivity in its browser-POS setup, where a stored base URL and terminal ID decide
 * whether the web view loads BASE?TerminalID=7 or a page-not-found view with a Settings button is
 * shown. The tests walk the path from that button to SettingsActivity and back through resume, how
 * load errors and an exit cookie are handled, the two-entry side menu, and the absence of server
 * and push traffic. The shared `controller` is created in `start` and torn down after each test.
 * WebView callbacks are driven by hand through the shadow's WebViewClient, with a proxy standing
 * in for WebResourceRequest.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** POS on the browser build (run with -DapplicationId=com.droid.mobile.posonbrowser). */
@RunWith(RobolectricTestRunner.class)
public class PosTargetPosTest {

    private static final String BASE = "https://pos.example.com/register";
    /**
     * The URL expected once terminal ID 7 is configured.
     */
    private static final String POS = BASE + "?TerminalID=7";
    /**
     * Set only by `start`; `tearDown` pauses, stops and destroys it, so every test has to call
     * `start` first.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * When false, nothing is stored here, so whatever the test set earlier (or nothing) decides
     * which view appears.
     */
    private MainActivity start(boolean configured) {
        if (configured) {
            AppManager.setJCM_POSonBrowser_BaseUrl(BASE);
            AppManager.setJCM_POSonBrowser_TerminalID("7");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.WebViewerInContentLayout);
    }

    /** The page-not-found view's button, if that view is showing. */
    private static Button notFound(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains "Settings" inside the content frame; the filter keeps
        // only buttons, and an empty result means the page-not-found view is not up.
        a.findViewById(R.id.ContentFrameLayout).findViewsWithText(found, "Settings", View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !(v instanceof Button));
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static String started(Activity a) {
        // Pops the next started activity from the shadow queue, so each call consumes it.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutTerminalIdThePageNotFoundViewShowsAndItsButtonOpensSettings() {
        // A base URL without a terminal ID is not enough to load the POS page.
        AppManager.setJCM_POSonBrowser_BaseUrl(BASE);
        MainActivity a = start(false);
        assertFalse(web(a).isShown());
        notFound(a).performClick();
        assertEquals(SettingsActivity.class.getName(), started(a));
    }

    @Test
    public void savedSettingsLoadThePosPageOnResume() {
        MainActivity a = start(false);
        notFound(a).performClick();
        SettingsActivity s = typeSettings(shadowOf(a).getNextStartedActivity());
        // Leaving through the home item saves nothing, so after a resume the page-not-found view
        // is still there.
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // back: nothing saved
        assertTrue(s.isFinishing());
        controller.pause().resume();
        assertNotNull(notFound(a));

        // The second time the settings screen is built without MainActivity's intent.
        s = typeSettings(null);
        s.findViewById(R.id.SettingsSaveButton).performClick();
        assertTrue(s.isFinishing());
        controller.pause().resume();
        assertEquals(POS, shadowOf(web(a)).getLastLoadedUrl());
        assertNull(notFound(a));
        assertTrue(web(a).isShown());
    }

    private static SettingsActivity typeSettings(Intent intent) {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditText) s.findViewById(R.id.SettingsBaseUrlEditText)).setText(BASE);
        ((EditText) s.findViewById(R.id.SettingsTerminalIDEditText)).setText(" 7 ");
        return s;
    }

    @Test
    public void aHostThatCannotBeResolvedShowsThePageNotFoundView() {
        MainActivity a = start(true);
        WebView w = web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // A refused connection leaves the web view up; only the failed host lookup below swaps in
        // the page-not-found view.
        client.onReceivedError(w, request(POS), error(-6, "net::ERR_CONNECTION_REFUSED"));
        assertNull(notFound(a));
        client.onReceivedError(w, request(POS), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertNotNull(notFound(a));
        assertFalse(w.isShown());
    }

    @Test
    public void exitAppCookieSendsTheAppBackAndResumeReopensThePosPage() {
        MainActivity a = start(true);
        WebView w = web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // The exit cookie is set on the base URL before any page finishes.
        CookieManager.getInstance().setCookie(BASE, "JCM_ExitAppStatus=1");
        // Finishing the POS page itself does not send the app back, even with the cookie set.
        client.onPageFinished(w, POS);
        assertFalse(shadowOf(a).isTaskMovedToBack());

        String receipt = "https://pos.example.com/receipt";
        w.loadUrl(receipt);
        client.onPageFinished(w, receipt);
        // The same cookie on another page's finish moves the task to back.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // Coming back through restart and resume reloads the POS URL instead of the receipt page.
        controller.pause().stop().restart().resume();
        assertEquals(POS, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void menuSettingsOpensTheSettingsScreen() {
        MainActivity a = start(true);
        ListView menu = a.findViewById(R.id.LeftMenuList);
        // Entry 1 is Settings; the 500 ms idle lets the menu's delayed action run.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(SettingsActivity.class.getName(), started(a));
    }

    @Test
    public void noServerMenuIsFetchedAndNoPushIsSetUp() throws Exception {
        // A session ID and an FCM token are present, so any server call or push registration would
        // have what it needs.
        AppManager.setCHOAuthenticationID("session");
        AppManager.setFirebaseToken("fcm-token");
        MockWebServer server = TestSupport.startClubServer();
        try {
            MainActivity a = start(true);
            controller.pause().resume();
            Robolectric.setupService(CHOFirebaseMessagingService.class).onNewToken("fcm-token-2");
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            // No request reaches the club server within a second, even after a resume and a token
            // change.
            assertNull(server.takeRequest(1, TimeUnit.SECONDS));
            assertEquals("", AppManager.getDeviceToken());
            ListView menu = a.findViewById(R.id.LeftMenuList);
            // The menu holds only its two local entries, since no server menu was fetched.
            assertEquals(2, menu.getAdapter().getCount());
        } finally {
            server.shutdown();
        }
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL, every boolean method with true, and
        // anything else with null.
        return (WebResourceRequest) Proxy.newProxyInstance(PosTargetPosTest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
