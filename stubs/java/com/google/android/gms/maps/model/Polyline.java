/*
 * Plain stand-in for Google Maps, written for this project (not the real library). The real map needs
 * the Google Play services app and Google's tile servers, neither of which exists here;
 * this stand-in lets the app's own map code run.
 * A line on a GoogleMap, made by GoogleMap.addPolyline: it keeps its options' colour and points.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final int color;
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        this.color = options.color;
        this.points = new ArrayList<>(options.points);
    }

    public int getColor() {
        return color;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
