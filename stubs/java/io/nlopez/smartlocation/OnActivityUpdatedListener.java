// Replaces io.nlopez.smartlocation.OnActivityUpdatedListener (SmartLocation, not served by any
// registry): a small replacement written for this project.
package io.nlopez.smartlocation;

import com.google.android.gms.location.DetectedActivity;

public interface OnActivityUpdatedListener {
    void onActivityUpdated(DetectedActivity detectedActivity);
}
