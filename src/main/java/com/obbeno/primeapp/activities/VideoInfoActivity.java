/*
 * Shows the details of one clip: it takes the clip, its recommendations and an episodic flag from
 * the launching intent, loads a thumbnail and requests the clip's info list over HTTP. The
 * response body is parsed as XML into a ClipRsp, and each ClipInfo becomes one inflated row in
 * textLayout. Long values get more/less links that switch a row between a shortened and a full
 * version. Any parse failure or empty response shows failedText and hides the detail layout. The
 * nav button, the title and the back key all return to VideoNewActivity with the same extras the
 * screen was opened with.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipInfo;
import com.obbeno.primeapp.xmlmodels.ClipRsp;
import com.obbeno.primeapp.xmlmodels.Container;

import java.util.List;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import unnamed.ClipRequests;
import unnamed.ApplianceManager;
import unnamed.DebugLog;
import com.squareup.picasso.Picasso;
import unnamed.ObbenoUtils;

public class VideoInfoActivity extends BaseActivity {
    private static final String logTag = VideoInfoActivity.class.getCanonicalName();

    /**
     * Clip, recommendations and episodic are read from the intent in startIdleCountDown and sent
     * back unchanged in openVideoScreen, so the video screen gets back the state it passed in.
     */
    private Clip clip;
    private Container recommendations;
    private boolean episodic;
    TextView failedText;
    LinearLayout detailedLayout;
    LinearLayout textLayout;

    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs the
     * activity; it is only handed to ObbenoUtils.registerHandler when the info request fails.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_video_info);
        failedText = ((TextView) findViewById(R.id.info_failed));
        detailedLayout = ((LinearLayout) findViewById(R.id.info_detailed));
        textLayout = ((LinearLayout) findViewById(R.id.info_text));
        setupCustomActionBar("Info Page", true);
        // Both the nav button and the title go through clickListener, which reopens the video
        // screen.
        navButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        titleText.setTextColor(getResources().getColor(R.color.orange));
        titleText.setTypeface(null, Typeface.NORMAL);
        // Must run after the three views above are looked up, because the response callback
        // started from here writes to failedText, detailedLayout and textLayout.
        startIdleCountDown();
    }

    private void startIdleCountDown() {
        // Expects extras holding a Clip under "clip"; getExtras returns null when the intent has
        // none, and clip is used without a check in resetConfiguration.
        Bundle bundle = getIntent().getExtras();
        clip = (Clip) bundle.getSerializable("clip");
        episodic = bundle.getBoolean("isEpisodic", false);
        recommendations = (Container) bundle.getSerializable("recommendations");
        resetConfiguration();
    }

    private void resetConfiguration() {
        ImageView videoImage = (ImageView) findViewById(R.id.videoImage);
        String imageUrl = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
        Picasso.with(VideoInfoActivity.this).load(imageUrl).into(videoImage);
        // With an appliance the clip id is part of the request path
        String path;
        if (ApplianceManager.getInstance().isApplianceEnabled()) {
            path = "info/" + clip.getId();
        } else {
            path = "info";
        }

        // The clip id is sent in the request parameters in both cases, and is also in the path
        // when an appliance is enabled.
        ClipRequests.requestClip(path, ClipRequests.clipParams(this.clip.getId()),  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                // An empty body counts as a failure: the message is shown in place of the detail
                // layout.
                if (body == null) {
                    failedText.setVisibility(View.VISIBLE);
                    detailedLayout.setVisibility(View.GONE);
                } else {
                    String info = new String(body);
                    DebugLog.logWarningTag(logTag, "clip meta fetched:" + info);
                    Serializer serializer = new Persister();
                    try {
                        // Simple XML maps the text onto ClipRsp; a null result or a response
                        // without a clip takes the same failure path as an empty body.
                        ClipRsp clipRsp = serializer.read(ClipRsp.class, info);
                        if (clipRsp != null) {
                            if(clipRsp.getClip()==null){
                                failedText.setVisibility(View.VISIBLE);   
                                detailedLayout.setVisibility(View.GONE);
                            }else {
                                List<ClipInfo> lst = clipRsp.getClip().getClipInfos();
                                int index = 0;
                            for (ClipInfo clipInfo : lst) {
                                // Each ClipInfo gets a fresh row inflated without a parent, which
                                // is attached later by addView; rows appear in the same order as
                                // the list.
                                LinearLayout view = (LinearLayout) LayoutInflater.from(VideoInfoActivity.this).inflate(R.layout.info_text_item, null);
                                TextView titleText = (TextView) view.findViewById(R.id.title_info);
                                TextView valueText = (TextView) view.findViewById(R.id.title_value);
                                TextView moreText = (TextView) view.findViewById(R.id.moreText);
                                TextView lesstext = (TextView) view.findViewById(R.id.lessText);
                                lesstext.setText("less <<");
                                moreText.setText("more >>");
                                TextView titleFullText = (TextView) view.findViewById(R.id.titleFullInfo);
                                TextView valueFullText = (TextView) view.findViewById(R.id.titleFullvalue);

                                String key = "" + clipInfo.getTitle();

                                String value = "" + clipInfo.getValue();
                                titleText.setText(" " + key == null ? "" : key + ":");
                                valueText.setText(" " + value == null ? "" : value);
                                titleFullText.setText(" " + key == null ? "" : key + ":");
                                valueFullText.setText(" " + value == null ? "" : value);

                                // A description row takes the previous row's title and keeps it hidden
                                if ("description".equalsIgnoreCase(clipInfo.getId())) {
                                    // index points at the current row, so index - 1 is the row
                                    // before it; a description at index 0 has no earlier row and
                                    // uses its own title.
                                    titleText.setText(" " + lst.get(index > 0 ? index - 1 : index).getTitle() == null ? "" : lst.get(index > 0 ? index - 1 : index).getTitle() + " :");
                                    titleFullText.setText(" " + lst.get(index > 0 ? index - 1 : index).getTitle() == null ? "" : lst.get(index > 0 ? index - 1 : index).getTitle() + " :");
                                    titleText.setVisibility(View.INVISIBLE);
                                    titleFullText.setVisibility(View.INVISIBLE);
                                }
                                // Only the short text is cut. For example, a 200-character value
                                // shows its first 150 characters plus "..", while valueFullText
                                // still holds all 200.
                                if (value.length() > 150) {
                                    valueText.setText(value.substring(0, 150) + "..");
                                    
                                    moreText.setVisibility(View.VISIBLE);
                                    lesstext.setVisibility(View.VISIBLE);

                                    // Walks up two levels from the clicked text to the row and
                                    // within it hides limitedInfo and shows fullInfo.
                                    moreText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewParent p = v.getParent();
                                            if (p != null && p instanceof ViewGroup) {
                                                ViewParent pp = ((ViewGroup) p).getParent();
                                                if (pp != null && p instanceof LinearLayout) {
                                                    LinearLayout ll = (LinearLayout) pp;
                                                    if (ll != null) {
                                                        View limitedInfo = ll.findViewById(R.id.limitedInfo);
                                                        limitedInfo.setVisibility(View.GONE);
                                                        View fullInfo = ll.findViewById(R.id.fullInfo);
                                                        fullInfo.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                        }
                                    });
                                    // The reverse of the more link: limitedInfo is shown again and
                                    // fullInfo hidden in the same row.
                                    lesstext.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ViewParent p = v.getParent();
                                            if (p != null && p instanceof ViewGroup) {
                                                ViewParent pp = ((ViewGroup) p).getParent();
                                                if (pp != null && p instanceof LinearLayout) {
                                                    LinearLayout ll = (LinearLayout) pp;
                                                    if (ll != null) {
                                                        View limitedInfo = ll.findViewById(R.id.limitedInfo);
                                                        limitedInfo.setVisibility(View.VISIBLE);
                                                        View fullInfo = ll.findViewById(R.id.fullInfo);
                                                        fullInfo.setVisibility(View.GONE);
                                                    }
                                                }
                                            }

                                        }
                                    });
                                }
                                // index is advanced only after the row is added, which keeps it
                                // equal to the current position in lst for the description lookup.
                                textLayout.addView(view);
                                index++;
                            }
                        }} else {
                            failedText.setVisibility(View.VISIBLE);
                            detailedLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // The catch also covers errors raised while building rows; rows added
                        // before the error stay in textLayout, but the detail layout is hidden.
                        failedText.setVisibility(View.VISIBLE);
                        detailedLayout.setVisibility(View.GONE);
                        DebugLog.logWarningTagWithError(logTag, "", e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only logs the error and registers the handler; the detail and
                // failure views are left as they are.
                DebugLog.logWarningTagWithError(logTag, "", error);
                ObbenoUtils.registerHandler("VideoInfoActivity - failed to get meta", handler);
            }
        }
        );
    }
    /**
     * The title and the nav button do the same thing, so either of them leaves the info page for
     * the video screen.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                if (view.equals(navButton)) {
                    openVideoScreen();
                } else if (view.equals(titleText)) {
                    openVideoScreen();
                }
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the video screen and finishes this activity before the key event reaches the
        // base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                openVideoScreen();
                break;
            default:
                break;
        }
        // The key is still passed on, so whatever the base class does for the key runs after
        // openVideoScreen has run.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses the same extra keys that startIdleCountDown reads, and adds isFromVideoInfo set to
     * true; finish removes this screen from the back stack.
     */
    private void openVideoScreen() {
        Intent intent = new Intent(VideoInfoActivity.this, VideoNewActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("clip", clip);
        b.putSerializable("recommendations", recommendations);
        b.putBoolean("isEpisodic", episodic);
        b.putBoolean("isFromVideoInfo", true);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

}
