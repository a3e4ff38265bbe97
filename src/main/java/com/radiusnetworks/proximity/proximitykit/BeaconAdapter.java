/*
 * Keeps altbeacon's monitored and ranged regions in step with the kit regions of the manager, and
 * forwards altbeacon's callbacks for them. start registers this object as monitor and range
 * notifier and then syncs the regions. updateRegions compares the kit's regions with the regions
 * map by unique id, stopping those that are gone or whose identifiers changed and starting those
 * not yet running. The callbacks read the same map without the lock, so a region is forwarded only
 * while it is in the map. updateRegions does nothing before start or after stop.
 */
package com.radiusnetworks.proximity.proximitykit;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.model.Kit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors and ranges the beacon regions of the manager's kit through the altbeacon
 * {@link BeaconManager}, and passes altbeacon's callbacks for those regions on to the manager's
 * monitor and range notifiers.
 */
public class BeaconAdapter implements MonitorNotifier, RangeNotifier {
    private static final String TAG = "BeaconAdapter";

    private final ProximityKitManager manager;
    private final Context context;
    /**
     * The kit regions being monitored and ranged, by altbeacon unique id.
     */
    private final Map<String, ProximityKitBeaconRegion> regions = new ConcurrentHashMap<String, ProximityKitBeaconRegion>();
    /**
     * Guarded by the instance lock: start and stop can be called twice without effect, and
     * updateRegions does nothing while this is false.
     */
    private boolean started = false;

    public BeaconAdapter(ProximityKitManager manager, Context context) {
        this.manager = manager;
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        // The notifiers are added before any region is started, so callbacks for the first regions
        // already reach this adapter.
        beaconManager.addMonitorNotifier(this);
        beaconManager.addRangeNotifier(this);
        updateRegions();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        // Each region is stopped before the map is cleared; once the map is empty, any callback
        // still arriving finds no kit region and is dropped.
        for (ProximityKitBeaconRegion region : regions.values()) {
            stopRegion(beaconManager, region);
        }
        regions.clear();
        beaconManager.removeMonitorNotifier(this);
        beaconManager.removeRangeNotifier(this);
    }

    /**
     * Brings the monitored and ranged regions in line with the manager's current kit.
     */
    public synchronized void updateRegions() {
        if (!started) {
            return;
        }
        Kit kit = manager.getKit();
        Map<String, ProximityKitBeaconRegion> wanted = new HashMap<String, ProximityKitBeaconRegion>();
        // A null kit leaves wanted empty, so the loop below stops every running region.
        if (kit != null) {
            for (ProximityKitBeaconRegion region : kit.getBeaconRegions()) {
                wanted.put(region.getUniqueId(), region);
            }
        }

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        // Iterates over a copy, because entries are removed from regions inside the loop.
        for (ProximityKitBeaconRegion known : new ArrayList<ProximityKitBeaconRegion>(regions.values())) {
            ProximityKitBeaconRegion region = wanted.get(known.getUniqueId());
            // A region that keeps its unique id but changes identifiers is stopped and removed
            // here, so the next loop starts it again. Example: front-door moving from minor 2 to 3
            // gets a stop and then a start.
            if (region == null || !region.hasSameIdentifiers(known)) {
                stopRegion(beaconManager, known);
                regions.remove(known.getUniqueId());
            }
        }
        for (ProximityKitBeaconRegion region : wanted.values()) {
            // A region kept with the same ids only takes the kit's new name and attributes.
            boolean running = regions.containsKey(region.getUniqueId());
            regions.put(region.getUniqueId(), region);
            // A region already running is not started again, so calling updateRegions twice with
            // an unchanged kit makes no altbeacon calls.
            if (!running) {
                Log.d(TAG, "Monitoring and ranging " + region);
                beaconManager.startMonitoring(region);
                beaconManager.startRangingBeacons(region);
            }
        }
    }

    private void stopRegion(BeaconManager beaconManager, ProximityKitBeaconRegion region) {
        Log.d(TAG, "No longer monitoring " + region);
        beaconManager.stopRangingBeacons(region);
        beaconManager.stopMonitoring(region);
    }

    @Override
    public void didEnterRegion(Region region) {
        // The callback is dropped when the region is not in the map (not from the kit, or already
        // removed) or when the manager has no monitor notifier.
        ProximityKitBeaconRegion kitRegion = regions.get(region.getUniqueId());
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (kitRegion != null && notifier != null) {
            notifier.didEnterRegion(kitRegion);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        ProximityKitBeaconRegion kitRegion = regions.get(region.getUniqueId());
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (kitRegion != null && notifier != null) {
            notifier.didExitRegion(kitRegion);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // The state value from altbeacon is passed on unchanged.
        ProximityKitBeaconRegion kitRegion = regions.get(region.getUniqueId());
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (kitRegion != null && notifier != null) {
            notifier.didDetermineStateForRegion(state, kitRegion);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        ProximityKitBeaconRegion kitRegion = regions.get(region.getUniqueId());
        ProximityKitRangeNotifier notifier = manager.getProximityKitRangeNotifier();
        if (kitRegion == null || notifier == null) {
            return;
        }
        // Each ranged beacon carries the attributes of the kit region it was ranged in. An empty
        // collection still reaches the notifier, as an empty list.
        List<ProximityKitBeacon> kitBeacons = new ArrayList<ProximityKitBeacon>();
        for (Beacon beacon : beacons) {
            kitBeacons.add(new ProximityKitBeacon(beacon, kitRegion.getAttributes()));
        }
        notifier.didRangeBeaconsInRegion(kitBeacons, kitRegion);
    }
}
