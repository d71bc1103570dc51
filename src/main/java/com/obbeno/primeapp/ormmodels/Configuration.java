/*
 * Holds the app's server-supplied settings: part of them as one ORMLite table row identified by
 * uid, the rest only in memory on the same object. The static buildConfigurationFromXmlModel walks
 * a Config's attribute-value map key by key and writes each present value into the application's
 * current configuration, or into a new one if there is none. Keys absent from the map therefore
 * mostly keep whatever value the reused instance already had. Many getters fill in defaults
 * lazily, writing the fallback back into the field when the stored value is missing, empty, the
 * literal "null" or below 1. The class also writes static fields of ContentType and consults
 * ApplianceManager, which can replace the homepage and both clip quality settings.
 */
package com.obbeno.primeapp.ormmodels;

import android.location.Location;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;
import com.obbeno.primeapp.xmlmodels.AvpMap;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApplianceManager;
import unnamed.ContentType;
import unnamed.BooleanUtils;
import unnamed.DebugLog;

@DatabaseTable
@SuppressWarnings("serial")
public class Configuration implements Serializable {

    /**
     * Marked id = true, so uid is the row's identifier and the key under which ORMLite finds this
     * configuration.
     */
    @DatabaseField(columnName = "uid", id = true)
    String uid;
    @DatabaseField(columnName = "new_user")
    String newUser;
    @DatabaseField(columnName = "ccode")
    String ccode;
    @DatabaseField(columnName = "carrier")
    String carrier;
    @DatabaseField(columnName = "download_retry_count")
    String downloadRetryCount;

    String upgrade_message;
    @DatabaseField(columnName = "download_retry_interval")
    String DownloadRetryInterval;
    @DatabaseField(columnName = "live_transcoding_threshold")
    String LiveTranscodingThreshold;
    @DatabaseField(columnName = "live_transcoding_retry_interval")
    String LiveTranscodingRetryInterval;
    @DatabaseField(columnName = "livetranscoding_retry_interval_background")
    String LiveTranscodingRetryIntervalBackground;
    @DatabaseField(columnName = "cfgid")
    String cfgId;
    @DatabaseField(columnName = "allow_conservative")
    String AllowConservative;
    @DatabaseField(columnName = "exit_delay")
    String ExitDelay;
    @DatabaseField(columnName = "flush_log_count")
    String FlushLogCount;
    @DatabaseField(columnName = "max_event_queue_size")
    String MaxEventQueueSize;
    @DatabaseField(columnName = "flush_periodicity")
    String FlushPeriodicity;
    @DatabaseField(columnName = "adsap")
    String adSAP;
    /**
     * Column names here contain dots and match the string constants declared further down, e.g.
     * PLAYER_AD_VAST_ID.
     */
    @DatabaseField(columnName = "player.ad.vast.id")
    String vastId;
    @DatabaseField(columnName = "vastplay.blackout.time")
    String vastPrerollBlackoutTime;
    @DatabaseField(columnName = "vastplay.midroll.blackout.time")
    String vastMidrollBlackoutTime;
    @DatabaseField(columnName = "thumbnailsap")
    String thumbnailSAP;
    @DatabaseField(columnName = "thumbnail_retry_count")
    String thumbnailRetryCount;
    @DatabaseField(columnName = "thumb_cache_url")
    String thumbCacheUrl;
    @DatabaseField(columnName = "homepage_xml")
    String homepageXml;
    @DatabaseField(columnName = "billingsap")
    String billingsap;
    @DatabaseField(columnName = "defaultsap")
    String defaultsap;
    @DatabaseField(columnName = "player_timeout")
    String playerTimeout;
    @DatabaseField(columnName = "ip")
    String ip;
    @DatabaseField(columnName = "version_latest")
    String version_latest;
    @DatabaseField(columnName = "version_blocked")
    String version_blocked;
    /**
     * Same string as CDN_DISABLE, which the build method also uses directly as the map key for
     * this value.
     */
    @DatabaseField(columnName = "disable.cdn")
    String cdnDisable;

    /**
     * Both intervals start at 0; their getters swap any value below 1 for a default (600 and 300)
     * and store it back.
     */
    private long appstoppedInterval;
    private long playstoppedInterval;
    /**
     * Initial values apply until a build supplies parsable "http.timeout" / "http.retries" values;
     * the setters fall back to the same numbers on parse failure.
     */
    private int httpTimeout = 30000;
    private int httpRetries = 3;
    /**
     * Defaults to true, but once an "enable.relic" key is present, whatever
     * BooleanUtils.parseBoolean returns for it replaces the default.
     */
    private boolean enableRelic = true;
    private boolean enableLocSharingInEvents = false;
    private String urlTnC;
    private String urlPrivacyPolicy;
    private String urlFaq;
    /**
     * No setter exists in this class, so the search delay and minimum length keep these initial
     * values.
     */
    private long searchDelay = 800;
    private String analyticsSap;
    private long appSessionTimeout;

    private String googleSKU;
    private String clipQualityHD;
    private String clipQualitySD;
    private String circle;
    private String campaign_source;
    private String campaign_medium;
    private String campaign_term;
    private String campaign_utm_campaign;
    private String minWatchedVideoCount;
    private String minWatchedVideoDuration;
    private String recentlyWatchedIndex;
    private String mAutoCompleteUrl;
    // Search params
    private int searchMinLength = 1;
    /**
     * Overwritten only when "autocomplete.max.results" parses as an int.
     */
    private int searchMaxResults = 3;
    private boolean searchEnabled = true;

    // Billing SAP
    private String billingTestIP;
    private String billingQuerryRetries;
    private String billingQueryRetryInterval;
    /**
     * Starts equal to BILLING_POINT, and a build with no "billing.master.pricepoint" key resets it
     * to BILLING_POINT rather than keeping an earlier value.
     */
    private String billingPricePoint = "INR 99/month";
    public static final String BILLING_POINT = "INR 99/month";

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Public field with accessors as well; the build sets it from "regionid" when present.
     */
    public String regionId;

    /**
     * Maps keys such as "vp3" to integers parsed from "v.bps"; it is never cleared, so entries
     * from earlier builds on the same instance remain unless overwritten by the same key.
     */
    private Map<String, Integer> fileSize = new HashMap<String, Integer>();
    /**
     * Caches for the parsed thumb width lists, filled the first time their getters run and then
     * reused.
     */
    private int[] coverThumbSizes;
    private int[] listThumbSizes;
    private String thumbsCoverWidth;
    private String thumbsListWidth;
    private String msisdnUrl = null;
    private String msisdnHeaders = null;
    /**
     * Held only in memory through the setter; nothing in this class derives it from the stored
     * latitude and longitude strings.
     */
    private Location location;
    private String wapUnSubMsg;

    /**
     * Lazy default: a 0 or negative value (including the initial 0) becomes 600, is written back,
     * and is returned.
     */
    public long getAppstoppedInterval() {
        if (appstoppedInterval < 1) {
            appstoppedInterval = 600;
        }
        return appstoppedInterval;
    }

    /**
     * Parses the object's string form as a long; any failure, including a null argument's
     * NullPointerException, stores 600. A negative parse is stored as-is and only replaced when
     * the getter runs.
     */
    public void setAppstoppedInterval(Object appstoppedInterval) {

        try {
            this.appstoppedInterval = Long.parseLong(appstoppedInterval.toString());
        } catch (Exception e) {
            this.appstoppedInterval = 600;
        }
    }

    public String getDefaultsap() {
        return defaultsap;
    }

