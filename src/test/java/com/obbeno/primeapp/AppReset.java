package com.obbeno.primeapp;

import java.lang.reflect.Field;

import unnamed.AnalyticsDbHelper;
import unnamed.RecentlyWatchedDatabase;
import unnamed.AnalyticsTracker;
import unnamed.DatabaseHelperHolder;

/**
 * Robolectric gives each test a new Application and data folder but keeps static fields: drop the
 * database holder after a test so that the next Application opens its own database.
 */
public final class AppReset {

    public static void databaseHolder() throws Exception {
        if (DatabaseHelperHolder.isInitialized()) {
            DatabaseHelperHolder.getInstance().getHelper().close();
        }
        Field instance = DatabaseHelperHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the analytics database helper and the tracker's queues too
        AnalyticsDbHelper.mInstance = null;
        RecentlyWatchedDatabase.instance2 = null;
        Field tracker = AnalyticsTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }
}
