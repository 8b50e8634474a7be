// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: Play services
// are not on this machine, so availability is always SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static final int SERVICE_MISSING = 1;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always 1 (SERVICE_MISSING); Play services' own call checks what the device has installed.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
