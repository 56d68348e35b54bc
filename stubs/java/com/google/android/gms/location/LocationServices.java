// Stand-in for Google Play services (not on this host): settings and fused location answered from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api API = new Api();
    public static final Settings SettingsApi = new Settings();
    public static final Fused FusedLocationApi = new Fused();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class Settings {
        // SUCCESS when GPS or network location is on, else SETTINGS_CHANGE_UNAVAILABLE.
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                          LocationSettingsRequest request) {
            // The request argument is ignored and only the GPS and network switches are read; Play
            // services also weighs the request and answers RESOLUTION_REQUIRED when a dialog could
            // turn location on, which this stub never returns.
            LocationManager m = manager(client);
            boolean on = m.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || m.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return new PendingResult<>(new LocationSettingsResult(new Status(on ? LocationSettingsStatusCodes.SUCCESS
                    : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE), new LocationSettingsStates()));
        }
    }

    public static class Fused {
        private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

        // The newest last known fix of any provider, or null.
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager m = manager(client);
            Location best = null;
            try {
                for (String p : m.getAllProviders()) {
                    Location l = m.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
            } catch (SecurityException e) {
                return null;
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener); // a new request with the same listener replaces the old one
            LocationManager m = manager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Each enabled provider feeds the listener on its own, so GPS and network fixes
                // arrive interleaved, unlike the fused provider's single combined stream.
                for (String p : m.getProviders(true)) {
                    m.requestLocationUpdates(p, request.interval, 0, forward, Looper.getMainLooper());
                }
                forwards.put(listener, forward);
            } catch (SecurityException e) {
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = forwards.remove(listener);
            if (forward != null) manager(client).removeUpdates(forward);
        }
    }
}
