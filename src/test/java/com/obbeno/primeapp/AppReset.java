package com.obbeno.primeapp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import unnamed.AdManager;
import unnamed.AnalyticsDbHelper;
import unnamed.AnalyticsTracker;
import unnamed.ApplianceManager;
import unnamed.BillingManager;
import unnamed.BillingStatusPoller;
import unnamed.ClipMigrator;
import unnamed.DatabaseHelperHolder;
import unnamed.DownloadManager;
import unnamed.DrmProvisioner;
import unnamed.InAppBillingManager;
import unnamed.PushHandler;
import unnamed.RecentlyWatchedDatabase;
import unnamed.VastLoader;

/**
 * Robolectric gives each test a new Application and data folder but keeps static fields: drop the app's
 * singletons after a test so that the next Application opens its own database and starts them afresh.
 */
public final class AppReset {

    /** Classes that keep their single instance in a static field of their own type. */
    private static final Class<?>[] SINGLETONS = {DatabaseHelperHolder.class, AnalyticsDbHelper.class,
            RecentlyWatchedDatabase.class, AnalyticsTracker.class, DownloadManager.class, AdManager.class, VastLoader.class,
            ClipMigrator.class, ApplianceManager.class, DrmProvisioner.class, BillingManager.class,
            BillingStatusPoller.class, InAppBillingManager.class, PushHandler.class};

    public static void singletons() throws Exception {
        if (DatabaseHelperHolder.isInitialized()) {
            DatabaseHelperHolder.getInstance().getHelper().close();
        }
        AdManager.getInstance().resetWatchTime();
        for (Class<?> type : SINGLETONS) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field paused = DownloadManager.class.getDeclaredField("downloadsPaused");
        paused.setAccessible(true);
        paused.set(null, false);
    }
}
