// Replaces io.nlopez.smartlocation.OnLocationUpdatedListener (SmartLocation, not served by any
// registry): a small replacement written for this project.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
