/*
 * Tests analytics consent and events under Robolectric. A mock server returns both tracking codes
 * for company-setting requests and a one-item menu for every other request, and the hits recorded
 * by the analytics library are checked. Consent and stored codes are set through AppManager before
 * the activity starts. Helpers tap the menu, finish a page load and return the activity from the
 * background. The static helpers are also used by AnalyticsClubHouseTest.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private MockWebServer server;
    private GoogleAnalytics ga;
    private List<Map<String, String>> hits;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
        AppManager.setDidUserLoginStatusChanged(false);
        ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The live list of sent hits; clearing it here and in assertSent discards hits between
        // steps.
        hits = ga.getSentHits();
        hits.clear();
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path but GetCompanySetting gets the menu reply, whose one item is Home, so
                // tapMenuHome waits for an adapter count of 1.
                return new MockResponse().setBody(request.getPath().contains("GetCompanySetting")
                        ? "{\"globalGACode\":\"UA-G\",\"clubGACode\":\"UA-C\"}"
                        : "{\"userid\":1,\"menuItems\":[{\"icon\":\"Home.png\",\"text\":\"Home\",\"value\":\"http://localhost:8765/home\",\"isExternalLink\":\"0\"}]}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        shutdown(server);
    }

    /** Once no request comes for 300 ms, so no loopj retry reaches a later test's server. */
    static void shutdown(MockWebServer server) throws Exception {
        // n starts at -1, so the count is read at least once; the loop sleeps 300 ms between reads
        // and ends when two reads agree. Example: counts 4, 5, 5 end the loop after the third
        // read.
        for (int n = -1; n != server.getRequestCount(); Thread.sleep(300)) {
            n = server.getRequestCount();
        }
        server.shutdown();
    }

    /** A user who allowed analytics earlier, with both tracking codes stored. */
    static void allowed() {
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        AppManager.setIsAppAllowedForGoogleAnalytics(true);
        AppManager.setGoogleAnalyticsCode_CHO("UA-G");
        AppManager.setGoogleAnalyticsCode_Club("UA-C");
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** One hit for each tracker, with this category and action; then forgets them. */
    static void assertSent(List<Map<String, String>> hits, String category, String action) {
        Set<String> sent = new HashSet<>();
        // &tid, &ec and &ea are each hit's tracking id, event category and action; the set shows
        // one hit for each tracker, and the size check rules out extra hits.
        hits.forEach(h -> sent.add(h.get("&tid") + " " + h.get("&ec") + " " + h.get("&ea")));
        assertEquals(2, hits.size());
        assertEquals(new HashSet<>(Arrays.asList("UA-G " + category + " " + action, "UA-C " + category + " " + action)), sent);
        hits.clear();
    }

    private static String code(String name) {
        // Empty when AppManager has stored no code under that name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppManager", 0).getString("GoogleAnalyticsCode_" + name, "");
    }

    private void tapMenuHome(MainActivity a) throws Exception {
        ListView menu = a.findViewById(R.id.LeftMenuList);
        // The adapter is filled only once the menu reply has arrived, so the tap waits for it.
        TestSupport.idleUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 1);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // Half a second of idling lets work posted by the tap run before the hits are checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void loadPage(MainActivity a, String url) {
        WebView w = a.findViewById(R.id.WebViewerInContentLayout);
        // Calls the WebView client's onPageFinished directly, as if the page had loaded.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    private void comeBackFromBackground() {
        controller.pause();
        // The second spent paused makes the resume count as a return to the app, unlike an
        // immediate pause and resume.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.resume();
    }

    @Test
    public void consentDialogShowsOnceAndAllowFetchesTheCodes() throws Exception {
        AppManager.setCHOAuthenticationID("session");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Until the user answers, analytics stays opted out.
        assertTrue(ga.getAppOptOut());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ga.getAppOptOut());
        // Allowing starts a fetch of the codes; the wait ends once the CHO code is stored.
        TestSupport.idleUntil(() -> !code("CHO").isEmpty());
        assertEquals("UA-G", code("CHO"));

        controller.pause().stop().destroy();
        start();
        // After the activity is recreated the latest dialog is still the first one, so no second
        // consent dialog was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCodesFromTheReplyAreStored() throws Exception {
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        AppManager.setIsAppAllowedForGoogleAnalytics(true);
        AppManager.setCHOAuthenticationID("session");
        start();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the sync 3 s after the start
        TestSupport.idleUntil(() -> !code("Club").isEmpty());
        assertEquals("UA-G", code("CHO"));
        assertEquals("UA-C", code("Club"));
    }

    @Test
    public void aMenuTapSendsAnEventToEachTracker() throws Exception {
        allowed();
        MainActivity a = start();
        hits.clear();
        tapMenuHome(a);
        assertSent(hits, "Mobile App Navigation Touches", "Tapped Home");
    }

    @Test
    public void aPageLoadOfAnInternalPageSendsAnEventToEachTracker() {
        allowed();
        MainActivity a = start();
        hits.clear();
        loadPage(a, "https://www.example.org/news");
        // A page on another host sends nothing; for the internal page the path is lowercased in
        // the action, /Calendar.aspx becoming "Viewed /calendar.aspx".
        assertTrue(hits.isEmpty());
        loadPage(a, "https://members.localhost/Calendar.aspx");
        assertSent(hits, "Mobile App Page Loads", "Viewed /calendar.aspx");
    }

    @Test
    public void anAppOpenSendsAnEventToEachTracker() {
        allowed();
        start();
        assertSent(hits, "Mobile App Opens", "App Opened");
        controller.pause().resume(); // from one screen to the next: no app open
        assertTrue(hits.isEmpty());
        comeBackFromBackground();
        assertSent(hits, "Mobile App Opens", "App Opened");
        controller.pause().stop().destroy(); // its listener goes with it
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        start();
        assertSent(hits, "Mobile App Opens", "App Opened");
    }

    @Test
    public void dontAllowOptsOutAndNothingIsSent() throws Exception {
        // Codes are stored but consent has not been given, so the consent dialog shows at start.
        AppManager.setGoogleAnalyticsCode_CHO("UA-G");
        AppManager.setGoogleAnalyticsCode_Club("UA-C");
        MainActivity a = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ga.getAppOptOut());
        comeBackFromBackground();
        loadPage(a, "https://members.localhost/Calendar.aspx");
        tapMenuHome(a);
        // After declining, neither a return from the background, a page load nor a menu tap sends
        // a hit.
        assertTrue(hits.isEmpty());
    }
}
