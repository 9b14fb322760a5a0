/*
 * Plain stand-in for Google Maps, written for this project (not the real library). The real map needs
 * the Google Play services app and Google's tile servers, neither of which exists here;
 * this stand-in lets the app's own map code run.
 * Builds the CameraUpdate that GoogleMap.moveCamera keeps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
