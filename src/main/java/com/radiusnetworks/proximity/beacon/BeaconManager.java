package com.radiusnetworks.proximity.beacon;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.logging.LogManager;

/**
 * This class contains method for managing Beacons 
 */
@Deprecated
public class BeaconManager extends org.altbeacon.beacon.BeaconManager {
	private static final String TAG = "BeaconManager_proximity";
	
	//
	// To manage flushing and constructing on license changed
	//
	Context context;

	//
	// protected data fields
	//
	@Deprecated
	protected BeaconDataNotifier dataNotifier = null;
	
	//
	// private data fields
	//
	
	private LicenseManager licenseManager = null;
	private static final Object SINGLETON_LOCK = new Object();

	/**
	 * You will need to call BeaconManager.getInstanceForApplication
	 * 
	 * @param context
	 */
    BeaconManager(Context context) {
		super(context);
		this.context = context;
		// Registers an iBeacon layout alongside the superclass parsers so those frames are
		// decoded; duplicates accumulate only if this constructor runs more than once, as it can
		// in the cast-failure path below.
		getBeaconParsers().add(new BeaconParser("IBEACON").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
	
	}

	/**
	 * Obtain an instance of a BeaconManager
	 * @return the singleton
	 * @param context the application context needed for the service binder to bind
	 */
	@Deprecated
	public static BeaconManager getInstanceForApplication(Context context) {
		// Double-checked creation under SINGLETON_LOCK; sInstance is shared with the superclass,
		// so another getInstanceForApplication may already have filled it with a different type.
		if (sInstance == null) {
			synchronized(SINGLETON_LOCK) {
				if (sInstance == null) {
 				    Log.d(TAG, "AndroidProximityLibrary version 2.12.4-SNAPSHOT starting up");
                    org.altbeacon.beacon.logging.LogManager.d(TAG, "BeaconManager instance creation");
					BeaconManager theInstance = new BeaconManager(context);
					sInstance = theInstance;
					// Builds the license manager eagerly so it exists before any caller uses the
					// instance.
					theInstance.getLicenseManager();
				}
			}
		}
		try {
			// Fails with ClassCastException when sInstance was created as the plain superclass
			// type rather than this subclass.
			return (BeaconManager) sInstance;
		}
		catch (ClassCastException e) {
			Log.e(TAG,"Cannot cast "+sInstance+" to "+BeaconManager.class);
		    Log.e(TAG, "BeaconManager was instantiated with the open-source library prior to use by the ProximityKitManager.  All BeaconManager changes will be lost, and a service connection may have been leaked.  Please ensure that you do not use BeaconManager.getInstanceForApplication(Context c) when using the ProximityKitManager in the same application.");
			// Replaces the existing instance outright; settings made on the old one are not
			// carried over and it is never unbound.
			sInstance = new BeaconManager(context);
			return (BeaconManager) sInstance;
		}
	}
	
	/**
	 * Get The LicenseManager for Beacon 
	 * @return the license manager, constructed on first use
	 */
	@Deprecated
	public LicenseManager getLicenseManager() {
		// Lazy and unsynchronized, so concurrent first calls can each build a LicenseManager and
		// the last write wins.
		if (licenseManager == null) {
			licenseManager = constructLicenseManager();
		}
		return licenseManager;
	}
	
	private LicenseManager constructLicenseManager() {
		licenseManager = new LicenseManager(context);
        org.altbeacon.beacon.logging.LogManager.d(TAG, "constructing BeaconDataFactorySetter");
		return licenseManager;
	}

	/**
	 * Notify the beacon manager that the license has been changed in an way that would affect license behavior
	 */
	@Deprecated
	public void licenseChanged( Context context ) {
		// Clearing first forces getLicenseManager to construct a fresh one; the context argument
		// is not used, the stored one is.
		licenseManager = null; // flush the current license and trigger a rebuild
		// rebuild
		getLicenseManager();
	}

	/**
	 * @deprecated
	 * @return The current data notifier.
	 */
	@Deprecated
	public BeaconDataNotifier getDataNotifier () {
		return dataNotifier;
	}

	/**
	 * Set the data notifier object
	 * @param notifier
	 */
	@Deprecated
	public void setDataNotifier (BeaconDataNotifier notifier) {
		dataNotifier = notifier;
	}

	/**
	 * @deprecated
	 * Use getMonitoringNotifier() on the superclass instead of this method.
	 * @return The one and only MonitoringNotifier
	 */
	@Deprecated
        public MonitorNotifier getMonitorNotifier () {
		return getMonitoringNotifier();
	}

	/**
	 * This one has no safeguard against reworking the single instance of a new subclass
	 * which can cause trouble for the library, or leak a service connection
	 */
	@Deprecated
	protected static void clearClient() {
		// Lets the next getInstanceForApplication build a new instance without releasing the old
		// one.
		sInstance = null;
	}
}
