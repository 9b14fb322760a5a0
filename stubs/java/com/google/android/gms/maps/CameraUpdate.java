/*
 * Plain stand-in for Google Maps, written for this project (not the real library). The real map needs
 * the Google Play services app and Google's tile servers, neither of which exists here;
 * this stand-in lets the app's own map code run.
 * A camera move as the code asks for it: the bounds to fit and the padding around them, in pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
