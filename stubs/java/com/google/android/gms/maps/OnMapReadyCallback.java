/*
 * Plain stand-in for Google Maps, written for this project (not the real library). The real map needs
 * the Google Play services app and Google's tile servers, neither of which exists here;
 * this stand-in lets the app's own map code run.
 * Called back by SupportMapFragment.getMapAsync with the fragment's GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
