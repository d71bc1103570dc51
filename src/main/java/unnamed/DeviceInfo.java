package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Facts about this device and install, sent with requests and used to key local secrets. The
 * ids must stay the same across runs: stored secrets are encrypted with the device id.
 */
public class DeviceInfo {

    private static String installId;

    public static String getDeviceId() {
        String id = Settings.Secure.getString(ObbenoPrime.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? getInstallId() : id;
    }

    /**
     * A UUID made on first use and kept in the app's preferences.
     */
    public static synchronized String getInstallId() {
        if (installId == null) {
            SharedPreferences prefs = ObbenoPrime.getInstance().getSharedPreferences("deviceinfo", 0);
            installId = prefs.getString("iid", null);
            if (installId == null) {
                installId = ObbenoUtils.generateUuid();
                prefs.edit().putString("iid", installId).commit();
            }
        }
        return installId;
    }

    public static String getMake() {
        return Build.MANUFACTURER;
    }


    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUserAgentSuffix() {
        return "vplus_android/" + ObbenoUtils.getAppVersion();
    }

    private static DisplayMetrics metrics() {
        return ObbenoPrime.getInstance().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * Width x height in pixels, e.g. "720x1280".
     */
    public static String getScreenSize() {
        return getScreenWidth() + "x" + getScreenHeight();
    }

    /**
     * The longer side of the screen in pixels.
     */
    public static int getDisplayDimension() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }
}
