// Stand-in for Google Play services (not on this host): location settings states (no readable members are called).
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {

    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
