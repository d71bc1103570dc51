/*
 * Stores strings and booleans in the private "vast" preferences and resolves an ad id to a cached
 * file path through two lookups. commit writes synchronously. Missing strings read as "" and
 * missing booleans as false.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.io.File;

public class VastPrefs {
    public static void putString(String key, String url) {
        SharedPreferences namePref = ObbenoPrime.getInstance().getSharedPreferences("vast", ObbenoPrime.getInstance().MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = namePref.edit();
        prefsEditor.putString(key, url);
        prefsEditor.commit();
    }

    public static String getString(String key) {
        SharedPreferences namePref = ObbenoPrime.getInstance().getSharedPreferences("vast", ObbenoPrime.getInstance().MODE_PRIVATE);
        String retval = namePref.getString(key, "");
        return retval;
    }

    public static boolean getBoolean(String key) {
        SharedPreferences namePref = ObbenoPrime.getInstance().getSharedPreferences("vast", ObbenoPrime.getInstance().MODE_PRIVATE);
        boolean retval = namePref.getBoolean(key, false);
        return retval;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences namePref = ObbenoPrime.getInstance().getSharedPreferences("vast", ObbenoPrime.getInstance().MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = namePref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public static String getCachedFilePath(String adId) {
        String retval = null;
        String keyExtFilePath = getString(adId);
        // The ad id maps to a path, and the path itself keys a boolean that must be true. For
        // example, "ad7" maps to "/x/ad7.mp4" and "/x/ad7.mp4" maps to true, so that path is
        // returned if the file exists. If the file is gone, only the ad id entry is cleared, the
        // flag stays, and null is returned.
        if (!keyExtFilePath.isEmpty() && getBoolean(keyExtFilePath)) {
            File adFile = new File(keyExtFilePath);
            if (adFile.exists()) {
                return keyExtFilePath;
            } else {
                // Clear key-extfilepath on discrepancy
                putString(adId, "");
            }
        }
        return retval;
    }
}
