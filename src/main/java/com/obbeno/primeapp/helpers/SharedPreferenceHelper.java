/*
 * Static get and put helpers over the app's default SharedPreferences. They reach the preferences
 * through the ObbenoPrime singleton's application context, so callers need no Context of their
 * own. Every read takes a caller default, which is returned when the preferences object is null or
 * the key is absent. Every write takes a fresh Editor, applies one change and commits it at once.
 * The class is also an activity whose onStart and onStop report to ApplicationStateMonitor.
 */
package com.obbeno.primeapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.obbeno.primeapp.app.ObbenoPrime;

@Instrumented
public class SharedPreferenceHelper extends PreferenceActivity implements TraceFieldInterface {

    /**
     * Looks the preferences up again on every call rather than caching them, so
     * ObbenoPrime.getInstance() must already hold an application context whenever any helper here
     * runs.
     */
    private static SharedPreferences getDefaultPreferences() {
        Context context = ObbenoPrime.getInstance().getApplicationContext();
        SharedPreferences preferences = null;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }

    /**
     * Returns null only when the preferences lookup gave null; the put methods and remove then
     * skip the write silently.
     */
    private static Editor getEditor() {
        SharedPreferences preferences = getDefaultPreferences();
        Editor e = null;
        if (preferences != null) {
            e = preferences.edit();
        }
        return e;
    }

    /**
     * Example: getInt("count", 0) returns 0 until putInt("count", 5) has committed, and 5
     * afterwards.
     */
    public static int getInt(String key, int defValue) {
        int value = defValue;
        SharedPreferences preferences = getDefaultPreferences();
        if (preferences != null) {
            value = preferences.getInt(key, defValue);
        }
        return value;
    }

    public static void putInt(String key, int value) {
        Editor e = getEditor();
        if (e != null) {
            e.putInt(key, value);
            // commit writes synchronously and its boolean result is ignored, so a failed write is
            // not reported to the caller.
            e.commit();
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        SharedPreferences preferences = getDefaultPreferences();
        if (preferences != null) {
            value = preferences.getBoolean(key, defValue);
        }
        return value;
    }

    public static void putBoolean(String key, boolean value) {
        Editor e = getEditor();
        if (e != null) {
            e.putBoolean(key, value);
            e.commit();
        }
    }

    public static long getLong(String key, long defValue) {
        long value = defValue;
        SharedPreferences preferences = getDefaultPreferences();
        if (preferences != null) {
            value = preferences.getLong(key, defValue);
        }
        return value;
    }

    /**
     * Fills a parallel array in key order, using the literal "default" for any absent key instead
     * of a caller default. An empty keys array yields an empty array, while a null preferences
     * object yields null instead of an array.
     */
    public static String[] getStrings(String[] keys) {
        String[] values = new String[keys.length];
        SharedPreferences preferences = getDefaultPreferences();
        if (preferences == null) {
            values = null;
        } else {
            for (int i = 0; i < keys.length; i++) {
                values[i] = preferences.getString(keys[i], "default");
            }
        }
        return values;
    }

    public static void putLong(String key, long value) {
        Editor e = getEditor();
        if (e != null) {
            e.putLong(key, value);
            e.commit();
        }
    }


    public static String getString(String key, String defValue) {
        String value = defValue;
        SharedPreferences preferences = getDefaultPreferences();
        if (preferences != null) {
            value = preferences.getString(key, defValue);
        }
        return value;
    }

    public static void putString(String key, String value) {
        Editor e = getEditor();
        if (e != null) {
            e.putString(key, value);
            e.commit();
        }
    }

    /**
     * Deletes one key in its own committed edit, so a later get returns the caller's default.
     */
    public static void remove(String key) {

        Editor e = getEditor();
        if (e != null) {
            e.remove(key);
            e.commit();
        }
    }

    /**
     * Reports the start only after the framework's own start handling; onStop below mirrors this
     * so that started and stopped calls stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
