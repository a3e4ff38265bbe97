/*
 * Runs the proximity kit manager against a mock kit server, a stubbed network state, and
 * hand-built beacon and geofence callbacks. manager() builds the singleton from properties and
 * plugs one proxy into all four notifier slots, so every callback is logged as text in heard.
 * Tests assert on that log, on the monitored regions and on the server's request count. Sync
 * timing is driven by advancing the main looper's clock, with short real sleeps so HTTP calls
 * reach the server. tearDown clears the singleton so each test gets a fresh manager.
 */
package com.radiusnetworks.proximity;

import android.app.Application;
import android.content.*;
import android.net.*;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.geofence.*;

import org.altbeacon.beacon.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ProximityKitManager from getInstance(context, config) and start(); the test plays the kit server, BLE and Play services. */
@RunWith(RobolectricTestRunner.class)
public class ProximityKitManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<String> heard = new ArrayList<>();
    private ProximityKitManager manager;

    @Before
    public void setUp() throws Exception {
        // Starts on a free port; the kit and analytics URLs are built from it.
        server.start();
        // Uses Wi-Fi by default, so syncing is allowed unless a test changes it.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, getInstance would return the previous test's manager.
        ProximityKitManager.clearSingleton();
        server.shutdown();
    }

    /**
     * Builds a kit reply with the server's analytics URL, one iBeacon with the given identifier
     * and an alias attribute of FD01, and one circular geofence named club.
     */
    private MockResponse kit(String beaconId) {
        return new MockResponse().setBody("{'analytics_url':'" + server.url("/analytics") + "','ibeacons':[{'identifier':'" + beaconId
                + "','uuid':'2f234454-cf6d-4a0f-adf2-f4911ba9ffa6','major':1,'minor':2,'attributes':{'alias':'FD01'}}],"
                + "'map':{'overlays':[{'identifier':'club','latitude':43.65,'longitude':-79.38,'radius':150}]}}");
    }

    private void network(int type) {
        // Makes a connected network of the given type the active one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A manager whose notifiers write down what they hear, e.g. "didEnterRegion front-door". */
    private ProximityKitManager manager(String... settings) {
        Properties p = new Properties();
        p.setProperty("PKKitURL", server.url("/kit").toString());
        p.setProperty("PKAPIToken", "tok");
        // Extra settings are key, value pairs added on top of the URL and token.
        for (int i = 0; i < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        manager = ProximityKitManager.getInstance(app, new KitConfig(p));
        Object notifier = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProximityKitSyncNotifier.class,
                ProximityKitGeofenceNotifier.class, ProximityKitMonitorNotifier.class, ProximityKitRangeNotifier.class}, (proxy, m, args) -> {
            // Object methods get fixed answers, so the proxy can be stored and compared.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? false : "";
            StringBuilder s = new StringBuilder(m.getName());
            // Regions are written as their identifier, exceptions as nothing, and beacon
            // collections as the first beacon's attributes. A failed sync therefore logs
            // "didFailSync" once trim drops the trailing space.
            for (Object a : args == null ? new Object[0] : args) s.append(' ').append(a instanceof ProximityRegion ? ((ProximityRegion) a).getIdentifier() : a instanceof
                    Exception ? "" : a instanceof Collection ? ((ProximityKitBeacon) ((Collection<?>) a).iterator().next()).getAttributes() : a);
            heard.add(s.toString().trim());
            return null;
        });
        manager.setProximityKitSyncNotifier((ProximityKitSyncNotifier) notifier);
        manager.setProximityKitGeofenceNotifier((ProximityKitGeofenceNotifier) notifier);
        manager.setProximityKitMonitorNotifier((ProximityKitMonitorNotifier) notifier);
        manager.setProximityKitRangeNotifier((ProximityKitRangeNotifier) notifier);
        return manager;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Tries at most 250 rounds of 20 ms, about five seconds, then fails with "timed out".
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idleFor(long ms) throws InterruptedException {
        // Advances the looper's clock, so scheduled syncs and retries come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(150); // a sync it started reaches the server meanwhile
    }

    private String monitored() {
        List<String> ids = new ArrayList<>();
        // Collects the unique IDs of the regions altbeacon is monitoring, e.g. [front-door].
        for (Region r : manager.getBeaconManager().getMonitoredRegions()) ids.add(r.getUniqueId());
        return ids.toString();
    }

    @Test
    public void startLoadsCachedKitThenSyncsCachesAndProcessesItAndNotifiesUntilStop() throws Exception {
        KitCache cache = new KitCache(app);
        // A cached kit is saved under the kit URL before start, so start can monitor its region
        // before the server answers.
        cache.save(server.url("/kit").toString(), kit("old-door").getBody().readUtf8());
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        server.enqueue(kit("front-door"));
        manager().start();
        // Start monitors the cached kit's region at once.
        assertEquals("[old-door]", monitored());

        RecordedRequest get = server.takeRequest();
        // The sync sends the token in the Token token= form and asks for JSON.
        assertEquals("/kit Token token=tok application/json", get.getPath() + " " + get.getHeader("Authorization") + " " + get.getHeader("Accept"));
        assertNotNull(get.getHeader("RN-AppVersion"));
        idleUntil(() -> heard.contains("didSync"));
        // A successful sync replaces the monitored region and overwrites the cache.
        assertEquals("[front-door]", monitored());
        assertEquals("front-door", cache.load(server.url("/kit").toString()).getBeaconRegions().get(0).getIdentifier());

        // altbeacon's callbacks reach the notifiers for the kit's region only
        Collection<Beacon> beacons = Set.of(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").build());
        for (String id : new String[]{"front-door", "not-in-kit"}) {
            Region region = new Region(id, null, null, null);
            for (RangeNotifier n : manager.getBeaconManager().getRangingNotifiers()) n.didRangeBeaconsInRegion(beacons, region);
            for (MonitorNotifier n : manager.getBeaconManager().getMonitoringNotifiers()) {
                n.didEnterRegion(region);
                n.didExitRegion(region);
            }
        }
        // Each region's state is reported as 0 when it is monitored, and the not-in-kit region
        // reaches no notifier.
        assertEquals("[didDetermineStateForRegion 0 old-door, didDetermineStateForRegion 0 front-door, didSync, didRangeBeaconsInRegion "
                + "{alias=FD01} front-door, didEnterRegion front-door, didExitRegion front-door]", heard.toString());

        manager.stop();
        // Stop clears the monitored regions and ends the periodic sync. An hour and a millisecond
        // later, past the default 3,600,000 ms interval, there is still one request.
        assertEquals("[]", monitored());
        idleFor(60 * 60 * 1000 + 1);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedSyncRetriesWithGrowingWaitsOnlyWhileStale() throws Exception {
        // Queues replies in order: two failures, a success, then a failure.
        for (int status : new int[]{500, 500, 200, 500}) server.enqueue(kit("d").setResponseCode(status));
        manager().start();
        idleUntil(() -> heard.size() == 1);
        for (int i = 1; i <= 2; i++) { // waits of 2 s, then 4 s
            // (1000 << i) - 1 is 1999 ms, then 3999 ms. One millisecond before each retry the
            // count is still i, and one more millisecond triggers the retry.
            idleFor((1000 << i) - 1);
            assertEquals(i, server.getRequestCount());
            idleFor(1);
            int n = i + 1;
            idleUntil(() -> heard.size() == n);
        }
        manager.sync(); // the data is fresh now: a failure is not retried
        idleUntil(() -> heard.size() == 4);
        // Half an hour later, no retry has been made.
        idleFor(30 * 60 * 1000);
        assertEquals("[didFailSync, didFailSync, didSync, didFailSync]", heard.toString());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void cellularNotAllowedDoesNotSyncUntilWifiComesBack() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        server.enqueue(kit("front-door"));
        // On mobile data with cellular use turned off, start does not sync.
        manager("PKCellularDataAllowed", "false").start();
        // Round 0 stays on mobile. Round 1 switches to Wi-Fi and syncs once. Round 2 stops the
        // manager first, so its broadcast causes no sync.
        for (int i = 0; i < 3; i++) {
            if (i == 1) network(ConnectivityManager.TYPE_WIFI);
            if (i == 2) manager.stop();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleFor(0);
            int n = i == 0 ? 0 : 1;
            idleUntil(() -> heard.size() == n);
            assertEquals(n, server.getRequestCount());
        }
    }

    @Test
    public void geofenceTransitionsReachNotifierAnalyticsAndBroadcast() throws Exception {
        // Play services 17 declares 12451000, above the supported 12000000
        assertThrows(GooglePlayServicesException.class, () -> manager().enableGeofences());
        // With unsupported versions allowed, geofences can be enabled.
        manager("PKAllowUnsupportedGooglePlay", "true").enableGeofences();
        IntentFilter filter = new IntentFilter(RegionEvent.ACTION_REGION_ENTER);
        filter.addAction(RegionEvent.ACTION_REGION_EXIT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            // Logs the action's tail, such as REGION_ENTER, and the region ID, as the expected
            // list shows.
            public void onReceive(Context c, Intent i) { heard.add(i.getAction().substring(29) + " " + i.getStringExtra(RegionEvent.EXTRA_REGION_IDENTIFIER)); }
        }, filter);
        new KitCache(app).save(server.url("/kit").toString(), kit("front-door").getBody().readUtf8());
        manager.start(); // the cached kit's geofences are monitored; the sync waits for the server's answer

        for (int transition : new int[]{Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT}) {
            Geofence geofence = new Geofence.Builder().setRequestId("club").setCircularRegion(43.65, -79.38, 150)
                    .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            // Carries the transition and the serialized geofence in the extras the geofencing
            // intent uses.
            Intent intent = new Intent(app, GeofenceService.class).putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(SafeParcelableSerializer.serializeToBytes((zzbh) geofence))));
            // Handles the intent synchronously, then idles the main looper for anything posted.
            Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each transition reaches the notifier, then a state report of 1 on enter or 0 on exit,
        // then the local broadcast.
        assertEquals("[didEnterGeofence club, didDetermineStateForGeofence 1 club, REGION_ENTER club, didExitGeofence club, "
                + "didDetermineStateForGeofence 0 club, REGION_EXIT club]", heard.toString());

        // The start's kit request is already waiting on the server. The kit reply lets it finish,
        // and the empty reply answers the analytics upload.
        server.enqueue(kit("front-door"));
        server.enqueue(new MockResponse());
        server.takeRequest();
        idleUntil(() -> server.getRequestCount() == 2); // the sync uploads the analytics
        // The upload carries the enter event before the exit event.
        assertTrue(server.takeRequest().getBody().readUtf8().matches(".*geofence_enter.*geofence_exit.*"));
    }

    @Test
    public void configParsing() {
        Properties p = new Properties();
        KitConfig plain = new KitConfig(p);
        // Checks the defaults: hourly sync, unsupported Play services not allowed, cellular data
        // allowed.
        assertEquals("3600000 false true", plain.syncInterval + " " + plain.allowUnsupportedGooglePlay + " " + plain.isCellularDataAllowed());
        // The spaces around the interval are trimmed, and FALSE is read case-insensitively.
        p.setProperty("PKSyncInterval", " 300000 ");
        p.setProperty("PKCellularDataAllowed", "FALSE");
        p.setProperty("PKAllowUnsupportedGooglePlay", "true");
        Map<String, String> values = new HashMap<>(Map.of("PKAnalyticsURL", "http://a"));
        KitConfig set = KitConfig.supplementConfig(new KitConfig(p), values);
        values.put("PKAnalyticsURL", null); // a kit without analytics_url keeps the one configured
        set = KitConfig.supplementConfig(set, values);
        assertEquals("300000 true false http://a", set.syncInterval + " " + set.allowUnsupportedGooglePlay + " " + set.isCellularDataAllowed() + " " + set.getAnalyticsUrl());
    }
}
