// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the GPS provider of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

public class FusedLocationProviderApi {
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;

    private final HashMap<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Gives only the GPS provider's last fix, whereas the fused provider may answer with a fix
     * from any source.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(PROVIDER);
    }

    /**
     * The location is available when the provider is on and knows where the device is.
     */
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        return new LocationAvailability(locationManager.isProviderEnabled(PROVIDER)
                && locationManager.getLastKnownLocation(PROVIDER) != null);
    }

    /**
     * Updates arrive on the main thread as the provider reports new locations, at most once per fastest
     * interval.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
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
        synchronized (listeners) {
            removeLocationUpdates(client, listener);
            listeners.put(listener, forward);
        }
        // Uses only GPS, with fastestInterval as the minimum time; interval and priority are
        // ignored, unlike the fused provider, which honours both.
        locationManager(client).requestLocationUpdates(PROVIDER, request.fastestInterval, 0, forward, Looper.getMainLooper());
        return new PendingResult<Status>();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) locationManager(client).removeUpdates(forward);
        return new PendingResult<Status>();
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
