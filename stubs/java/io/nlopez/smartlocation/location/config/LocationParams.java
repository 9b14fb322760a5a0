// Replaces io.nlopez.smartlocation.location.config.LocationParams (SmartLocation, not served by
// any registry): a small replacement written for this project.
package io.nlopez.smartlocation.location.config;

/** How often (ms) and after how much movement (m) location updates are wanted. */
public class LocationParams {

    public static final LocationParams NAVIGATION = new LocationParams(500, 0);

    public final long interval;
    public final float distance;

    public LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }
}
