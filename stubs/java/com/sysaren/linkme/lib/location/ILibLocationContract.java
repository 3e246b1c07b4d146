// Replacement for the maker's location library: position fixes from Android's LocationManager, placed by Geocoder.
package com.sysaren.linkme.lib.location;

import android.content.Context;

import com.sysaren.linkme.lib.location.entity.Location;

public interface ILibLocationContract {

    /** Told of each new fix, on the main thread. */
    interface LocationListener {
        void OnLocationChanged(Location location);
    }

    void init(Context context);

    /** Listeners are held weakly, so one that is gone drops out by itself. */
    void addListener(LocationListener listener);

    /** The latest fix, or null before the first one. */
    Location getCurrentLocation();

    /** Starts updates from the enabled providers; needs init and the location permission. */
    void requestLocationUpdate();

    void removeLocationUpdate();

    final class Factory {

        private static final ILibLocationContract INSTANCE = new LocationService();

        private Factory() {
        }

        public static ILibLocationContract getInstance() {
            return INSTANCE;
        }
    }
}
