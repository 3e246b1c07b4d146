// Replacement for the maker's location library: the service behind ILibLocationContract.
package com.sysaren.linkme.lib.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.location.entity.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

final class LocationService implements ILibLocationContract, android.location.LocationListener {

    private static final long MIN_TIME_MS = 60_000;
    private static final float MIN_DISTANCE_M = 100f;
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private final Set<LocationListener> listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<LocationListener, Boolean>()));
    private volatile Context appContext;
    private volatile LocationManager locationManager;
    private volatile Location current;
    /** The fix being placed; a slower lookup of an older fix is then dropped. */
    private volatile android.location.Location latestFix;

    @Override
    public void init(Context context) {
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public Location getCurrentLocation() {
        return current;
    }

    @Override
    public void requestLocationUpdate() {
        LocationManager manager = locationManager;
        if (manager == null) {
            Lg.w("location requested before init");
            return;
        }
        try {
            android.location.Location last = null;
            for (String provider : PROVIDERS) {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                android.location.Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException e) {
            Lg.w("no location permission", e);
        }
    }

    @Override
    public void removeLocationUpdate() {
        LocationManager manager = locationManager;
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(final android.location.Location fix) {
        latestFix = fix;
        // Geocoder may go to the network, so the place is looked up off the main thread.
        Observable.fromCallable(new Callable<Location>() {
            @Override
            public Location call() {
                return place(fix);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                if (fix == latestFix) {
                    publish(location);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Lg.w("location lookup failed", throwable);
            }
        });
    }

    private Location place(android.location.Location fix) {
        String province = null;
        String city = null;
        String address = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(appContext, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    province = a.getAdminArea();
                    city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                }
            } catch (Exception e) {
                Lg.w("geocoder failed", e);
            }
        }
        return new Location(fix.getLongitude(), fix.getLatitude(), fix.getAltitude(), fix.getProvider(),
                province, city, address);
    }

    private void publish(Location location) {
        current = location;
        List<LocationListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (LocationListener listener : targets) {
            listener.OnLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
