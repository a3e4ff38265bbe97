/*
 * Drives activity tracking end to end under Robolectric. One mock server answers the menu, company
 * setting, token, device list, check-in and kit requests, and the test itself fires altbeacon
 * ranging callbacks through the registered range notifiers. setUp logs a user in, sets permissions
 * and device state, and waits until the kit's beacon regions are monitored, so every test starts
 * with tracking running. The menu reply and check-in status can be changed mid-test to alter what
 * the server answers, and every request is recorded for the assertions.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.*;
import android.location.LocationManager;
import android.os.*;
import android.widget.ListView;

import com.radiusnetworks.proximity.beacon.BeaconManager;

import org.altbeacon.beacon.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Activity tracking from the menu reply of a logged-in user; the test plays the club API, the kit server and the beacons. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {
    /**
     * MENU has no closing brace. TRACKING completes it with the back-office info, and MENU + "}"
     * is the reply without that info, which turns tracking off.
     */
    private static final String MENU = "{'userid':7,'membernumber':'M100','menuItems':[{'text':'Home','value':'http://localhost:8765/'},"
            + "{'text':'Logout','value':'logout'}]";
    private static final String TRACKING = MENU + ",'BackOffice_Mobile_Info':{'clubLocalAPI_URL':'http://localhost:8765/encore/',"
            + "'proximKitURL':'http://localhost:8765/kit','proximKitToken':'pk'}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the server's dispatcher thread and read on the test thread.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the dispatcher thread reads the value the test thread sets.
     */
    private volatile String menu = TRACKING;
    private volatile int checkInStatus = 200;
    private MockWebServer server;
    private ActivityController<MainActivity> controller;
    private AppManager am;

    @Before
    public void setUp() throws Exception {
        AppManager.setAppContext(app);
        AppManager.setCHOAuthenticationID("AUTH");
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        am = AppManager.getSharedInstance();
        // Clears the tracking state held by AppManager's shared instance, so each test starts from
        // no token, no beacon list and no ranged beacons.
        am.beaconsRanged.clear();
        am.beaconsFromAPI = new JSONArray();
        am.beacon_APIAccessToken = "";
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION); // answered before
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getOpPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The screen starts off, so rangeAndRunCheckInSteps can check that ranging a beacon takes
        // a wake lock.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                requests.add(r);
                String path = r.getPath();
                // Only check-in responses use checkInStatus. The token reply is numbered by the
                // count of token requests including this one, so the first is AT1. The kit lists
                // front-door (minor 2, alias fd01) and side-door (minor 3, alias ZZ99), and only
                // FD01 is in the device list.
                return new MockResponse().setResponseCode(path.contains("/checkin") ? checkInStatus : 200).setBody(
                        path.contains("GetMobileMenuItems") ? menu
                        : path.contains("GetCompanySetting") ? "{'companyCode':'EXV'}"
                        : path.contains("/token") ? "{'access_token':'AT" + count("/token") + "'}"
                        : path.contains("/devices") ? "[{'QuickAccessCode':'PS02'},{'QuickAccessCode':'FD01'}]"
                        : path.startsWith("/kit") ? "{'ibeacons':[" + beacon("front-door", 2, "fd01") + "," + beacon("side-door", 3, "ZZ99") + "]}"
                        : "{}");
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The kit is fetched asynchronously, so setup returns before any region is monitored.
        TestSupport.idleUntil(() -> !monitoredRegions().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        ProximityManager.getInstance().stopManager();
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private static String beacon(String id, int minor, String alias) {
        return "{'identifier':'" + id + "','uuid':'2f234454-cf6d-4a0f-adf2-f4911ba9ffa6','major':1,'minor':" + minor + ",'attributes':{'alias':'" + alias + "'}}";
    }

    private List<RecordedRequest> find(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.getPath().contains(path)) found.add(r);
        return found;
    }

    private int count(String path) {
        return find(path).size();
    }

    private Collection<Region> monitoredRegions() {
        return BeaconManager.getInstanceForApplication(app).getMonitoredRegions();
    }

    /** Delivers altbeacon's ranging callback for a kit region: the beacon with this minor, or none. */
    private void range(String regionId, Integer minor) {
        // The beacon has the kit's uuid and major 1; an empty list is a ranging that saw nothing,
        // which counts as a miss.
        Collection<Beacon> beacons = minor == null ? List.of()
                : List.of(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3(minor.toString()).build());
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            // A Region with only the unique id is enough, because BeaconAdapter looks up kit
            // regions by unique id alone.
            n.didRangeBeaconsInRegion(beacons, new Region(regionId, null, null, null));
        }
    }

    /**
     * Advances the main looper by ms so timers due in that time fire, then gives any request they
     * started time to reach the server before draining the looper again.
     */
    private static void idleFor(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300); // a request it started reaches the server meanwhile
        TestSupport.idleUntil(() -> true);
    }

    /** Ranges the beacon and lets the token (0 s), beacon list (3 s) and check-in (6 s) steps run. */
    private void rangeAndRunCheckInSteps(String regionId, int minor, boolean checkInExpected) throws Exception {
        // The old token and list are kept to detect when each step has replaced them; the list is
        // compared by reference.
        String token = am.beacon_APIAccessToken;
        JSONArray list = am.beaconsFromAPI;
        range(regionId, minor);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen is turned on
        TestSupport.idleUntil(() -> !am.beacon_APIAccessToken.equals(token));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.idleUntil(() -> am.beaconsFromAPI != list);
        idleFor(3000);
        // The release of the wake lock is awaited only when a check-in is expected.
        if (checkInExpected) TestSupport.idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void menuReply(String reply) throws Exception {
        menu = reply;
        int before = count("GetCompanySetting");
        controller.pause().resume();
        // A new company-setting request shows that the resume made the app fetch again, with the
        // new menu reply in place.
        TestSupport.idleUntil(() -> count("GetCompanySetting") > before);
    }

    @Test
    public void menuRepliesStartTrackingOnceWithPromptsAndStopItWithoutBackOfficeInfoOrOnLogout() throws Exception {
        // The kit request carries the kit token from the TRACKING reply.
        assertEquals("Token token=pk", find("/kit").get(0).getHeader("Authorization"));
        StringBuilder prompts = new StringBuilder();
        // Only the first 24 characters of each prompt are compared.
        for (Dialog d : ShadowDialog.getShownDialogs()) prompts.append(shadowOf((AlertDialog) d).getMessage().subSequence(0, 24)).append('|');
        assertEquals("Turn on Location Service|Turn on Bluetooth to all|\"Example Venue\" app need|", prompts.toString());
        menuReply(TRACKING);
        // A second tracking reply fetches the kit no second time and shows no further prompt.
        assertEquals(1, count("/kit"));
        assertEquals(3, ShadowDialog.getShownDialogs().size());

        // Round 0 stops tracking with a menu reply without back-office info and then restarts it;
        // round 1 stops it by tapping Logout, item 1 of the menu.
        for (int round = 0; round < 2; round++) {
            rangeAndRunCheckInSteps("front-door", 2, true);
            assertFalse(am.beaconsRanged.isEmpty());
            if (round == 0) {
                menuReply(MENU + "}");
                assertFalse(AppManager.getIsActivityTrackingEnabled());
            } else {
                ListView list = controller.get().findViewById(R.id.LeftMenuList);
                list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
                idleFor(500);
                assertEquals("", AppManager.getCHOAuthenticationID());
            }
            // Both ways of stopping reset the token, the ranged beacons, the beacon list and the
            // monitored regions.
            assertEquals("", am.beacon_APIAccessToken);
            assertTrue(am.beaconsRanged.isEmpty());
            assertEquals(0, am.beaconsFromAPI.length());
            assertTrue(monitoredRegions().isEmpty());
            if (round == 0) {
                menuReply(TRACKING);
                TestSupport.idleUntil(() -> !monitoredRegions().isEmpty());
            }
        }
    }

    @Test
    public void rangedKitBeaconChecksInOnceAndIsForgottenAfterFiveEmptyRangings() throws Exception {
        rangeAndRunCheckInSteps("front-door", 2, true);
        RecordedRequest checkIn = find("/checkin").get(0);
        HttpUrl url = checkIn.getRequestUrl();
        // deviceCode is the kit alias (fd01 in the kit, sent as FD01), companyCode comes from the
        // company setting and memberCode from membernumber in the menu reply.
        assertEquals("FD01 EXV M100", url.queryParameter("deviceCode") + " " + url.queryParameter("companyCode") + " " + url.queryParameter("memberCode"));
        assertEquals("bearer AT1", checkIn.getHeader("Authorization"));
        assertEquals("bearer AT1", find("/devices").get(0).getHeader("Authorization"));

        range("front-door", 2); // still in range: no new check-in, and the miss count starts again
        for (int i = 0; i < 4; i++) range("front-door", null);
        range("front-door", 2);
        for (int i = 0; i < 4; i++) range("front-door", null);
        idleFor(7000);
        // There were never five misses in a row, so the beacon is still known and the 7 s wait
        // starts no new token request.
        assertEquals(1, count("/token"));

        range("front-door", null); // the fifth empty ranging in a row forgets it
        checkInStatus = 500;
        rangeAndRunCheckInSteps("front-door", 2, true); // a failed check-in also lets the screen go off
        // Once forgotten, the beacon is checked in again on the next ranging; the request that got
        // the 500 reply is counted too.
        assertEquals(2, count("/checkin"));
    }

    @Test
    public void unknownAliasOrMissingMemberNumberSendsNoCheckIn() throws Exception {
        // side-door's alias ZZ99 is not in the device list; then, without a member number,
        // front-door is skipped too. Both runs still fetch the device list.
        rangeAndRunCheckInSteps("side-door", 3, false);
        AppManager.setUserMemberNumber(null);
        rangeAndRunCheckInSteps("front-door", 2, false);
        assertEquals(2, count("/devices"));
        assertEquals(0, count("/checkin"));
    }
}
