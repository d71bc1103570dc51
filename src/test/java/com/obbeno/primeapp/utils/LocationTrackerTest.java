/*
 * Before the app starts, this test gives the network provider a last known fix and makes the
 * geocoder shadow answer with one fixed address. It then opens About, long-presses the build
 * number, and reads the mail text out of the started intent. After the app closes, it checks the
 * tracker's country, locality and admin area and the config's country code. Everything is set
 * before AppStart, because the lookup happens while the app starts.
 */
package com.obbeno.primeapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.AboutActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The start looks the device up: the address of the location the network provider reports goes with the config request,
 * the location to About's mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTrackerTest.DeviceGeocoder.class)
public class LocationTrackerTest {

    /** The device's geocoder service: the address the test gives for any place. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the test can set it before Robolectric creates the shadow; it must be set
         * before the app starts.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: every lookup gets the same list, which
            // is null if the test never set one.
            return addresses;
        }
    }

    @Test
    public void startSendsTheDeviceAddress() throws Exception {
        ObbenoPrime prime = ObbenoPrime.getInstance();
        LocationManager locationManager = (LocationManager) prime.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and given a last known location, so a fix exists as soon as the
        // tracker asks for one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setCountryCode("np");
        address.setLocality("New Town");
        address.setAdminArea("Bagmati");
        DeviceGeocoder.addresses = Collections.singletonList(address);

        try (AppStart app = AppStart.start()) {
            // About is opened through the home screen's drawer item labelled "About".
            AppStart.openDrawerItem(app.home(), "About");
            // the long press on the build number mails the location
            AboutActivity about = app.reach(AboutActivity.class);
            about.findViewById(R.id.build_number).performLongClick();
            // The started intent wraps the mail in its EXTRA_INTENT, as a chooser does, so the
            // mail text is read from the inner intent.
            Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Location: 12.97, 77.59"));
        }
        // The stored values are normalized: "np" becomes "NP", "New Town" becomes "new+town", and
        // "Bagmati" becomes "bagmati".
        assertEquals("NP", LocationTracker.getCountryCode());
        assertEquals("new+town", LocationTracker.getLocality());
        assertEquals("bagmati", LocationTracker.getAdminArea());
        // the server answers the request's countrycode as the config's ccode
        assertEquals("NP", prime.getConfiguration().getCcode());
    }
}