    public void setDefaultsap(String defaultsap) {
        this.defaultsap = defaultsap;
    }

    /**
     * Returns the preferred HD profile capped at the clip's maximum: the stored string is parsed
     * (null or non-numeric keeps the fallback 5), then the smaller of it and clip.getMaxProfile()
     * wins. E.g. "7" with max 4 gives 4; unset with max 6 gives 5.
     */
    public int getClipQualityHD(Clip clip) {
        int maxProfile = clip.getMaxProfile();
        int intHdprofilePref = 5;
        try {
            intHdprofilePref = Integer.parseInt(clipQualityHD);
        } catch (Exception e) {
        }
        int hQ = (intHdprofilePref <= maxProfile) ? intHdprofilePref
                : maxProfile;

        return hQ;
    }

    public void setClipQualityHD(String clipQualityHD) {
        this.clipQualityHD = clipQualityHD;
    }

    /**
     * Same capping as the HD variant with a fallback of 3: "2" with max 4 gives 2, unset with max
     * 2 gives 2.
     */
    public int getClipQualitySD(Clip clip) {
        int maxProfile = clip.getMaxProfile();
        int intSdprofilePref = 3;
        try {
            intSdprofilePref = Integer.parseInt(clipQualitySD);
        } catch (Exception e) {
        }
        int sQ = (intSdprofilePref <= maxProfile) ? intSdprofilePref
                : maxProfile;

        return sQ;
    }

    public void setClipQualitySD(String clipQualitySD) {
        this.clipQualitySD = clipQualitySD;
    }

    public String getPlayerTimeout() {
        return playerTimeout;
    }

    public void setPlayerTimeout(String playerTimeout) {
        this.playerTimeout = playerTimeout;
    }

    public String getThumbnailRetryCount() {
        return thumbnailRetryCount;
    }

    public void setThumbnailRetryCount(String thumbnailRetryCount) {
        this.thumbnailRetryCount = thumbnailRetryCount;
    }

    /**
     * String keys that match the columnName values of the annotated fields, plus a few preference
     * and map keys used elsewhere in this class.
     */
    public static final String PLAYER_TIMEOUT = "player_timeout";
    public static final String PLAYER_AD_VAST_ID = "player.ad.vast.id";
    public static final String RECEIVE_NOTIFICATION = "receive.notification";
    public static final String FLUSH_PERIODICITY = "flush_periodicity";
    public static final String MAX_EVENT_QUEUE_SIZE = "max_event_queue_size";
    public static final String FLUSH_LOG_COUNT = "flush_log_count";
    public static final String EXIT_DELAY = "exit_delay";
    public static final String ALLOW_CONSERVATIVE = "allow_conservative";
    public static final String DOWNLOAD_RETRY_COUNT = "download_retry_count";
    public static final String DOWNLOAD_RETRY_INTERVAL = "download_retry_interval";
    public static final String LIVE_TRANSCODING_THRESHOLD = "live_transcoding_threshold";
    public static final String LIVE_TRANSCODING_RETRY_INTERVAL = "live_transcoding_retry_interval";
    public static final String LIVE_TRANSCODING_RETRY_INTERVAL_BACKGROUND = "livetranscoding_retry_interval_background";
    public static final String CFG_ID = "cfgid";
    public static final String AD_SAP = "adsap";
    public static final String THUMBNAIL_RETRY_COUNT = "thumbnail_retry_count";
    public static final String THUMBNAIL_SAP = "thumbnailsap";
    public static final String THUMB_CACHE_URL = "thumb_cache_url";
    public static final String BILLING_SAP = "billingsap";
    public static final String DEFAULT_SAP = "defaultsap";
    public static final String NEW_USER = "new_user";
    public static final String SITE_NAME = "site_name";
    public static final String IP = "ip";
    public static final String STORAGE_LOCATION = "storage.location";
    public static final String VERSION_BLOCKED = "version_blocked";
    public static final String VERSION_LATEST = "version_latest";
    public static final String SYNC_ON_WIFI = "sync.on.wifi";
    public static final String VASTPLAY_BLACKOUT_TIME = "vastplay.blackout.time";
    public static final String VASTPLAY_MIDROLL_BLACKOUT_TIME = "vastplay.midroll.blackout.time";
    public static final String VIDEO_DOWNLOAD_QUALITY = "video.download.quality";
    /**
     * SharedPreferences key read and written by showVideoQualityOption and setVideoQualityOption,
     * not a database column.
     */
    public static final String VIDEO_DOWNLOAD_QUALITY_DONT_ASK_AGAIN = "video_download_quality_dont_ask";
    public static final String CCODE = "ccode";
    public static final String CARRIER = "carrier";
    public static final String HOMEPAGE_XML = "homepage_xml";
    public static final String UID = "uid";
    public static final String SERVER_TIMESTAMP = "server_timestamp";
    public static final String LOCAL_TIME_OFFSET = "local_time_offset";
    public static final String USER_LOCATION_LATITUDE = "user_location_latitude";
    public static final String USER_LOCATION_LONGITUDE = "user_location_longitude";
    public static final String CDN_DISABLE = "disable.cdn";
    public static final String BILLING_TEST_IP = "billing.testip";
    public static final String KONOTOR_APP_ID = "YOUR_KONOTOR_APP_ID";
    public static final String KONOTOR_APP_KEY = "YOUR_KONOTOR_APP_KEY";
    public static final String SENDER_ID = "YOUR_SENDER_ID";


    /**
     * Filled from the "wapi.sn" map key and stored in column "site_name".
     */
    @DatabaseField(columnName = "site_name")
    String sn;

    /**
     * These int columns are filled in the build through Integer.parseInt, so their map values must
     * be plain integer text.
     */
    @DatabaseField(columnName = "storage.location")
    int storageLocation;

    @DatabaseField(columnName = "sync.on.wifi")
    int syncONWiFi;

    @DatabaseField(columnName = "video.download.quality")
    int videoDownloadQuality;

    @DatabaseField(columnName = "user_location_latitude")
    String user_latitude;

    @DatabaseField(columnName = "user_location_longitude")
    String user_longitude;

    /**
     * Last server timestamp given to updateTimestamp; the companion localTimeOffset is derived
     * from it at that moment.
     */
    @DatabaseField(columnName = "server_timestamp")
    long serverTimestamp;

    /**
     * Offset of the server time from the local time.
     */
    @DatabaseField(columnName = "local_time_offset")
    long localTimeOffset;

    public String getUser_longitude() {
        return user_longitude;
    }

    public void setUser_longitude(String user_longitude) {
        this.user_longitude = user_longitude;
    }

    public String getUser_latitude() {
        return user_latitude;
    }

