// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi):
// hands on the fixes of the platform LocationManager (GPS provider, else network, else passive). A
// LocationListener hears them on the main looper until its request's number of updates is reached. A
// PendingIntent is registered with the LocationManager itself, so the fix arrives in the
// LocationManager.KEY_LOCATION_CHANGED ("location") extra, which is what the app's receivers read.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(LocationManager locationManager) {
        List<String> providers = locationManager.getAllProviders();
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return LocationManager.PASSIVE_PROVIDER;
    }

    /**
     * The newest last known fix of the GPS and network providers, or null.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location best = null;
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(name)) {
                Location location = locationManager.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        return best;
    }

    /**
     * Returns nothing, where the real method gives a PendingResult<Status>.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager locationManager = locationManager(client);
        final int numUpdates = request.getNumUpdates();
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= numUpdates) {
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    locationManager.removeUpdates(this);
                    listeners.remove(listener);
                }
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
        listeners.put(listener, platformListener);
        // The request's priority and fastest interval are ignored here. The platform provider is
        // chosen by provider() alone, with no distance filter, whereas the fused provider weighs
        // the priority when it picks its sources.
        locationManager.requestLocationUpdates(provider(locationManager), request.getInterval(), 0f, platformListener, Looper.getMainLooper());
    }

    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager locationManager = locationManager(client);
        if (request.getNumUpdates() == 1) {
            locationManager.requestSingleUpdate(provider(locationManager), callbackIntent);
        } else {
            locationManager.requestLocationUpdates(provider(locationManager), request.getInterval(), 0f, callbackIntent);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
    }
}
