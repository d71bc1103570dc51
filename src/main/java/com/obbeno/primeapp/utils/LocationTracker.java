/*
 * Finds a device location through the network provider, or the GPS provider, and registers itself
 * for updates until a fix arrives. updateAddress can then reverse-geocode that location into
 * country code, locality, sub-locality and admin area. Those results live in static fields shared
 * by every instance and are read through the static getters. The constructor calls getLocation at
 * once with the given context; the address fields stay null until updateAddress succeeds.
 */
package com.obbeno.primeapp.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import unnamed.StorageUtil;

public class LocationTracker extends Service implements LocationListener {
    private final Context context;
    // flag for GPS status
    boolean gpsEnabled = false;
    // flag for network status
    boolean networkEnabled = false;
    // whether any location provider is enabled
    boolean canGetLocation = false;
    Location location = null; // location
    /**
     * Written only by updateAddress after a successful geocode.
     */
    private static Double latitude;
    private static Double longitude;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 ; // 1 minute
    private static final String TAG = LocationTracker.class.getSimpleName();
    // Declaring a Location Manager
    protected LocationManager locationManager;
    /**
     * Except for the upper-cased country code, these are lower-cased and URL-encoded; for example
     * "São Paulo" becomes "s%C3%A3o+paulo".
     */
    private static String locality;
    private static String subLocality;
    private static String countryCode;
    private static String adminArea;
    public LocationTracker(Context context) {
        this.context = context;
        getLocation();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        getLocation();
    }
    /**
     * Each call registers this object for updates (every minute or 10 m) until the next fix arrives. A SecurityException or any
     * other error is swallowed, and the current value is returned.
     */
    public Location getLocation() {
        try {
            location = this.location;
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // canGetLocation is never reset to false here, so it keeps an earlier true after
            // providers are turned off.
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (networkEnabled) {
                    // The network provider is tried first. The "loc.createdat" timestamp is saved
                    // even when getLastKnownLocation returns null.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        StorageUtil.saveSecure("loc.createdat", System.currentTimeMillis() + "");
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (gpsEnabled) {
                    // GPS is consulted only when the network gave no last-known location, so a
                    // network result wins when both providers are on.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            StorageUtil.saveSecure("loc.createdat", System.currentTimeMillis() + "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * The first non-null fix replaces the stored location and unregisters this listener from every
     * provider. A later getLocation call registers it again.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            this.location = location;
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound.
        return null;
    }

    public static String getLocality() {
        return locality;
    }

    public static String getSubLocality() {
        return subLocality;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getAdminArea() {
        return adminArea;
    }

    public void updateAddress() {
        try {
            // With no location yet, the static fields keep their previous values.
            if (location != null) {
                Geocoder geocoder = new Geocoder(ObbenoPrime.getInstance().getApplicationContext(), Locale.getDefault());

                // Create a list to contain the result address
                List<Address> addresses = null;
                // Return 1 address.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    // only known values overwrite the stored ones
                    String addressCountryCode = address.getCountryCode();
                    if (addressCountryCode != null)
                        countryCode = addressCountryCode.toUpperCase();
                    String addressLocality = address.getLocality();
                    if (addressLocality != null)
                        locality = URLEncoder.encode(addressLocality.toLowerCase(), "UTF-8");
                    String addressSubLocality = address.getSubLocality();
                    if (addressSubLocality != null)
                        subLocality = URLEncoder.encode(addressSubLocality.toLowerCase(), "UTF-8");
                    String addressAdminArea = address.getAdminArea();
                    if (addressAdminArea != null)
                        adminArea = URLEncoder.encode(addressAdminArea.toLowerCase(), "UTF-8");
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
        }catch (Exception e) {
        }
    }
}
