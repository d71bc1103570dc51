/*
 * Shows a billing error page in a WebView, loading the URL passed in the "URL" extra under the
 * "TITLE" extra as the action bar title. Leaving through the nav button, the title or the back key
 * resets BillingManager first, and the nested client shows the progress bar while each page loads.
 */
package com.obbeno.primeapp.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbeno.primeapp.R;

import unnamed.BillingManager;

public class BillingPackageErrorActivity extends BaseActivity
{
	View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			if (v != null)
			{
				// Clicks on either the back icon or the title cancel the billing request and close
				// the screen.
				if(v.equals(navButton) || v.equals(titleText))
				{
					cancelBillingRequest();
					finish();
		}
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing_error);
		// Both extras are required: a missing one gives null, and the toString call then throws.
		String url = getIntent().getStringExtra("URL").toString();
		setupCustomActionBar(getIntent().getStringExtra("TITLE").toString(), true);
		// These fields exist only after setupCustomActionBar on the line above, so the listeners
		// must be attached after it.
		navButton.setOnClickListener(backClickListener);
		titleText.setOnClickListener(backClickListener);
		WebView webView = (WebView) findViewById(R.id.bErrorWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ErrorPageClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.loadUrl(url);
		if (getResources().getBoolean(R.bool.lock_portrait)) {
			// Lock the orientation to potrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key resets billing but still reaches super, which carries out the normal back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			cancelBillingRequest();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void cancelBillingRequest()
	{
		BillingManager.getInstance().reset();
	}
	
	class ErrorPageClient extends WebViewClient
	{
		private ErrorPageClient()
		{
		}

		/**
		 * Every link is loaded in this same WebView instead of leaving the app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hidden when a page finishes and shown again in onPageStarted for each new
			// navigation.
			findViewById(R.id.bErrorProgressBar).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			findViewById(R.id.bErrorProgressBar).setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
	}
}
