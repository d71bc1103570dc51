/*
 * Opens one playlist clip passed through the intent and shows its contents in a fragment. onCreate
 * reads the "clip", "pageid" and "isEpisodic" extras, inflates the layout, sets the title,
 * prepares a loading dialog and starts loading the playlist through ContainerApi. The callback
 * dismisses the dialog and either places an EpisodicTabFragment2 built from the returned container
 * into fragment_container or shows a notice text. Choosing to go offline in the internet-off
 * dialog finishes with offlineResultCode as the result. onResume reports a page view with the page
 * id and stored screen size.
 */
package com.obbeno.primeapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;

import java.net.URLDecoder;

import unnamed.AnalyticsTracker;
import unnamed.ContainerApi;
import unnamed.ContainerListener;
import unnamed.DownloadManager;
import unnamed.EpisodicTabFragment2;
import unnamed.InternetBackDialog;
import unnamed.LoadingDialog;
import unnamed.TrackingConstants;
import unnamed.ObbenoUtils;

public class PlaylistActivity extends BaseActivity {
    /**
     * Result code set when the user chooses to go offline from the internet-off dialog.
     */
    public static int offlineResultCode = 2;
    /**
     * Taken from the intent; setupTitle and loadPlaylist dereference it, so the "clip" extra must
     * be present.
     */
    Clip clip;
    boolean isEpisodic = false;
    /**
     * Used only for the page-view report; it is null if the launcher sent no "pageid".
     */
    private String pageId;
    /**
     * Shown when loading fails or returns no container, and hidden once a fragment is shown.
     */
    TextView notifyText;
    public ProgressDialog progressDialog;
    /**
     * Handed to ObbenoUtils.registerHandler when loading fails.
     */
    private Handler handler = new Handler();
    private DownloadManager downloadManager = DownloadManager.getInstance();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before any view work because the title and the load below both need the
        // clip.
        clip = (Clip) getIntent().getSerializableExtra("clip");
        pageId = getIntent().getStringExtra("pageid");
        isEpisodic = getIntent().getBooleanExtra("isEpisodic", false);
        setContentView(R.layout.collections_layout);
        // The cast requires fragment_container's layout params to support margins; they are all
        // set to zero.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.fragment_container)
                .getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        setupTitle();
        initProgressDialog();
        loadPlaylist(clip);
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    private void showPlaylistFragment(Container container) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Gets the container through its constructor and this activity's extras as arguments, so
        // it also sees clip, pageid and isEpisodic.
        EpisodicTabFragment2 fragment = new EpisodicTabFragment2(container);
        fragment.setArguments(getIntent().getExtras());
        // Replace swaps out any fragment already in the container under the collections tag.
        transaction.replace(R.id.fragment_container, fragment,
                getResources().getString(R.string.collections_tag));
        transaction.commit();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view != null) {
                if (view.equals(navButton)) {
                    finish();
                } else if (view.equals(titleText)) {
                    finish();
                }
            }
        }
    };

    /**
     * Also looks up notifyText for the load callbacks; touches outside do not cancel the dialog,
     * and its cancel listener does nothing.
     */
    public void initProgressDialog() {
        notifyText = (TextView) findViewById(R.id.notify_tv);
        progressDialog = LoadingDialog.create(PlaylistActivity.this);
        progressDialog.setOnCancelListener(null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

    }

    /**
     * A title that fails URL decoding is shown raw; a null title gives an empty bar.
     */
    private void setupTitle() {
        if (clip.getTitle() != null) {
            try {
                setupCustomActionBar(URLDecoder.decode(clip.getTitle(), "UTF-8"), true);
            } catch (Exception e) {
                setupCustomActionBar(clip.getTitle(), true);
            }
        } else {
            setupCustomActionBar("", true);
        }
        navButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        // Analytics errors are swallowed so they cannot stop the resume; the screen size is what
        // the launching screen stored, such as the favorites grid.
        try {
            AnalyticsTracker.getInstance().reportPageView(
                    TrackingConstants.LIST_PAGE, pageId,
                    TrackingConstants.DEFAULT_ALT, ObbenoUtils.urlEncode(clip.getId()),
                    null, -1, ObbenoPrime.getInstance().getScreenSize()[0],
                    ObbenoPrime.getInstance().getScreenSize()[1]);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {

            // The home item closes this screen; any other item goes to the base class.
            case android.R.id.home:
                PlaylistActivity.this.finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    public void showSubscriptionExpiredDialog() {

        // Not cancelable, so only the Ok button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistActivity.this);
        builder.setTitle("Subscription Expired!");
        builder.setMessage("Dear user, your subscription is expired. Please go online to renew subscription.");
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    public void showInternetOffDialog() {
        new InternetBackDialog.Builder(PlaylistActivity.this).setMessage(
                R.string.internet_off).setYesButton(R.string.internet_off_go_offline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                goOffline();
            }

            private void goOffline() {
                // Finishes with an empty result intent carrying only offlineResultCode.
                Intent result = new Intent();
                setResult(offlineResultCode, result);
                finish();
            }
        }).setLaterButton(R.string.internet_off_not_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Not now just closes the dialog and asks the download manager to update its
                // download state.
                dialog.cancel();
                downloadManager.updateDownloadState();
            }
        })
                .create().show();
    }

    private void loadPlaylist(Clip model) {
        // Loads the page list for the clip's id and variation with the fixed arguments "0" and
        // "20"; exceptions inside either callback are swallowed, leaving the screen as it was.
        new ContainerApi().loadPageList(model.getId(), model.getVariation(),
                "0", "20", new ContainerListener() {

                    @Override
                    public void onSuccess(final ContainerRsp containerResponse) {
                        try {
                            progressDialog.dismiss();
                            // A response without a container shows the notice and adds no
                            // fragment.
                            if (containerResponse.getContainer() != null) {
                                notifyText.setVisibility(View.GONE);
                                showPlaylistFragment(containerResponse
                                        .getContainer());
                            } else {
                                notifyText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(final ContainerRsp cr) {
                        try {
                            progressDialog.dismiss();
                            // Passes the failure message to ObbenoUtils.registerHandler along with
                            // this activity's handler.
                            ObbenoUtils.registerHandler(
                                    "failed to get Playlist", handler);
                            notifyText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
    }
}
