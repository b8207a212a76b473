/*
 * Stand-in for Google Maps (its client works only inside Google Play services, which this host
 * lacks): called once the map stand-in is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
