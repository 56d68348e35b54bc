// Stand-in for Google Play services (not on this host): the update interval asked for (priority is accepted, every enabled provider is used).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval;

    public LocationRequest setInterval(long ms) {
        interval = ms;
        return this;
    }

    public LocationRequest setFastestInterval(long ms) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
