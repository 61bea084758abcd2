/*
 * Obtains a single location fix through the Google Play services fused location provider and hands
 * it to a Handler. getLocation stores the handler and either delivers a cached fix or connects the
 * GoogleApiClient; onConnected then asks for the location permission, reads the last known
 * location and, when location is available, subscribes to high-accuracy updates whose first result
 * replaces it. Every path ends in sendLocation or sendError, and the handled flag lets only the
 * first of them reach the handler. In sandbox mode the fix goes through a dialog for review before
 * delivery.
 */
package com.jaltanor.appyou.interfaces;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Perm;

public class LocationIT implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * accurate is true only for a fix from onLocationChanged; a last known location is reported
     * with false.
     */
    public interface Handler {
        void location(double latitude, double longitude, boolean accurate);
        void error();
    }

    /**
     * Cached fix; once set, getLocation delivers it without connecting.
     */
    private Location location;
    private boolean accurate = false;
    private Handler handler;
    private GoogleApiClient googleApiClient;
    /**
     * Set after the first delivery of either kind and never cleared, so each instance reports at
     * most once.
     */
    private boolean handled = false;

    /**
     * The client is only built here; connecting waits until getLocation is called.
     */
    public LocationIT() {
        googleApiClient = new GoogleApiClient.Builder(C.activity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public void getLocation(Handler handler) {
        this.handler = handler;
        if (location == null) {
            if (googleApiClient != null) {
                googleApiClient.connect();
            } else sendError();
        } else sendLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        sendError();
    }

    @Override
    public void onConnected(Bundle bundle) {
        getLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        accurate = true;
        // Updates are removed after the first one, so only one fresh fix is taken per connection.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        sendLocationIfAvailable();
    }

    /**
     * The last location may be null; it serves as the fallback whenever availability is unknown or
     * false or the update request was not made, leading to an error if it is null.
     */
    private void getLocation() {
        Perm.request(Perm.LOCATION, new Perm.Handler() {
            @Override
            public void result(boolean granted) {
                if (granted) {
                    location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
                    if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                        LocationRequest locationRequest = new LocationRequest();
                        // Asks for an update every 60000 ms while accepting them as often as every
                        // 10000 ms; only the first one is used.
                        locationRequest.setInterval(60000);
                        locationRequest.setFastestInterval(10000);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        PendingResult<Status> requestHandler = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, LocationIT.this);
                        // If no update request is pending, the last known location is sent now
                        // with accurate still false, or an error if there is none.
                        if (requestHandler == null || requestHandler.isCanceled()) sendLocationIfAvailable();
                    } else sendLocationIfAvailable();
                } else sendError();
            }
        });
    }

    private void sendLocationIfAvailable() {
        if (location != null) sendLocation();
        else sendError();
    }

    private void sendLocation() {
        if (handled) return;
        // One result per lookup, so the client is released before it is delivered.
        googleApiClient.disconnect();
        if (!C.SANDBOX_MODE) handler.location(location.getLatitude(), location.getLongitude(), accurate);
        else debugLocation(location.getLatitude(), location.getLongitude(), accurate);
        handled = true;
    }

    private void sendError() {
        if (handled) return;
        // The null check lets sendError run even without a client, unlike sendLocation, which
        // disconnects unconditionally.
        if (googleApiClient != null) googleApiClient.disconnect();
        handler.error();
        handled = true;
    }

    /**
     * Button 0 uses the edited fields, and button 1 uses the fixed point 52, 9. Non-numeric text
     * in the fields is reported as an error.
     */
    private void debugLocation(final double latitude, final double longitude, final boolean accurate) {
        Alert.custom("DEBUG: Review location",
                null,
                new String[]{"OK", "52-9"},
                Alert.STYLE.NUMBER,
                new String[] { Double.toString(latitude), Double.toString(longitude) },
                new Alert.ComplexHandler() {
                    @Override
                    public void action(int buttonIndex, String[] textFields) {
                        double latitude, longitude;
                        if (buttonIndex == 0) {
                            try {
                                latitude = Double.parseDouble(textFields[0]);
                                longitude = Double.parseDouble(textFields[1]);
                            } catch (NumberFormatException e) {
                                handler.error();
                                return;
                            }
                        } else {
                            latitude = 52d;
                            longitude = 9d;
                        }
                        // The accurate flag of the original fix is passed through unchanged, even
                        // when the fixed point is chosen.
                        handler.location(latitude, longitude, accurate);
                    }
                });
    }

}
