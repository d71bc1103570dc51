/*
 * Shows one billing package taken from BillingManager by the "INDEX" intent extra, styled from
 * that package's texts, logo URL and hex colours. onCreate builds the action bar first, because
 * setupActionBar assigns navButton and titleText, which the listener wiring and the click checks
 * rely on. setupContent then fills the views and starts an asynchronous thumbnail load for the
 * clip passed in the intent. Every failure to get that clip or its thumbnail swaps in the default
 * logo view.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipLoadResponse;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import unnamed.ClipRequests;
import unnamed.BillingManager;
import unnamed.ObbenoUtils;
import com.squareup.picasso.Picasso;

/**
 * Confirmation page for the chosen billing package. Subscribing buys it. Back, the nav button or
 * the title resets billing and closes.
 */
public class InternalCGPageActivity extends SherlockFragmentActivity {

    private ImageButton navButton;
    private TextView titleText;
    private BillingPackage billingPackage;
    /**
     * Created along with the activity and only used when the clip request fails, where it is
     * passed to ObbenoUtils.registerHandler.
     */
    private Handler handler = new Handler();
    /**
     * Clip from the "clip" extra; its getId, getTver, getType and getTcid values build the
     * thumbnail URL.
     */
    private Clip clip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_cg_page);
        setupActionBar("Confirmation Page", true);
        // Needs setupActionBar to have run first, otherwise navButton and titleText are null here.
        navButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        setupContent();

        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * As a field initializer it is already set when onCreate registers it. The subscribe button is
     * matched by id, the nav button and title by identity, and any other view does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view != null) {
                if (view.getId() == R.id.inCgSubscribeNow) {
                    subscribe();
                } else if (view.equals(navButton)) {
                    cancelBilling();
                    finish();
                } else if (view.equals(titleText)) {
                    cancelBilling();
                    finish();
                }
            }
        }
    };

    private void setupContent() {

        // The package chosen on the subscribe page. An empty list throws here, before any view is filled.
        billingPackage = BillingManager.getInstance().getBillingPackages()
                .getBillingPackage().get(getIntent().getIntExtra("INDEX", 0));
        String cgInDescription1 = billingPackage.getCgInDescription1();
        String cgInDescription2 = billingPackage.getCgInDescription2();
        String cgInBtnText = billingPackage.getCgInBtnText();
        String cgInBackground = billingPackage.getInCgBackground();
        String lookTheme = billingPackage.getCgInTheme();
        String cgInLogo = billingPackage.getCgInLogo();
        // The theme gets "#" prefixed, so "1A73E8" becomes #1A73E8. Unlike the background it is
        // not checked first, so a null or non-hex value makes Color.parseColor throw and
        // setupContent stops here.
        int lookThemeColor = Color.parseColor("#" + lookTheme);

        // An absent or empty background value leaves the layout's own background in place.
        if (cgInBackground != null && !cgInBackground.isEmpty()) {
            int cGBackgroundColor = Color.parseColor("#" + cgInBackground);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.inCgBackground);
            layout.setBackgroundColor(cGBackgroundColor);
        }

        ImageView operatorThemeLogo = (ImageView) findViewById(R.id.inCgLogo);
        Picasso.with(this).load(cgInLogo).into(operatorThemeLogo);

        ImageView contentLogo = (ImageView) findViewById(R.id.inCgContentLogo);
        // The app logo stays in view until a thumbnail loads or showDefaultLogo swaps it out.
        contentLogo.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_applogo));

        Button subscribeNowBtn = (Button) findViewById(R.id.inCgSubscribeNow);
        subscribeNowBtn.setText(cgInBtnText);
        subscribeNowBtn.setBackgroundColor(lookThemeColor);
        findViewById(R.id.inCgSubscribeNow).setOnClickListener(clickListener);

        TextView tv = (TextView) findViewById(R.id.inCgDescription1);
        tv.setText(cgInDescription1);
        TextView tv2 = (TextView) findViewById(R.id.inCgDescription2);
        tv2.setText(cgInDescription2);

        //get the clip
        try {
            // Missing extras or a non-Clip value throws and shows the default logo. An absent
            // "clip" key gives null, which loadClipLogo also turns into the default logo.
            clip = (Clip) getIntent().getExtras().getSerializable("clip");
            loadClipLogo();
        } catch (Exception e) {
            showDefaultLogo();
        }

        View v1 = findViewById(R.id.inCgLine1);
        View v2 = findViewById(R.id.inCgLine2);
        View v3 = findViewById(R.id.inCgLine3);
        // One try covers all five calls, so a failure on any one skips the colour calls after it.
        try {
            v1.setBackgroundColor(lookThemeColor);
            v2.setBackgroundColor(lookThemeColor);
            v3.setBackgroundColor(lookThemeColor);
            tv.setTextColor(lookThemeColor);
            tv2.setTextColor(lookThemeColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadClipLogo() {
        if (clip != null) {
            // The callbacks run after setupContent has returned and update the views then.
            ClipRequests.requestAsync("load", ClipRequests.clipParams(clip.getId()), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String response = new String(bytes);
                    Serializer serializer = new Persister();
                    ClipLoadResponse clipLoadResponse = null;
                    try {
                        // A parse error, or a response with no clip, lands in the outer catch and
                        // shows the default logo.
                        clipLoadResponse = serializer.read(ClipLoadResponse.class, response);
                        clipLoadResponse.getClip();
                        ImageView contentLogo = (ImageView) findViewById(R.id.inCgContentLogo);
                        // Without an AVP map nothing changes and the app logo stays. The URL is
                        // built from the clip in the intent, not from the parsed response.
                        if (clipLoadResponse.getClip().getAvpMap() != null) {
                            try {
                                String url = ObbenoPrime.getInstance()
                                        .buildThumbnailUrl(InternalCGPageActivity.this.clip.getId(),
                                                InternalCGPageActivity.this.clip.getTver(),
                                                4,
                                                InternalCGPageActivity.this.clip.getType(), InternalCGPageActivity.this.clip.getTcid());
                                Picasso.with(InternalCGPageActivity.this.getBaseContext()).load(url).into(contentLogo);
                            } catch (Exception e) {
                                showDefaultLogo();
                            }
                        }
                    } catch (Exception e) {
                        showDefaultLogo();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showDefaultLogo();
                    ObbenoUtils.registerHandler("failed to get meta", handler);
                }
            });
        } else {
            showDefaultLogo();
        }
    }

    /**
     * Hides the content logo and shows the separate default image in its place.
     */
    private void showDefaultLogo() {
        ImageView contentLogo = (ImageView) findViewById(R.id.inCgContentLogo);
        contentLogo.setVisibility(View.GONE);
        ImageView contentLogoDefault = (ImageView) findViewById(R.id.inCgContentLogoDefault);
        contentLogoDefault.setVisibility(View.VISIBLE);
    }

    private void cancelBilling() {
        BillingManager.getInstance().reset();
    }

    private void subscribe() {
        // Nothing here waits for the purchase outcome; the page closes right after handing the
        // package over.
        BillingManager.getInstance().purchasePackage(billingPackage);
        finish();
    }

    /**
     * Billing is reset before super handles the key, so Back both cancels and closes. Other keys
     * pass straight through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelBilling();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a white custom action bar view and stores its nav button and title in fields. With
     * isData true the nav button gets the back icon, the app logo hides and a non-null title is
     * shown; otherwise only the logo is made visible.
     */
    protected void setupActionBar(String sTitle, boolean isData) {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        String backgroundColor = "#ffffff";

        actionBar.setBackgroundDrawable(new ColorDrawable(Color
                .parseColor(backgroundColor)));
        View actionBarButtons = LayoutInflater.from(this).inflate(
                R.layout.custom_actionbar, null);
        RelativeLayout layout = (RelativeLayout) actionBarButtons
                .findViewById(R.id.customActionBar);
        layout.setBackgroundColor(getResources().getColor(R.color.white));

        ImageView appLogo = (ImageView) actionBarButtons
                .findViewById(R.id.app_logo);
        navButton = (ImageButton) actionBarButtons.findViewById(R.id.navButton);
        titleText = (TextView) actionBarButtons.findViewById(R.id.title_text);
        titleText.setTextColor(getResources().getColor(
                R.color.side_menu_text_color));
        if (isData) {
            navButton.setImageResource(R.drawable.back_nav_icon);
            appLogo.setVisibility(View.GONE);
            if (sTitle != null)
                titleText.setText(sTitle);

        } else {
            appLogo.setVisibility(View.VISIBLE);
        }
        actionBar.setCustomView(actionBarButtons);
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
