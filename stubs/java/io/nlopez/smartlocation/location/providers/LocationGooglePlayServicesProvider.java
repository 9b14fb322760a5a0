// Replaces io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
// (SmartLocation, not served by any registry): a small replacement written for this project. It
// hands on to the platform's LocationManager (GPS and network providers).
package io.nlopez.smartlocation.location.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

/**
 * Delivers the last known position first, when there is one, then each update on the main thread
 * until stop().
 */
@SuppressLint("MissingPermission")
public class LocationGooglePlayServicesProvider implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private OnLocationUpdatedListener listener;

    public void init(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start(OnLocationUpdatedListener listener, LocationParams params) {
        stop();
        this.listener = listener;
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            locationManager.requestLocationUpdates(provider, params.interval, params.distance, this, Looper.getMainLooper());
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime()))
                last = known;
        }
        if (last != null) {
            Location first = last;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (this.listener == listener)
                    onLocationChanged(first);
            });
        }
    }

    public void stop() {
        listener = null;
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null)
            listener.onLocationUpdated(location);
    }
}
