/*
 * Decides whether a preloaded video ad may be shown and passes the result to an AdCallback. loadAd
 * asks VastLoader for an ad and hands it this singleton, so each outcome comes back through
 * onAdStatus as a numeric code. A cached file (100002) goes to onAdReady only once the static
 * watch-time counter reaches the configured blackout time. Every other outcome falls through to
 * loadTrackingUrls, which ends in 100004 and so in onAdError. The callback and ad URL are fields
 * shared by these steps, so loadAd must run before any status can reach a caller.
 */
package unnamed;

import android.util.Log;

import com.obbeno.primeapp.app.ObbenoPrime;

public class AdManager implements AdStatusListener {

    /**
     * Lazily created singleton; getInstance uses double-checked locking on the class object.
     */
    private static AdManager load = null;
    /**
     * Static, so watch time builds up across every caller until resetWatchTime; onAdStatus
     * compares it with requiredWatchTime.
     */
    private static long streamingWatchTime = 0l;
    private ObbenoPrime prime = null;
    private String adUrl = "";
    /**
     * Watch time needed before a cached ad is handed out; starts at 20 and is replaced by the
     * configured blackout time on each status callback when that read succeeds.
     */
    private long requiredWatchTime = 20l;
    private String vastContent = "";
    private AdCallback callback = null;

    private AdManager() {

    }

    public static AdManager getInstance() {
        if (load == null) {
            synchronized (AdManager.class) {
                if (load == null) {
                    load = new AdManager();
                }
            }
        }
        return load;
    }

    public void setPrime(ObbenoPrime mPrime) {
        prime = mPrime;
    }

    public void loadAd(final String currentUrl, AdCallback adCallback) {
        // Overwrites any earlier callback, so only the latest loadAd caller hears the result.
        callback = adCallback;
        adUrl = currentUrl;
        vastContent = "";
        try {
            // The singleton is the listener, so VastLoader reports back through onAdStatus.
            VastLoader.getInstance().requestVast(currentUrl, prime, AdManager.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getPrerollBlackoutTime() {
        return Long.valueOf(ObbenoPrime.getInstance().getConfiguration().getVastPrerollBlackoutTime());
    }

    @Override
    public void onAdStatus(int status, String data) {
        // If reading the configured time throws, the previous value (initially 20) stays in force.
        try {
            requiredWatchTime = getPrerollBlackoutTime();
        } catch (Exception e) {

        }

        switch (status) {
            case 100002:
                // media file already cached
                String path = VastPrefs.getCachedFilePath(data);
                if (path != null && callback != null) {
                    vastContent = path;
                    // Example: required 20, watched 15: the ad is held back and the tracking path
                    // runs instead, ending with 100004 and so onAdError.
                    if (getStreamingWatchTime() >= requiredWatchTime) {
                        callback.onAdReady(path);
                    } else {
                        VastLoader.getInstance().loadTrackingUrls(adUrl, prime, AdManager.this.getInstance());
                    }
                } else {
                    // Also reached when the URL has no cached file or no callback is set.
                    VastLoader.getInstance().loadTrackingUrls(adUrl, prime, AdManager.this.getInstance());
                }
                break;
            // No ad to play now, for example because a download was just started; loadTrackingUrls
            // always answers with 100004.
            case 100003:
                // no playable ad
                VastLoader.getInstance().loadTrackingUrls(adUrl, prime, AdManager.this.getInstance());
                break;
            case 100004:
                if (callback != null) {
                    callback.onAdError("vast load error");
                }
                break;
            // Only records the downloaded path; no callback fires, so the ad is served on a later
            // loadAd that finds it cached.
            case 100005:
                // media file download finished
                vastContent = data;
                break;
            default:
                break;
        }
    }

    public void fireTracking(String event) {
        VastLoader.getInstance().fireTracking(event);
    }

    /**
     * Adds to the shared static counter; the value must use the same unit as requiredWatchTime,
     * since the two are compared directly.
     */
    public void addWatchTime(long millis) {
        streamingWatchTime += millis;
    }

    public long getStreamingWatchTime() {
        Log.i("VASTAD", "getStreamingWatchTime " + streamingWatchTime);
        return streamingWatchTime;
    }

    public void resetWatchTime() {
        streamingWatchTime = 0l;
    }
}
