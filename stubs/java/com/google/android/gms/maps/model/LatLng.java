/*
 * Stand-in for Google Maps' coordinates (its client works only inside Google Play services,
 * which this host lacks).
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
