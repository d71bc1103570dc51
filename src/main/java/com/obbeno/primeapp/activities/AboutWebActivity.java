/*
 * Shows a web page inside the app. It reads the "URL" string extra and the "TITLE" extra that
 * AboutActivity.openWebPage sets. The action bar shows the title, and tapping its nav button or
 * title closes the page.
 */
package com.obbeno.primeapp.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbeno.primeapp.R;

import unnamed.DebugLog;

public class AboutWebActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_web);
        // Both extras must be present; a missing one throws before the page loads.
        String url = getIntent().getStringExtra("URL").toString();
        String title = getIntent().getCharSequenceExtra("TITLE").toString();
        DebugLog.logWarningTag("About#", "url: "+url+" title: "+title);
        setupCustomActionBar(title, true);
        navButton.setOnClickListener(closeClickListener);
        titleText.setOnClickListener(closeClickListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WebView wv = (WebView) findViewById(R.id.webView1);
        wv.setWebViewClient(new AboutWebViewClient());
        // JavaScript is enabled for the loaded page.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
    }

    class AboutWebViewClient extends WebViewClient {
        private AboutWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows loads in this same WebView. Returning true means the
            // WebView does not handle the load itself.
            view.loadUrl(url);
            return true; 
        }
    }
    
    View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				// Only the nav button and the title text close the page; other views passed in are
				// ignored.
				if (v.equals(navButton))
					finish();
				else if(v.equals(titleText))
					finish();
			}
		}
	};

}
