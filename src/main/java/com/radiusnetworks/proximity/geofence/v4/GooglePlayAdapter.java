package com.radiusnetworks.proximity.geofence.v4;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The adapter chosen for Google Play services 4.x. Those versions are no longer served, so it
 * registers geofences the way the v11 adapter does, on the Play services library the app ships.
 */
public class GooglePlayAdapter extends com.radiusnetworks.proximity.geofence.v11.GooglePlayAdapter {
    /**
     * Only hands both arguments to the v11 adapter, so geofences registered here behave exactly as
     * there.
     */
    public GooglePlayAdapter(Context context, PendingIntent pendingIntent) {
        super(context, pendingIntent);
    }
}
