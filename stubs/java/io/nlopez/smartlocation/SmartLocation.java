// Replaces io.nlopez.smartlocation.SmartLocation (SmartLocation, not served by any registry): a
// small replacement written for this project. Positions come from the platform's LocationManager
// through LocationGooglePlayServicesProvider.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.LocationManager;

import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

public class SmartLocation {

    private final Context context;
    private LocationControl locationControl;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new Builder(context).build();
    }

    /** The control of the last location(provider) call, or one on a new provider. */
    public LocationControl location() {
        return locationControl != null ? locationControl : location(new LocationGooglePlayServicesProvider());
    }

    public LocationControl location(LocationGooglePlayServicesProvider provider) {
        locationControl = new LocationControl(context, provider);
        return locationControl;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Logging is not kept: this replacement logs nothing. */
        public Builder logging(boolean logging) {
            return this;
        }

        public SmartLocation build() {
            return new SmartLocation(context);
        }
    }

    public static class LocationControl {

        private final Context context;
        private final LocationGooglePlayServicesProvider provider;
        private LocationParams params = LocationParams.NAVIGATION;

        LocationControl(Context context, LocationGooglePlayServicesProvider provider) {
            this.context = context;
            this.provider = provider;
            provider.init(context);
        }

        /** Updates go on until stop(), the only mode the app uses. */
        public LocationControl continuous() {
            return this;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            provider.start(listener, params);
        }

        public void stop() {
            provider.stop();
        }

        public LocationState state() {
            return new LocationState(context);
        }
    }

    public static class LocationState {

        private final LocationManager locationManager;

        LocationState(Context context) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /** True when the GPS or the network provider is enabled. */
        public boolean locationServicesEnabled() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}
