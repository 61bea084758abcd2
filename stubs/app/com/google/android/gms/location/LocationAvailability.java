// Stand-in for Google Play services' LocationAvailability: whether the device knows its location.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean locationAvailable;

    LocationAvailability(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }
}
