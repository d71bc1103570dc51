/*
 * Plays a clip once two requests started side by side have both answered: an ad load through
 * AdManager and a stream-access request whose XML reply yields an HLS URL. Each answer stores its
 * part of the shared state (streamUrl, adDecided, adPath) and calls startWhenReady, so the two may
 * arrive in either order. Player callbacks then route on playingAd: ad positions are ignored,
 * while clip positions feed the ad watch time and the stored resume position. When the ad
 * completes or fails, playback falls through to the clip. Picking a recommendation stops the
 * player and runs play again, which resets that state.
 */
package com.obbeno.primeapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.PlaybackHistory;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipAccessResponse;
import com.obbeno.primeapp.xmlmodels.Container;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.simpleframework.xml.core.Persister;

import unnamed.AdCallback;
import unnamed.AdManager;
import unnamed.AnalyticsTracker;
import unnamed.ClipAccessClient;
import unnamed.DatabaseHelperHolder;
import unnamed.DebugLog;
import unnamed.DownloadManager;
import unnamed.ObbenoUtils;
import unnamed.RecentlyWatchedDatabase;
import unnamed.RecommendationFragment;
import unnamed.TrackingConstants;

/**
 * Streams a clip: stream access, then the ad if one is ready, then the clip's HLS stream from the
 * stored resume position. Recommendations are listed beside it; the clip can be downloaded from
 * here, and "isInfo" opens its info page instead.
 */
