package com.obbeno.primeapp.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.urbanairship.UAirship;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.FilterSetItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obbeno.primeapp.ormmodels.Events;

import unnamed.AnalyticsTracker;
import unnamed.ApplianceManager;
import unnamed.CryptoUtil;
import unnamed.DatabaseHelperHolder;
import unnamed.DebugLog;
import unnamed.FavoritesDbHelper;
import unnamed.NetworkUtil;
import unnamed.ObbenoUtils;
import unnamed.StorageUtil;
import unnamed.TrackingConstants;

/**
 * The application: holds the app-wide state (configuration, signed-in user, session, campaign
 * values, offline flags) that the screens and request helpers share.
 */
public class ObbenoPrime extends Application {

    private static final String TAG = ObbenoPrime.class.getSimpleName();
    private static ObbenoPrime instance;
    /** clip id to download progress of finished downloads, for the whole process */
    private static final Map<String, Long> timestamps = new HashMap<String, Long>();

    private Configuration configuration;
    private User user;
    private String sessionId;
    private long sessionDuration;
    private String rnd;
    private String region;
    private String campaign = "";
    private String pushToken;
    private boolean rateUsDone, premium, trial, free;
    private boolean pushNotificationsEnabled, inboxNotificationsEnabled, landingPageShowing;
    private boolean networkUnavailable, ready, online, demoMode, authenticated;
    private int upgradeState;
    private int[] tilePosition = new int[2];
    private final Map<String, FilterSetItem> filterStates = new HashMap<String, FilterSetItem>();
    private FavoritesDbHelper favorites;

