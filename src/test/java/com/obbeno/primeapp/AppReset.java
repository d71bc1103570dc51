package com.obbeno.primeapp;

import java.lang.reflect.Field;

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
    }
}