    public void setUser_latitude(String user_latitude) {
        this.user_latitude = user_latitude;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Boxed Integer whose column carries the table default 1; getReceiveNotification unboxes it to
     * an int.
     */
    @DatabaseField(columnName = "receive.notification", defaultValue = "1")
    Integer receiveNotification;

    public String getVersion_blocked() {
        return version_blocked;
    }

    public void setVersion_blocked(String version_blocked) {
        this.version_blocked = version_blocked;
    }

    public String getVersion_latest() {
        return version_latest;
    }

    public void setVersion_latest(String version_latest) {
        this.version_latest = version_latest;
    }

    public String getUpgrade_message() {
        return upgrade_message;
    }

    public void setUpgrade_message(String upgrade_message) {
        this.upgrade_message = upgrade_message;
    }

    public String getMinWatchedVideoCount() {
        return minWatchedVideoCount;
    }

    public void setMinWatchedVideoCount(String minWatchedVideoCount) {
        this.minWatchedVideoCount = minWatchedVideoCount;
    }

    public String getMinWatchedVideoDuration() {
        return minWatchedVideoDuration;
    }

    public void setMinWatchedVideoDuration(String minWatchedVideoDuration) {
        this.minWatchedVideoDuration = minWatchedVideoDuration;
    }

    public String getRecentlyWatchedIndex() {
        return recentlyWatchedIndex;
    }

    public void setRecentlyWatchedIndex(String recentlyWatchedIndex) {
        this.recentlyWatchedIndex = recentlyWatchedIndex;
    }

    /**
     * Reads the value from SharedPreferences through the helper rather than from this object,
     * returning 0 when it has never been written.
     */
    public int showVideoQualityOption() {
        return SharedPreferenceHelper.getInt(VIDEO_DOWNLOAD_QUALITY_DONT_ASK_AGAIN, 0);
    }

    public void setVideoQualityOption(int value) {
        SharedPreferenceHelper.putInt(VIDEO_DOWNLOAD_QUALITY_DONT_ASK_AGAIN, value);
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    /**
     * Records the server time and the difference to the local clock at this instant; a positive
     * offset means the server is ahead. E.g. server 1,000,500 ms with local 1,000,000 ms stores
     * offset 500.
     */
    public void updateTimestamp(long serverTimestamp) {
        setServerTimestamp(serverTimestamp);
        setLocalTimeOffset(serverTimestamp - System.currentTimeMillis());
    }

    /**
     * Estimated current time at the server, based on the stored offset.
     */
    public long getTimeAtServer() {
        // Adds the stored offset to the current local clock: with offset 500, a local reading of
        // 1,002,000 ms yields 1,002,500 ms.
        return System.currentTimeMillis() + getLocalTimeOffset();
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public long getLocalTimeOffset() {
        return localTimeOffset;
    }

    public void setLocalTimeOffset(long localTimeOffset) {
        this.localTimeOffset = localTimeOffset;
    }

    /**
     * When the appliance is enabled its homepage overwrites the stored field on every call, so a
     * value set through setHomepageXml or the build is replaced; the result is logged before
     * returning.
     */
    public String getHomepageXml() {
        if (ApplianceManager.getInstance().isApplianceEnabled())
            homepageXml = ApplianceManager.getInstance().getHomepage();
        DebugLog.logWarningTag("jorin", "homepage: " + homepageXml);
        return homepageXml;
    }

    public String getBillingTestIP() {
        return billingTestIP;
    }

    public void setBillingTestIP(String billingTestIP) {
        this.billingTestIP = billingTestIP;
    }

    public String getBillingQuerryRetries() {
        return billingQuerryRetries;
    }

    public void setBillingQuerryRetries(String billingQuerryRetries) {
        this.billingQuerryRetries = billingQuerryRetries;
    }

    public String getBillingQueryRetryInterval() {
        return billingQueryRetryInterval;
    }

    public void setBillingQueryRetryInterval(
            String billingQueryRetryInterval) {
        this.billingQueryRetryInterval = billingQueryRetryInterval;
    }

    // Always the fixed billing endpoint; the stored value is not used here.
    public String getBillingsap() {
        return "https://backend.media.example/api/billing/";
    }

    public void setBillingsap(String billingsap) {
        this.billingsap = billingsap;
    }

    public String getCdnDisable() {
        return cdnDisable;
    }

    public void setCdnDisable(String cdnDisable) {
        this.cdnDisable = cdnDisable;
    }

    public void setHomepageXml(String homepageXml) {
        this.homepageXml = homepageXml;
    }

    public String getAdSAP() {
        return adSAP;
    }

    public void setAdSAP(String adSAP) {
        this.adSAP = adSAP;
    }

    public String getVastId() {
        return vastId;
    }

    public void setVastId(String vastId) {
        this.vastId = vastId;
    }

    public String getVastPrerollBlackoutTime() {
        return vastPrerollBlackoutTime;
    }

    public String getVastMidrollBlackoutTime() {
        return vastMidrollBlackoutTime;
    }

    public void setVastPrerollBlackoutTime(
            String vastPrerollBlackoutTime) {
        this.vastPrerollBlackoutTime = vastPrerollBlackoutTime;
    }

    public void setVastMidrollBlackoutTime(String vastMidrollBlackoutTime) {
        this.vastMidrollBlackoutTime = vastMidrollBlackoutTime;
    }


    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNewUser() {
        return newUser;
    }

    public void setNewUser(String newUser) {
        this.newUser = newUser;
    }

    public void setccode(String ccode) {
        this.ccode = ccode;
    }

    public String getCcode() {
        return ccode;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getDownloadRetryCount() {
        return downloadRetryCount;
    }

    public void setDownloadRetryCount(String downloadRetryCount) {
        this.downloadRetryCount = downloadRetryCount;
    }

    public String getDownloadRetryInterval() {
        return DownloadRetryInterval;
    }

    public void setDownloadRetryInterval(String DownloadRetryInterval) {
        this.DownloadRetryInterval = DownloadRetryInterval;
    }

    public String getLiveTranscodingThreshold() {
        return LiveTranscodingThreshold;
    }

    public void setLiveTranscodingThreshold(String value) {
        this.LiveTranscodingThreshold = value;
    }

    public String getLiveTranscodingRetryInterval() {
        return LiveTranscodingRetryInterval;
    }

    public void setLiveTranscodingRetryInterval(String value) {
        this.LiveTranscodingRetryInterval = value;
    }

    public String getLiveTranscodingRetryIntervalBackground() {
        return LiveTranscodingRetryIntervalBackground;
    }

    public void setLiveTranscodingRetryIntervalBackground(String value) {
        this.LiveTranscodingRetryIntervalBackground = value;
    }

    public String getCfgId() {
        return cfgId;
    }

    public void setCfgId(String cfgId) {
        this.cfgId = cfgId;
    }

    public String getAllowConservative() {
        return AllowConservative;
    }

    public void setAllowConservative(String value) {
        this.AllowConservative = value;
    }

    public String getExitDelay() {
        return ExitDelay;
    }

    public void setExitDelay(String value) {
        this.ExitDelay = value;
    }

    public String getFlushLogCount() {
        return FlushLogCount;
    }

    public void setFlushLogCount(String value) {
        this.FlushLogCount = value;
    }

    public String getMaxEventQueueSize() {
        return MaxEventQueueSize;
    }

    public void setMaxEventQueueSize(String value) {
        this.MaxEventQueueSize = value;
    }

    public String getFlushPeriodicity() {
        return FlushPeriodicity;
    }

    public void setFlushPeriodicity(String flushPeriodicity) {
        this.FlushPeriodicity = flushPeriodicity;
    }

    /**
     * Falls back to a fixed address only for null; an empty string is returned unchanged.
     */
    public String getThumbnailSAP() {
        if (thumbnailSAP == null)
            return "http://i.cdn.media.example/p/";
        return thumbnailSAP;
    }

    public void setThumbnailSAP(String thumbnailSAP) {
        this.thumbnailSAP = thumbnailSAP;
    }

    public String getThumbCacheUrl() {
        return thumbCacheUrl;
    }

    public void setThumbCacheUrl(String thumbCacheUrl) {
        this.thumbCacheUrl = thumbCacheUrl;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(int storageLocation) {
        this.storageLocation = storageLocation;
    }

    public int getSyncONWiFi() {
        return syncONWiFi;
    }

    public void setSyncONWiFi(int syncONWiFi) {
        this.syncONWiFi = syncONWiFi;
    }

    public int getVideoDownloadQuality() {
        return videoDownloadQuality;
    }

    public void setVideoDownloadQuality(int videoDownloadQuality) {
        this.videoDownloadQuality = videoDownloadQuality;
    }

    /**
     * Unboxes receiveNotification, so it relies on the field holding a value (the column default
     * is 1).
     */
    public int getReceiveNotification() {
        return receiveNotification;
    }

    public void setReceiveNotification(int receiveNotification) {
        this.receiveNotification = receiveNotification;
    }

    /**
     * Copies values from the Config's attribute map into the application's existing configuration,
     * or a new one, and returns it. Most keys are applied only when present, so a reused instance
     * keeps earlier values for missing keys; the carousal settings, search flag and price point
     * are written on every call. The method also writes global ContentType fields and applies
     * appliance overrides near the end, so that ordering matters.
     */
    public static Configuration buildConfigurationFromXmlModel(Config config) {
        // Reuses the live application object, so the returned instance is usually the same one the
        // rest of the app already holds and it is changed in place.
        Configuration configuration = ObbenoPrime.getInstance()
                .getConfiguration();
        if (configuration == null)
            configuration = new Configuration();
        // Map keys are mostly dotted forms that differ from the column names, e.g. "homepage.xml"
        // versus "homepage_xml"; every value comes back as Object and is converted with toString
        // or string concatenation.
        AvpMap avpMap = config.getAvpMap();
        Object homepageXml = avpMap.get("homepage.xml");
        Object uid = avpMap.get("uid");
        Object newUser = avpMap.get("new.user");
        Object downloadRetryCount = avpMap.get("download.retry.count");
        Object DownloadRetryInterval = avpMap.get("download.retry.interval");
        Object LiveTranscodingThreshold = avpMap.get("livetranscoding.threshold");
        Object LiveTranscodingRetryInterval = avpMap.get("livetranscoding.retry.interval");
        Object LiveTranscodingRetryIntervalBackground = avpMap.get("livetranscoding.retry.interval.background");
        Object cfgId = avpMap.get("cfgid");
        Object AllowConservative = avpMap.get("allow.conservative");
        Object ExitDelay = avpMap.get("exit.delay");
        Object FlushLogCount = avpMap.get("flush.logcount");
        Object MaxEventQueueSize = avpMap.get("max.event.queue.size");
        Object FlushPeriodicity = avpMap.get("flush.periodicity");
        Object ccode = avpMap.get("ccode");
        Object carrier = avpMap.get("carrier");
        Object circle = avpMap.get("circle");
        Object analyticsSAP = avpMap.get("analyticssap");
        Object thumbnailSAP = avpMap.get("thumbnailsap");
        Object thumbCacheUrl = avpMap.get("thumb.cache.url");
        Object sn = avpMap.get("wapi.sn");
        Object adSAP = avpMap.get("adsap");
        Object vastId = avpMap.get("player.ad.vast.id");
        Object vastPrerollBlackoutTime = avpMap
                .get("vastplay.blackout.time");
        Object vastMidrollBlackoutTime = avpMap
                .get("vastplay.midroll.blackout.time");
        Object ip = avpMap.get("ip");
        Object storageLabel = avpMap.get("storage.location");

        Object receiveNotification = avpMap.get("receive.notification");
        Object syncONWiFi = avpMap.get("sync.on.wifi");
        Object videoDownloadQuality = avpMap.get("video.download.quality");
        Object version_latest = avpMap.get("version.latest");
        // The blocked version is read from "version.block", not "version.blocked".
        Object version_blocked = avpMap.get("version.block");
        Object upgrade_message = avpMap.get("app.upgrade.msg");
        Object minWatchedVideoCount = avpMap.get("watched_video_count");
        Object minWatchedVideoDuration = avpMap.get("watched_video_duration");
        Object recentlyWatchedIndex = avpMap.get("recently_watched_index");
        // Uses the CDN_DISABLE constant, whose string serves as both this map key and the column
        // name.
        Object disableCDN = avpMap.get(CDN_DISABLE);
        Object userLatitude = avpMap.get("user.location.latitude");
        if (userLatitude != null) {
            configuration.setUser_latitude((userLatitude.toString()));
        }
        Object userLongitude = avpMap.get("user.location.longitude");
        if (userLongitude != null) {
            configuration.setUser_longitude((userLongitude.toString()));
        }
        // Billing SAP
        Object billingTestIP = avpMap.get("billing.testip");
        if (billingTestIP != null) {
            configuration.setBillingTestIP((billingTestIP.toString()));
        }
        Object BillingQuerryRetries = avpMap.get("billing.query.max.retries");
        if (BillingQuerryRetries != null) {
            configuration.setBillingQuerryRetries((BillingQuerryRetries
                    .toString()));
        }
        Object BillingQueryRetryInterval = avpMap
                .get("billing.query.retry.intervel.min");
        if (BillingQueryRetryInterval != null) {
            configuration.setBillingQueryRetryInterval((BillingQueryRetryInterval
                    .toString()));
        }
        Object defaultSAP = avpMap.get("defaultsap");
        if (defaultSAP != null) {
            configuration.setDefaultsap((defaultSAP
                    .toString()));
        }
        Object billingSAP = avpMap.get("billingsap");
        Object thumbnailRetryCount = avpMap.get("thumbnail_retry_count");
        if (thumbnailRetryCount != null) {
            configuration.setThumbnailRetryCount((thumbnailRetryCount
                    .toString()));
        }

        if (billingSAP != null) {
            configuration.setBillingsap(billingSAP.toString());
        }
        if (disableCDN != null) {
            configuration.setCdnDisable((disableCDN.toString()));
        }
        Object playerTimeout = avpMap.get("player_timeout");
        if (playerTimeout != null) {
            configuration.setPlayerTimeout((playerTimeout.toString()));
        }
        // The raw Object is passed on, and setAppSessionTimeout does its own trimming, parsing and
        // fallback to 600.
        Object appSessionTimeout = avpMap.get("appsession.timeout");
        if (appSessionTimeout != null) {
            configuration.setAppSessionTimeout(appSessionTimeout);
        }

        Object appstoppedInterval = avpMap.get("appstopped.interval");
        if (appstoppedInterval != null) {
            // Called only when the key exists, so a missing key keeps the previous interval
            // instead of resetting it to 600.
            configuration.setAppstoppedInterval(appstoppedInterval);
        }

        Object playstoppedInterval = avpMap.get("playstopped.interval");
        if (playstoppedInterval != null) {
            configuration.setPlaystoppedInterval(playstoppedInterval);
        }
        Object regionId = avpMap.get("regionid");
        if (regionId != null) {
            configuration.setRegionId(regionId.toString());
        }

        Object httpTimeout = avpMap.get("http.timeout");
        if (httpTimeout != null) {
            configuration.setHttpTimeout(httpTimeout.toString());
        }
        Object httpRetries = avpMap.get("http.retries");
        if (httpRetries != null) {
            configuration.setHttpRetries(httpRetries.toString());
        }
        Object enableRelic = avpMap.get("enable.relic");
        if (enableRelic != null) {
            configuration.setEnableRelic(enableRelic.toString());
        }

        //Share the location in events.
        Object enableLocationSharing = avpMap.get("enable.loc.in.events");
        if (enableLocationSharing != null) {
            // The value is converted with + "" after the null check, so it is always a real string
            // when passed in.
            configuration.setEnableLocSharingInEvents(enableLocationSharing + "");
        }


        // Terms & Conditions URL
        Object urlTnC = avpMap.get("url.tnc");
        // urlTnC + "" yields the text "null" when the key is missing, and
        // TextUtils.isEmpty("null") is false, so "null" is stored and overwrites any earlier URL;
        // getUrlTnC then treats "null" as unset and falls back to the string resource.
        if (!TextUtils.isEmpty(urlTnC + "")) {
            configuration.setUrlTnC(urlTnC + "");
        }

        // Privacy Policy URL
        Object urlPrivacy = avpMap.get("url.privacy");
        // Same concatenation behaviour as the terms URL: an absent key stores "null" and
        // getUrlPrivacyPolicy falls back to its resource.
        if (!TextUtils.isEmpty(urlPrivacy + "")) {
            configuration.setUrlPrivacyPolicy(urlPrivacy + "");
        }

        // FAQ URL
        Object urlFaq = avpMap.get("url.faq");
        // An absent FAQ key likewise stores "null", which getUrlFaq replaces with the resource
        // value.
        if (!TextUtils.isEmpty(urlFaq + "")) {
            configuration.setUrlFaq(urlFaq + "");
        }


        Object googleIAB = avpMap.get("google.iab.id");
        if (googleIAB != null) {
            configuration.setGoogleSKU(googleIAB.toString());
        }

        Object hdProfile = avpMap.get("hd.quality");
        if (hdProfile != null) {
            // These profiles can be overwritten further down when the appliance is enabled,
            // because that block runs after this one.
            configuration.setClipQualityHD(hdProfile.toString());
        }

        Object sdProfile = avpMap.get("sd.quality");
        if (sdProfile != null) {
            configuration.setClipQualitySD(sdProfile.toString());
        }

        Object fileSize = avpMap.get("v.bps");
        if (fileSize != null) {
            // Expects comma-separated "key:number" pairs, e.g. "vp1:200,vp2:400"; see
            // setFileSizeUnit for what is skipped.
            configuration.setFileSizeUnit(fileSize.toString());
        }

        //new cover thumb size.
        Object coverThumb = avpMap.get("thumbs.cover.width");
        if (coverThumb != null) {
            // Only the raw string is stored; if getAvailableCoverThumbWidths has already cached a
            // non-empty array, the new widths are not parsed again.
            configuration.setThumbsCoverWidth(coverThumb.toString());
        }

        Object listThumb = avpMap.get("thumbs.list.width");
        if (listThumb != null) {
            configuration.setThumbsListWidth(listThumb.toString());
        }

        //Msisdn checking.
        Object msisdnUrl = avpMap.get("msisdn.url");
        if (msisdnUrl != null) {
            // Both values are stored verbatim as strings; nothing here parses the headers value.
            configuration.setMsisdnUrl(msisdnUrl.toString());
        }
        Object msisdnHeaders = avpMap.get("msisdn.req.headers");
        if (msisdnHeaders != null) {
            configuration.setMsisdnHeaders(msisdnHeaders.toString());
        }

        //Splash image
        Object splashImage = avpMap.get("splashimage");
        if (splashImage != null) {
            configuration.setSplashImageUrl(splashImage.toString());
        }

        //Guest purchase
        Object guestPurchase = avpMap.get("allow.guest.purchases");
        // Comparing against guestPurchase + "" avoids a null check: a missing key becomes "null",
        // which does not equal "true". Only true is ever applied, so a reused instance that once
        // allowed guest purchases keeps allowing them.
        if ("true".equalsIgnoreCase(guestPurchase + "")) {
            configuration.allowGuestPurchase();
        }

        //Offer button text
        Object offerButtonText = avpMap.get("offer.button.text");
        if (offerButtonText != null) {
            configuration.setOfferButtonText(offerButtonText.toString());
        }

        //HD LABEL.
        Object hdLabel = avpMap.get("label.hd");
        if (hdLabel != null) {
            configuration.setTextLabelHD(hdLabel.toString());
        }


        //SD LABEL.
        Object sdLabel = avpMap.get("label.sd");
        if (sdLabel != null) {
            configuration.setTextLabelSD(sdLabel.toString());
        }

        //Video Size
        Object showVideoSize = avpMap.get("show.video.size");
        if (showVideoSize != null) {
            // Only an explicit "false" (any case) changes the flag, and nothing here sets it back
            // to true, so on a reused instance a later build cannot re-enable it.
            if ("false".equalsIgnoreCase(showVideoSize + "")) {
                configuration.showVideoSize(false);
            }
        }

        //Categories
        Object categories = avpMap.get("myvideos.categories");
        // Splits the value on commas and each entry on a colon; entries 0, 1 and 2 set the movie,
        // TV show and song id and label in ContentType, and any further entries are ignored. E.g.
        // "a:A,b:B" sets MOVIES=a, MOVIES_LABEL=A, TV_SHOWS=b, TV_SHOWS_LABEL=B and leaves songs
        // untouched. Each of the first three entries must contain a colon because cat[1] is
        // indexed directly, and since these are static fields the change applies app-wide.
        if (categories != null) {
            String categoriesXml = categories + "";
            String[] cats = categoriesXml.split(",");
            for (int i = 0; i < cats.length; i++) {
                String cat[] = cats[i].split(":");
                switch (i) {
                    case 0:
                        ContentType.MOVIES = cat[0];
                        ContentType.MOVIES_LABEL = cat[1];
                        break;
                    case 1:
                        ContentType.TV_SHOWS = cat[0];
                        ContentType.TV_SHOWS_LABEL = cat[1];
                        break;
                    case 2:
                        ContentType.SONGS = cat[0];
                        ContentType.SONGS_LABEL = cat[1];
                        break;
                }
            }
        }

        //Default Cat
        Object defaultCat = avpMap.get("myvideos.category.default");
        if (defaultCat != null) {
            // Writes a static field, so every ContentType user sees the new default category.
            ContentType.DEFAULT_TYPE = defaultCat + "";
        }

        //Wap unsubscription
        Object UnSubscriptionMsg = avpMap.get("unsubscribe.message");
        if (UnSubscriptionMsg != null) {
            configuration.setWapUnSubscribeMessage(UnSubscriptionMsg + "");
        }

        //All free
        Object isAllFree = avpMap.get("free.all");
        // A missing key becomes "null" before parsing; only a true result sets the flag, and no
        // path here clears it.
        if (BooleanUtils.parseBoolean(isAllFree + "")) {
            configuration.setAllFree(true);
        }


        // The values fetched at the top of the method are applied from here on, each only when
        // non-null, so missing keys leave the reused instance's values in place.
        if (adSAP != null)
            configuration.setAdSAP(adSAP.toString());

        if (vastId != null)
            configuration.setVastId(vastId.toString());

        if (vastPrerollBlackoutTime != null)
            configuration
                    .setVastPrerollBlackoutTime(vastPrerollBlackoutTime
                            .toString());

        if (vastMidrollBlackoutTime != null)
            configuration
                    .setVastMidrollBlackoutTime(vastMidrollBlackoutTime
                            .toString());
        if (ip != null)
            configuration.setIp(ip.toString());

        if (homepageXml != null)
            configuration.setHomepageXml(homepageXml.toString());
        if (uid != null)
            configuration.setUid(uid.toString());
        if (newUser != null)
            configuration.setNewUser(newUser.toString());

        if (downloadRetryCount != null)
            configuration.setDownloadRetryCount(downloadRetryCount.toString());

        if (DownloadRetryInterval != null)
            configuration.setDownloadRetryInterval(DownloadRetryInterval
                    .toString());

        if (LiveTranscodingThreshold != null)
            configuration.setLiveTranscodingThreshold(LiveTranscodingThreshold.toString());

        if (LiveTranscodingRetryInterval != null)
            configuration.setLiveTranscodingRetryInterval(LiveTranscodingRetryInterval.toString());

        if (LiveTranscodingRetryIntervalBackground != null)
            configuration.setLiveTranscodingRetryIntervalBackground(LiveTranscodingRetryIntervalBackground.toString());

        if (cfgId != null)
            configuration.setCfgId(cfgId.toString());

        if (AllowConservative != null)
            configuration.setAllowConservative(AllowConservative.toString());

        if (ExitDelay != null)
            configuration.setExitDelay(ExitDelay.toString());

        if (FlushLogCount != null)
            configuration.setFlushLogCount(FlushLogCount.toString());

        if (MaxEventQueueSize != null)
            configuration.setMaxEventQueueSize(MaxEventQueueSize.toString());

        if (FlushPeriodicity != null)
            configuration.setFlushPeriodicity(FlushPeriodicity.toString());

        if (ccode != null)
            configuration.setccode(ccode.toString());

        if (carrier != null)
            configuration.setCarrier(carrier.toString());

        if (circle != null)
            configuration.setCircle(circle.toString());

        // The raw Object is passed; setAnalyticsSap itself replaces empty text with its fixed
        // default.
        if (analyticsSAP != null)
            configuration.setAnalyticsSap(analyticsSAP);

        if (thumbnailSAP != null)
            configuration.setThumbnailSAP(thumbnailSAP.toString());

        if (thumbCacheUrl != null)
            configuration.setThumbCacheUrl(thumbCacheUrl.toString());

        if (sn != null)
            configuration.setSn(sn.toString());

        // Integer.parseInt runs without a try block here and in the next three branches, so a
        // present but non-numeric value throws NumberFormatException out of the whole build,
        // leaving the later keys unapplied.
        if (receiveNotification != null) {
            configuration.setReceiveNotification(Integer.parseInt(receiveNotification.toString()));
        }

        if (storageLabel != null) {
            configuration.setStorageLocation(Integer.parseInt(storageLabel.toString()));
        }

        if (syncONWiFi != null) {
            configuration.setSyncONWiFi(Integer.parseInt(syncONWiFi.toString()));
        }

        if (videoDownloadQuality != null) {
            configuration.setVideoDownloadQuality(Integer.parseInt(videoDownloadQuality.toString()));
        }

        if (version_blocked != null) {
            configuration.setVersion_blocked(version_blocked.toString());
        }

        if (upgrade_message != null) {
            configuration.setUpgrade_message(upgrade_message.toString());
        }

        if (version_latest != null) {
            configuration.setVersion_latest(version_latest.toString());
        }

        if (minWatchedVideoCount != null) {
            configuration.setMinWatchedVideoCount(minWatchedVideoCount.toString());
        }

        if (minWatchedVideoDuration != null) {
            configuration.setMinWatchedVideoDuration(minWatchedVideoDuration.toString());
        }
        if (recentlyWatchedIndex != null) {
            configuration.setRecentlyWatchedIndex(recentlyWatchedIndex.toString());
        }


        //Password
        Object disablePw = avpMap.get("disable.strict.pw");
        if (disablePw != null) {
            // The string form is interpreted by BooleanUtils.parseBoolean inside the setter.
            configuration.setDisableStrictPassword(disablePw + "");
        }

        //Referral msg.
        Object referralUrl = avpMap.get("referral.message");
        if (referralUrl != null) {
            configuration.setReferralUrl(referralUrl.toString());
        }

        //Carousal params
        configuration.setCarousalInterval(avpMap.get("carousal.scroll.interval"));
        // Both carousal setters run unconditionally; with the key missing they receive null and
        // reset the interval to 3000 and the factor to 5.0, discarding earlier values.
        configuration.setCarousalScrollFactor(avpMap.get("carousal.scroll.factor"));

        //Appliance manager
        if (ApplianceManager.getInstance().isApplianceEnabled()) {
            // Overrides both HD and SD preferences with the same appliance default profile,
            // replacing whatever "hd.quality" and "sd.quality" set above.
            configuration.setClipQualityHD(ApplianceManager.getInstance().getDefaultProfile());
            configuration.setClipQualitySD(ApplianceManager.getInstance().getDefaultProfile());
        }


        // Search is enabled unless explicitly set to false.
        Object enabled = avpMap.get("search.enable");
        // A missing key becomes "null", and search stays enabled unless BooleanUtils.isFalse
        // accepts the string, so this flag is recomputed on every build.
        if (!BooleanUtils.isFalse(enabled + "")) {
            configuration.setSearchEnabled(true);
        } else {
            configuration.setSearchEnabled(false);
        }

        //Billing price point.
        Object pricePoint = avpMap.get("billing.master.pricepoint");
        // Always written: an absent key restores BILLING_POINT rather than keeping a previous
        // price point.
        if (pricePoint == null) {
            configuration.setBillingPricePoint(BILLING_POINT);
        } else
            configuration.setBillingPricePoint(pricePoint + "");

        Object autoCompleteSearchUrl = avpMap.get("autocomplete.search.url");
        if (null != autoCompleteSearchUrl) {
            configuration.setAutoCompleteUrl(autoCompleteSearchUrl + "");
        }

        // A non-integer value is logged and skipped, leaving the previous maximum (initially 3).
        Object autoCompleteMaxResults = avpMap.get("autocomplete.max.results");
        if (null != autoCompleteMaxResults) {
            try {
                configuration.setSearchMaxResults(Integer.parseInt(("" + autoCompleteMaxResults)));
            } catch (Exception e) {
                DebugLog.logWarningTag("Configuration", e.getMessage());
            }
        }

        // Returns the mutated instance; persisting the annotated fields is left to the caller.
        return configuration;
    }


    public String getCircle() {
        return circle;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }


    /**
     * A value below 1 is replaced by calling the setter with null, which stores 600, so 0 from the
     * build or the initial state reads as 600.
     */
    public long getAppSessionTimeout() {
        if (appSessionTimeout < 1) {
            setAppSessionTimeout(null);
        }
        return appSessionTimeout;
    }

    /**
     * Falls back to 600 for null, empty text, a negative number or unparsable text; otherwise it
     * trims and parses, e.g. " 45 " becomes 45. Zero passes here and is corrected only by the
     * getter.
     */
    public void setAppSessionTimeout(Object appSessionTimeout) {
        if (null == appSessionTimeout) {
            this.appSessionTimeout = 600L;
        } else {
            String time = (appSessionTimeout + "");
            try {
                if (TextUtils.isEmpty(time))
                    this.appSessionTimeout = 600L;
                else
                    this.appSessionTimeout = Long.parseLong(time.trim());

                if (this.appSessionTimeout < 0) {
                    this.appSessionTimeout = 600L;
                }
            } catch (Exception e) {
                this.appSessionTimeout = 600L;
            }
        }
    }

    /**
     * An empty or null value is replaced by a fixed default address, which is written back to the
     * field.
     */
    public String getAnalyticsSap() {
        if (TextUtils.isEmpty(analyticsSap))
            analyticsSap = "https://backend.media.example/api/";
        return analyticsSap;
    }

    /**
     * Treats null, and any object whose string form is empty, as missing and stores the same fixed
     * default; otherwise stores the string form.
     */
    public void setAnalyticsSap(Object analyticsSap) {
        if ((analyticsSap == null) || TextUtils.isEmpty(analyticsSap + ""))
            this.analyticsSap = "https://backend.media.example/api/";
        else
            this.analyticsSap = analyticsSap + "";
    }


    /**
     * Lazy default of 300 for values below 1, written back to the field.
     */
    public long getPlaystoppedInterval() {
        if (playstoppedInterval < 1) {
            playstoppedInterval = 300;
        }
        return playstoppedInterval;
    }

    /**
     * Any parse failure, including a null argument, stores 300; negative parses are kept until the
     * getter replaces them.
     */
    public void setPlaystoppedInterval(Object playstoppedInterval) {
        try {
            this.playstoppedInterval = Long.parseLong(playstoppedInterval.toString());
        } catch (Exception e) {
            this.playstoppedInterval = 300;
        }
    }

    private String appid;

    /**
     * Null or empty becomes a fixed default id that is stored back into the field.
     */
    public String getAppid() {
        if (TextUtils.isEmpty(this.appid)) {
            this.appid = "vplus_android";
        }
        return this.appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * Null or empty input leaves the current timeout unchanged, while non-numeric input resets it
     * to 30000.
     */
    public void setHttpTimeout(String timeout) {
        if (!TextUtils.isEmpty(timeout)) {
            try {
                httpTimeout = Integer.parseInt(timeout);
            } catch (Exception e) {
                httpTimeout = 30000;
            }
        }
    }

    public long getSearchDelay() {
        return searchDelay;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public String getBillingPricePoint() {
        return billingPricePoint;
    }

    public void setBillingPricePoint(String billingPricePoint) {
        this.billingPricePoint = billingPricePoint;
    }

    public int getMinSearchLength() {
        return searchMinLength;
    }

    public int getSearchMaxResults() {
        return searchMaxResults;
    }

    public void setSearchMaxResults(int searchMaxResults) {
        this.searchMaxResults = searchMaxResults;
    }

    public int getHttpRetries() {
        return httpRetries;
    }

    /**
     * Same rules as setHttpTimeout: empty input is ignored and unparsable input restores 3.
     */
    public void setHttpRetries(String retries) {
        if (!TextUtils.isEmpty(retries)) {
            try {
                httpRetries = Integer.parseInt(retries);
            } catch (Exception e) {
                httpRetries = 3;
            }
        }
    }

    public boolean isEnableRelic() {
        return enableRelic;
    }

    /**
     * Stores exactly the result of BooleanUtils.parseBoolean for the given string.
     */
    public void setEnableRelic(String enableRelic) {
        if (BooleanUtils.parseBoolean(enableRelic)) {
            this.enableRelic = true;
        } else {
            this.enableRelic = false;
        }
    }

    public boolean isEnableLocSharingInEvents() {
        return enableLocSharingInEvents;
    }

    /**
     * The build passes the value's string form, so the result depends only on
     * BooleanUtils.parseBoolean for that text.
     */
    public void setEnableLocSharingInEvents(String enableLocSharingInEvents) {
        if (BooleanUtils.parseBoolean(enableLocSharingInEvents)) {
            this.enableLocSharingInEvents = true;
        } else {
            this.enableLocSharingInEvents = false;
        }
    }


    /**
     * Treats the literal "null" like empty because the build stores "null" when the key is
     * missing; the resource string is then cached into the field.
     */
    public String getUrlTnC() {
        if (TextUtils.isEmpty(urlTnC) || urlTnC.equals("null"))
            urlTnC = ObbenoPrime.getInstance().getString(R.string.terms_conditions_url);
        return urlTnC;
    }

    public void setUrlTnC(String urlTnC) {
        this.urlTnC = urlTnC;
    }

    /**
     * Same fallback as getUrlTnC, using the privacy policy resource.
     */
    public String getUrlPrivacyPolicy() {
        if (TextUtils.isEmpty(urlPrivacyPolicy) || urlPrivacyPolicy.equals("null"))
            urlPrivacyPolicy = ObbenoPrime.getInstance().getString(R.string.privacy_policy_url);
        return urlPrivacyPolicy;
    }

    public void setUrlPrivacyPolicy(String urlPrivacyPolicy) {
        this.urlPrivacyPolicy = urlPrivacyPolicy;
    }

    /**
     * Same fallback as getUrlTnC, using the FAQ resource.
     */
    public String getUrlFaq() {
        if (TextUtils.isEmpty(urlFaq) || urlFaq.equals("null"))
            urlFaq = ObbenoPrime.getInstance().getString(R.string.faq_url);
        return urlFaq;
    }

    public void setUrlFaq(String urlFaq) {
        this.urlFaq = urlFaq;
    }

    public String getGoogleSKU() {
        return googleSKU;
    }

    public void setGoogleSKU(String googleSKU) {
        this.googleSKU = googleSKU;
    }

    public String getCampaign_source() {
        // Each campaign getter treats empty or the literal "null" as unset, stores its fixed
        // default and returns it; nothing in the build method sets these fields.
        if (TextUtils.isEmpty(campaign_source) || campaign_source.equals("null")) {
            campaign_source = "appstore";
        }
        return campaign_source;
    }

    public void setCampaign_source(String campaign_source) {
        this.campaign_source = campaign_source;
    }

    public String getCampaign_medium() {
        if (TextUtils.isEmpty(campaign_medium) || campaign_medium.equals("null")) {
            campaign_medium = "playstore";
        }
        return campaign_medium;
    }

    public void setCampaign_medium(String campaign_medium) {
        this.campaign_medium = campaign_medium;
    }

    public String getCampaign_term() {
        if (TextUtils.isEmpty(campaign_term) || campaign_term.equals("null")) {
            campaign_term = "default";
        }
        return campaign_term;
    }

    public void setCampaign_term(String campaign_term) {
        this.campaign_term = campaign_term;
    }

    public String getCampaign_utm_campaign() {
        if (TextUtils.isEmpty(campaign_utm_campaign) || campaign_utm_campaign.equals("null")) {
            campaign_utm_campaign = "default";
        }
        return campaign_utm_campaign;
    }

    public void setCampaign_utm_campaign(String campaign_utm_campaign) {
        this.campaign_utm_campaign = campaign_utm_campaign;
    }


    /**
     * Splits on commas, then each entry on a colon; entries without a colon or with a non-integer
     * number are skipped silently, and a repeated key keeps the last value. E.g.
     * "vp1:200,bad,vp2:x,vp1:250" leaves vp1=250. The argument must not be null.
     */
    public void setFileSizeUnit(String uSizes) {
        String[] vperSize = uSizes.split(",");
        for (String br : vperSize) {
            String[] s = br.split(":");
            if (s.length > 1) {
                try {
                    fileSize.put(s[0], Integer.parseInt(s[1]));
                } catch (Exception e) {
                }

            }
        }
    }


    /**
     * Builds the key "vp" + profile and returns the mapped value or 0 when absent: after
     * "vp2:400", profile 2 gives 400 and profile 5 gives 0.
     */
    public int getFileSizeUnit(int profile) {
        return fileSize.get("vp" + profile) != null ? fileSize.get("vp" + profile) : 0;
    }

    public void setThumbsListWidth(String thumbsListWidth) {
        this.thumbsListWidth = thumbsListWidth;
    }

    public void setThumbsCoverWidth(String thumbsCoverWidth) {
        this.thumbsCoverWidth = thumbsCoverWidth;
    }


    /**
     * Parses thumbsCoverWidth only while no non-empty array is cached; after that the same array
     * object is returned on every call, so callers share it. Unparsable entries stay 0, e.g.
     * "240,abc,480" gives {240, 0, 480}, and empty or null text yields the five built-in widths.
     */
    public int[] getAvailableCoverThumbWidths() {
        if (!(coverThumbSizes != null && coverThumbSizes.length >= 1)) {
            //parse it.
            if (!TextUtils.isEmpty(thumbsCoverWidth)) {
                try {
                    String thumbs[] = thumbsCoverWidth.split(",");
                    coverThumbSizes = new int[thumbs.length];
                    for (int i = 0; i < thumbs.length; i++) {
                        try {
                            coverThumbSizes[i] = Integer.parseInt(thumbs[i]);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {

                }
            } else {
                coverThumbSizes = new int[5];
                coverThumbSizes[0] = 240;
                coverThumbSizes[1] = 320;
                coverThumbSizes[2] = 480;
                coverThumbSizes[3] = 600;
                coverThumbSizes[4] = 720;
            }
        }
        return coverThumbSizes;
    }

    public void setMsisdnUrl(String msisdnUrl) {
        this.msisdnUrl = msisdnUrl;
    }

    public String getMsisdnUrl() {
        return msisdnUrl;
    }

    public void setMsisdnHeaders(String msisdnHeaders) {
        this.msisdnHeaders = msisdnHeaders;
    }

    public String getMsisdnHeaders() {
        return msisdnHeaders;
    }

    /**
     * Same lazy parse and cache as the cover widths, reading thumbsListWidth, with its own five
     * built-in widths when the text is empty.
     */
    public int[] getAvailableListThumbWidths() {
        if (!(listThumbSizes != null && listThumbSizes.length >= 1)) {
            //parse it.
            if (!TextUtils.isEmpty(thumbsListWidth)) {
                try {
                    String thumbs[] = thumbsListWidth.split(",");
                    listThumbSizes = new int[thumbs.length];
                    for (int i = 0; i < thumbs.length; i++) {
                        try {
                            listThumbSizes[i] = Integer.parseInt(thumbs[i]);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {

                }
            } else {
                listThumbSizes = new int[5];
                listThumbSizes[0] = 120;
                listThumbSizes[1] = 192;
                listThumbSizes[2] = 256;
                listThumbSizes[3] = 384;
                listThumbSizes[4] = 480;
            }
        }
        return listThumbSizes;
    }

    private boolean disableStrictPassword;

    public boolean isStrictPasswordDisabled() {
        return disableStrictPassword;
    }

    /**
     * Stores the BooleanUtils.parseBoolean result for the given string.
     */
    public void setDisableStrictPassword(String disableStrictPassword) {
        if (BooleanUtils.parseBoolean(disableStrictPassword)) {
            this.disableStrictPassword = true;
        } else {
            this.disableStrictPassword = false;
        }
    }

    private String referralUrl;

    public void setReferralUrl(String referralUrl) {
        this.referralUrl = referralUrl;
    }

    public String getReferralUrl() {
        return this.referralUrl;
    }

    private String splashImageUrl;

    public void setSplashImageUrl(String splashImageUrl) {
        this.splashImageUrl = splashImageUrl;
    }

    public String getSplashImageUrl() {
        return splashImageUrl;
    }

    private boolean allowGuestPurchase;

    /**
     * Private and only ever sets true; the build calls it when "allow.guest.purchases" equals
     * "true".
     */
    private void allowGuestPurchase() {
        this.allowGuestPurchase = true;
    }

    public boolean isGuestPurchaseAllowed() {
        return allowGuestPurchase;
    }

    /**
     * Keeps this default text unless the build finds "offer.button.text".
     */
    private String offerButtonText = "Special Offer";

    public String getOfferButtonText() {
        return offerButtonText;
    }

    public void setOfferButtonText(String offerButtonText) {
        this.offerButtonText = offerButtonText;
    }

    private String labelHD;

    public void setTextLabelHD(String labelHD) {
        this.labelHD = labelHD;
    }

    public String getTextLabelHD() {
        return labelHD;
    }


    private String labelSD;

    public void setTextLabelSD(String labelSD) {
        this.labelSD = labelSD;
    }

    public String getTextLabelSD() {
        return labelSD;
    }

    /**
     * Starts true; the overloaded showVideoSize methods serve as setter and getter under one name.
     */
    private boolean showVideoSize = true;

    /**
     * Takes a boxed Boolean, which is unboxed on assignment, so the argument must not be null.
     */
    public void showVideoSize(Boolean showVideoSize) {
        this.showVideoSize = showVideoSize;
    }

    public boolean showVideoSize() {
        return this.showVideoSize;
    }


    private long carousalInterval;

    /**
     * Falls back to 3000 for null, empty text, negative or unparsable values; otherwise trims and
     * parses, e.g. "2500" gives 2500. Zero is stored and only corrected by the getter.
     */
    public void setCarousalInterval(Object carousalInterval) {
        if (carousalInterval == null) {
            this.carousalInterval = 3000L;
        } else {
            String time = (carousalInterval + "");
            try {
                if (TextUtils.isEmpty(time))
                    this.carousalInterval = 3000L;
                else
                    this.carousalInterval = Long.parseLong(time.trim());

                if (this.carousalInterval < 0) {
                    this.carousalInterval = 3000L;
                }
            } catch (Exception e) {
                this.carousalInterval = 3000L;
            }
        }
    }

    /**
     * Any value below 1 is reset through setCarousalInterval(null) to 3000 before returning.
     */
    public long getCarousalInterval() {
        if (carousalInterval < 1) {
            setCarousalInterval(null);
        }
        return carousalInterval;
    }

    private double carousalScrollFactor;

    /**
     * Same fallback rules as the interval, with 5.0: null, empty, negative or unparsable text
     * stores 5.0, and "2.5" stores 2.5.
     */
    public void setCarousalScrollFactor(Object carousalScrollFactor) {
        if (carousalScrollFactor == null) {
            this.carousalScrollFactor = 5.0;
        } else {
            String factor = (carousalScrollFactor + "");
            try {
                if (TextUtils.isEmpty(factor))
                    this.carousalScrollFactor = 5.0;
                else
                    this.carousalScrollFactor = Double.parseDouble(factor.trim());

                if (this.carousalScrollFactor < 0) {
                    this.carousalScrollFactor = 5.0;
                }
            } catch (Exception e) {
                this.carousalScrollFactor = 5.0;
            }
        }
    }

    /**
     * Values below 1 reset to 5.0, so a fraction the setter accepted, e.g. "0.5", is returned as
     * 5.0.
     */
    public double getCarousalScrollFactor() {
        if (carousalScrollFactor < 1) {
            setCarousalScrollFactor(null);
        }
        return carousalScrollFactor;
    }

    public void setWapUnSubscribeMessage(String wapUnSubMsg) {
        this.wapUnSubMsg = wapUnSubMsg;
    }

    public String getWapUnSubscribeMessage() {
        return this.wapUnSubMsg;
    }


    /**
     * Only changed through the setter; the build only ever passes true.
     */
    private boolean allFree = false;

    public void setAllFree(boolean allFree) {
        this.allFree = allFree;
    }

    public boolean isAllFree() {
        return this.allFree;
    }


    /**
     * Filled from "autocomplete.search.url" and null until that key appears.
     */
    public String getAutoCompleteUrl() {
        return mAutoCompleteUrl;
    }

    public void setAutoCompleteUrl(String mAutoCompleteUrl) {
        this.mAutoCompleteUrl = mAutoCompleteUrl;
    }


}