    public static ObbenoPrime getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DatabaseHelperHolder.init(this);
        try {
            List<Configuration> configurations = DatabaseHelperHolder.getInstance().getHelper()
                    .getConfigurationDao().queryForAll();
            if (!configurations.isEmpty()) {
                configuration = configurations.get(0);
            }
            List<User> users = DatabaseHelperHolder.getInstance().getHelper().getUserDao().queryForAll();
            if (!users.isEmpty()) {
                user = users.get(0);
            }
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "unable to load the stored configuration or user", e);
        }
        // A session still kept from the last run was never ended: the process was killed.
        sessionId = SharedPreferenceHelper.getString("appsessid", null);
        if (sessionId != null) {
            reportSession(TrackingConstants.KILLED, SharedPreferenceHelper.getLong("appsessduration", 0));
        }
        restartSession();
        UAirship.takeOff(this);
    }

    /** The stored configuration, or defaults until one is stored. */
    public Configuration getConfiguration() {
        if (configuration == null) {
            configuration = new Configuration();
        }
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /** The current user: a guest until someone signs in. */
    public User getCurrentUser() {
        return user;
    }

    public void setCurrentUser(User user) {
        this.user = user;
    }

    public boolean isGuest() {
        return user != null && "guest".equalsIgnoreCase(user.getUserType());
    }

    public int getHttpTimeout() {
        return getConfiguration().getHttpTimeout();
    }

    public int getHttpRetries() {
        return getConfiguration().getHttpRetries();
    }

    public int getMinSearchLength() {
        return getConfiguration().getMinSearchLength();
    }

    public long getSearchDelay() {
        return getConfiguration().getSearchDelay();
    }

    public int getSearchMaxResults() {
        return getConfiguration().getSearchMaxResults();
    }

    public String getAutoCompleteUrl() {
        return getConfiguration().getAutoCompleteUrl();
    }

    public String getBillingPricePoint() {
        return getConfiguration().getBillingPricePoint();
    }

    /** Where the home page puts the "Recently viewed" row (config recently_watched_index). */
    public int getRecentlyViewedPosition() {
        try {
            return Integer.parseInt(getConfiguration().getRecentlyWatchedIndex().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The user agent handed to every HTTP client. */
    public String getDeviceInfo() {
        return ObbenoUtils.getUserAgent();
    }

    // Session: one id per app session, sent as appsessid.

    public String getSessionId() {
        return sessionId;
    }

    public void updateSessionDuration(long seconds) {
        sessionDuration = seconds;
    }

    /** Keeps the open session and its length in the preferences, until it is ended. */
    public void syncSession() {
        SharedPreferenceHelper.putString("appsessid", sessionId);
        SharedPreferenceHelper.putLong("appsessduration", sessionDuration);
    }

    /** A new session: at start, and after the idle timeout ended the last one. */
    public void restartSession() {
        sessionId = ObbenoUtils.generateUuid();
        sessionDuration = 0;
        reportSession(TrackingConstants.NEW_SESSION, 0);
        syncSession();
    }

    /** The idle timeout ended the session. */
    public void endSession() {
        reportSession(TrackingConstants.APP_STOPPED, sessionDuration);
        SharedPreferenceHelper.remove("appsessid");
        SharedPreferenceHelper.remove("appsessduration");
    }

    private void reportSession(String eventName, long seconds) {
        try {
            String info = ":duration:" + seconds + ":" + ObbenoUtils.buildCommonInfo();
            AnalyticsTracker.getInstance().addEvent(new Events(ObbenoUtils.generateUuid(), eventName, info), true);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "unable to report " + eventName, e);
        }
    }

    /** The session's login token: the session id the server gave the signed-in user. */
    public String getLoginToken() {
        return user == null ? null : user.getSessionId();
    }

    /** The app's shared key with the backend (CryptoUtil's signing key). */
    public String getApiKey() {
        return CryptoUtil.getKey();
    }

    // The "rnd" value: set from the X-VPRIME-RANDOM reply header and sent back as rnd.

    public String getRnd() {
        return rnd;
    }

    public void setRnd(String rnd) {
        this.rnd = rnd;
    }

    /** The region the user is in; the configuration's until one is set. */
    public String getRegion() {
        return region != null ? region : getConfiguration().getRegionId();
    }

    public void setRegion(String region) {
        this.region = region;
    }

    // Campaign values (install referrer, AppsFlyer, referral), kept in the preferences.

    public void saveCampaignParam(String key, String value) {
        SharedPreferenceHelper.putString(key, value);
    }

    public String getCampaignParam(String key) {
        return SharedPreferenceHelper.getString(key, null);
    }

    public void removeCampaignParam(String key) {
        SharedPreferenceHelper.remove(key);
    }

    /** True when the install came through a referrer campaign, whose values then win. */
    public boolean isAutoPlay() {
        return !TextUtils.isEmpty(getCampaignParam("app_source"));
    }

    // Push and deep link.

    /** The deep link of the last push or app link, until the home screen has handled it. */
    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /** This device's push channel id. */
    public String getPushChannelId() {
        return UAirship.shared().getPushManager().getChannelId();
    }

    public void setRateUsDone(boolean rateUsDone) {
        this.rateUsDone = rateUsDone;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign == null ? "" : campaign;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setPushNotificationsEnabled(boolean enabled) {
        this.pushNotificationsEnabled = enabled;
    }

    public void setInboxNotificationsEnabled(boolean enabled) {
        this.inboxNotificationsEnabled = enabled;
    }

    public void setLandingPageShowing(boolean showing) {
        this.landingPageShowing = showing;
    }

    // Network and offline state.

    public boolean checkNetwork() {
        return NetworkUtil.isNetworkAvailable();
    }

    /** Set by "launch offline", cleared once a home page has loaded. */
    public void setNetworkUnavailable(boolean networkUnavailable) {
        this.networkUnavailable = networkUnavailable;
    }

    public boolean isNetworkUnavailable() {
        return networkUnavailable;
    }

    /** The app switched to offline use. */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isTablet() {
        return ObbenoUtils.isLargeScreen();
    }

    /** Running against an appliance (Wi-Fi box), whose screens count down idle time. */
    public boolean isApplianceMode() {
        return ApplianceManager.getInstance().isApplianceEnabled();
    }

    // Billing and DRM state.

    /** DRM provisioned on this device. */
    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /** A message is pending after provisioning. */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /** In-app purchase can be started: the store is reachable. */
    public boolean isBillingSupported() {
        return checkNetwork();
    }

    // Database upgrade: 1 after the v5 schema change until the clip migration ends (-1).

    public int getDbVersion() {
        return upgradeState;
    }

    public void setDbVersion(int state) {
        upgradeState = state;
    }

    // Position of the last tapped tile, for analytics.

    public void setScreenSize(int row, int col) {
        tilePosition = new int[] {row, col};
    }

    public int[] getScreenSize() {
        return tilePosition;
    }

    // UI, storage and content helpers.

    public LayoutInflater getLayoutInflater(Context ignored) {
        return LayoutInflater.from(this);
    }

    /** Thumbnail of a clip: {thumbnailsap}{type}/{tcid or id}/{size}.jpg?v={tver}. */
    public String buildThumbnailUrl(String id, String tver, int size, String type, String tcid) {
        String thumbId = TextUtils.isEmpty(tcid) ? id : tcid;
        return getConfiguration().getThumbnailSAP() + type.toLowerCase() + "/" + thumbId + "/" + size
                + ".jpg?v=" + tver;
    }

    /** Megabytes with one decimal, without the unit. */
    public String formatMegabytes(long bytes) {
        return String.format("%.01f", bytes / (1024.0 * 1024.0));
    }

    /** The splash image the server last sent (login background), or null. */
    public Bitmap getAppIcon() {
        String path = SharedPreferenceHelper.getString("splash_path", "-1");
        File file = new File(path);
        if ("-1".equals(path) || !file.exists() || file.length() <= 1) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** The favourites store. */
    public FavoritesDbHelper getImageCache() {
        if (favorites == null) {
            favorites = new FavoritesDbHelper(this);
        }
        return favorites;
    }

    public List<String> getStoragePaths() {
        return Arrays.asList(StorageUtil.getStorageVolumes());
    }

    /** Makes the download folder on the chosen storage volume (storage location 0 = phone, 1 = SD card). */
    public void setupStorage(Configuration configuration, List<String> paths) {
        String volume = paths.get(Math.min(configuration.getStorageLocation(), paths.size() - 1));
        new File(volume, "Android/data/" + getPackageName() + "/files/d").mkdirs();
    }

    /** Filter choice per container or clip id, "All" until one is chosen. */
    public FilterSetItem getFilterSetItem(String id) {
        FilterSetItem item = filterStates.get(id);
        if (item == null) {
            item = new FilterSetItem("All", "All", null, null);
            filterStates.put(id, item);
        }
        return item;
    }

    public static Map<String, Long> getTimestamps() {
        return timestamps;
    }
}