public class VideoNewActivity extends BaseActivity implements RecommendationFragment.ClipSelectionListener,
        RecommendationFragment.PageLoadListener, AdCallback, NexPlayer.Listener {
    private static final String TAG = VideoNewActivity.class.getSimpleName();

    private Clip clip;
    private Container recommendations;
    private boolean episodic;
    private String pageId;
    private NexPlayer player;
    private TextView titleView;
    private TextView statusView;
    /** Set once stream access answered, and once the ad manager decided (adPath null: no ad). */
    private String streamUrl;
    private boolean adDecided;
    private String adPath;
    /**
     * True while the opened source is the ad file, so onPosition skips it and onCompletion/onError
     * go on to the clip instead of ending.
     */
    private boolean playingAd;
    /**
     * Milliseconds read from playback history for the current clip, 0 when there is no row or the
     * read failed; only the clip is opened at this offset, never the ad.
     */
    private int resumeMs;
    /**
     * Last reported clip position; the gap to the next report is added as ad watch time, e.g.
     * reports at 5000 then 6000 add 1000.
     */
    private int lastPositionMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras holding a clip; the rest of the screen reads it.
        clip = (Clip) extras.getSerializable("clip");
        recommendations = (Container) extras.getSerializable("recommendations");
        episodic = extras.getBoolean("isEpisodic", false);
        pageId = extras.getString("pageid");
        // Hands off to the info page and finishes before any layout or player exists, so titleView
        // and player stay null on this path.
        if (extras.getBoolean("isInfo", false)) {
            openInfo(clip);
            finish();
            return;
        }
        setContentView(R.layout.activity_video_new);
        titleView = (TextView) findViewById(R.id.video_title);
        statusView = (TextView) findViewById(R.id.video_status);
        ((Button) findViewById(R.id.video_download)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().startDownload(clip, VideoNewActivity.this, TrackingConstants.VIDEO_PAGE,
                        recommendations != null ? recommendations.getId() : "unknown", player, false);
            }
        });
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would show two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.recommend_container,
                    new RecommendationFragment(clip, "Recommended", episodic, recommendations)).commit();
        }
        player = new NexPlayer();
        // The listener is set before play so the ad, position and completion callbacks reach this
        // activity.
        player.setListener(this);
        play(clip);
    }

    private void play(Clip c) {
        // Clears the previous clip's readiness state so startWhenReady waits for fresh answers for
        // c.
        clip = c;
        streamUrl = null;
        adDecided = false;
        adPath = null;
        try {
            // Titles arrive URL-encoded; a malformed escape makes decode throw, and the raw title
            // is shown instead.
            titleView.setText(URLDecoder.decode(c.getTitle(), "UTF-8"));
        } catch (Exception e) {
            titleView.setText(c.getTitle());
        }
        // Offline, nothing is requested and no history is read; only the dialog appears.
        if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
            showOfflineDialog();
            return;
        }
        statusView.setText("Loading");
        // Analytics failures are swallowed so they cannot stop playback.
        try {
            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.VIDEO_PAGE, pageId, trigger(getIntent().getExtras()),
                    recommendations != null ? recommendations.getId() : null, c.getId(), -1, 0, 0, searchKey(getIntent().getExtras()));
        } catch (Exception e) {
        }
        resumeMs = 0;
        try {
            // Playback history is keyed by clip id, the same key savePosition writes.
            PlaybackHistory history = DatabaseHelperHolder.getInstance().getHelper().getPlaybackHistoryDao().queryForId(c.getId());
            if (history != null) {
                resumeMs = history.getLast_duration();
            }
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "no resume position", e);
        }
        AdManager.getInstance().setPrime(ObbenoPrime.getInstance());
        // Answers arrive through onAdReady or onAdError on this activity.
        AdManager.getInstance().loadAd(c.getId(), this);
        final String clipId = c.getId();
        ClipAccessClient access = new ClipAccessClient(this);
        access.requestClip(access.createClipParams(clipId), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    ClipAccessResponse response = new Persister().read(ClipAccessResponse.class, new String(body, "UTF-8"));
                    // play reassigns clip, so a late reply for a clip replaced in the meantime is
                    // dropped rather than starting the wrong stream.
                    if (clipId.equals(clip.getId())) {
                        clip.setTimeStamp(System.currentTimeMillis());
                        RecentlyWatchedDatabase.getInstance(VideoNewActivity.this).saveRecentlyWatched(clip);
                        streamUrl = response.buildHlsUrl();
                        startWhenReady();
                    }
                } catch (Exception e) {
                    // Parse and save errors take the same path as a failed request, showing the
                    // same message.
                    onFailure(statusCode, headers, body, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                DebugLog.logWarningTagWithError(TAG, "stream access failed: " + statusCode, error);
                statusView.setText("Unable to play this video now");
            }
        });
    }

    /** How the player was reached, for analytics: a search, the favourites, a notification or the info page. */
    static String trigger(Bundle extras) {
        // The first true flag wins, e.g. is_searched and isFromNotification both set give
        // SEARCHED.
        if (extras.getBoolean("is_searched", false)) {
            return TrackingConstants.SEARCHED;
        } else if (extras.getBoolean("is_addtofavorite", false)) {
            return TrackingConstants.WATCHLIST;
        } else if (extras.getBoolean("isFromNotification", false)) {
            return TrackingConstants.NOTIF;
        }
        return extras.getBoolean("isFromVideoInfo", false) ? TrackingConstants.VIDEO_INFO : TrackingConstants.DEFAULT_ALT;
    }

    static Map<String, String> searchKey(Bundle extras) {
        // Empty when the player was not reached from a search; otherwise one entry, searchkey,
        // holding the URL-encoded term.
        Map<String, String> params = new HashMap<String, String>();
        if (extras.getBoolean("is_searched", false)) {
            params.put("searchkey", ObbenoUtils.urlEncode(extras.getString("search_key")));
        }
        return params;
    }

    /** Plays the ad first when one is ready, once both stream access and the ad decision are in. */
    private void startWhenReady() {
        // Whichever of the two answers comes second starts playback.
        if (streamUrl == null || !adDecided) {
            return;
        }
        lastPositionMs = 0;
        playingAd = adPath != null;
        if (playingAd) {
            statusView.setText("Advertisement");
            AdManager.getInstance().fireTracking("impression");
            AdManager.getInstance().fireTracking("start");
            // The ad is a local file and starts at 0, with no resume offset.
            player.open("file://" + adPath);
        } else {
            statusView.setText("Playing");
            // Starting from the resume point means the first report adds only the time since
            // resuming, e.g. resume 60000, then a report at 61000, adds 1000.
            lastPositionMs = resumeMs;
            player.open(streamUrl, resumeMs);
        }
    }

    @Override
    public void onAdReady(String path) {
        adPath = path;
        adDecided = true;
        startWhenReady();
    }

    @Override
    public void onAdError(String error) {
        adDecided = true;
        startWhenReady();
    }

    @Override
    public void onPosition(NexPlayer p, int positionMs) {
        if (playingAd) {
            return;
        }
        AdManager.getInstance().addWatchTime(positionMs - lastPositionMs);
        lastPositionMs = positionMs;
        statusView.setText("Playing " + (positionMs / 1000) + " s");
        // Saved on every report, so the next play of this clip resumes here.
        savePosition(positionMs);
    }

    @Override
    public void onCompletion(NexPlayer p) {
        if (playingAd) {
            AdManager.getInstance().fireTracking("complete");
            AdManager.getInstance().resetWatchTime();
            // With adPath cleared, startWhenReady takes the clip branch, and since streamUrl and
            // adDecided are still set it starts the clip at once.
            adPath = null;
            startWhenReady();
        } else {
            // A finished clip stores 0, so the next play starts from the beginning.
            savePosition(0);
            statusView.setText("Finished");
        }
    }

    @Override
    public void onError(NexPlayer p, String error) {
        DebugLog.logWarningTag(TAG, "playback failed: " + error);
        if (playingAd) {
            // A failed ad falls through to the clip the same way, but without the completion
            // tracking.
            adPath = null;
            startWhenReady();
        } else {
            statusView.setText("Unable to play: " + error);
        }
    }

    private void savePosition(int positionMs) {
        try {
            PlaybackHistory history = new PlaybackHistory();
            history.setLink(clip.getId());
            history.setLast_duration(positionMs);
            // createOrUpdate replaces any earlier row for this clip id, so one row per clip holds
            // the latest position.
            DatabaseHelperHolder.getInstance().getHelper().getPlaybackHistoryDao().createOrUpdate(history);
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "resume position not saved", e);
        }
    }

    /** A recommended clip: show=true opens its info page, otherwise it plays here. */
    @Override
    public void onClipSelected(Clip selected, boolean show) {
        if (show) {
            openInfo(selected);
        } else {
            // Stops the current stream before play opens a new source for the selected clip.
            player.stop();
            play(selected);
        }
    }

    @Override
    public void onPageLoaded() {
    }

    private void openInfo(Clip c) {
        // Only the clip, the recommendations and the episodic flag are passed on; pageid and the
        // trigger flags are not.
        Intent intent = new Intent(this, VideoInfoActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("clip", c);
        b.putSerializable("recommendations", recommendations);
        b.putBoolean("isEpisodic", episodic);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void showOfflineDialog() {
        new AlertDialog.Builder(this).setTitle("No internet connection")
                .setMessage("Please connect to the internet to watch this video, or watch your saved videos in My Videos.")
                .setNeutralButton("Ok", null).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // player is null on the isInfo path, where the activity finishes inside onCreate.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.stop();
        }
        super.onDestroy();
    }
}
