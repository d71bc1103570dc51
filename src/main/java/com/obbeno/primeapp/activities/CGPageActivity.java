/*
 * Hosts a web page from the "URL" extra and watches every resource it loads. When a resource URL
 * contains "cgredirect", it shows a reporting dialog, hands that URL to
 * BillingManager.confirmPayment with false and finishes. Leaving through the nav button, the title
 * or the back key instead calls confirmPayment with a fixed cancel string and true. The empty
 * onPageLoading hook is called once in onCreate and again at every page start.
 */
package com.obbeno.primeapp.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbeno.primeapp.R;

import unnamed.BillingManager;

public class CGPageActivity extends BaseActivity {

	private RedirectPageClient redirectClient;

	View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				if (v.equals(navButton)) {
					cancelRequest();
					finish();
				} else if (v.equals(titleText)) {
					cancelRequest();
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cg_webview);

		String content = getIntent().getStringExtra("URL").toString();

		setupCustomActionBar(getIntent().getStringExtra("TITLE").toString(), true);
		// Applied after setupCustomActionBar, which set the background to null, so the bar ends up
		// white.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

		titleText.setTextColor(getResources().getColor(R.color.side_menu_text_color));

		// Calls the hook, which has no effect unless a subclass overrides it.
		onPageLoading();
		
		navButton.setOnClickListener(closeClickListener);
		titleText.setOnClickListener(closeClickListener);
		
		// Makes the home area clickable while hiding the up indicator.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		redirectClient = new RedirectPageClient();
		// Stores the starting URL in the client; the WebView below loads the same URL.
		redirectClient.setRedirectUrl(content);
		WebView webView = (WebView) findViewById(R.id.cgWebView);
		webView.setWebViewClient(redirectClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.loadUrl(content);

		if (getResources().getBoolean(R.bool.lock_portrait)) {
			// Lock the orientation to potrait
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelRequest();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPageLoading() {
		// intentionally empty
	}

	private void cancelRequest() {
		// The cancel path passes a fixed request string with true, while the redirect path passes
		// the loaded URL with false.
		BillingManager.getInstance().confirmPayment("itsmyrequest?action=cancel", true);
	}

	class RedirectPageClient extends WebViewClient {
		private String redirectUrl = null;

		private RedirectPageClient() {
		}

		public void setRedirectUrl(String url) {
			this.redirectUrl = url;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every navigation inside this WebView.
			view.loadUrl(url);
			return true;

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The substring is checked anywhere in the URL, for every resource and not only the
			// main page. The activity finishes right after the first match.
			if (url.contains("cgredirect")) {
				BillingManager.getInstance().showDialog("Reporting",
						"Reporting to server..", null, null);
				BillingManager.getInstance().confirmPayment(url, false);
				finish();
			} else {
				super.onLoadResource(view, url);

			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the progress bar once loading ends; onPageStarted shows it again for the next
			// page.
			findViewById(R.id.cgProgressBar).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			findViewById(R.id.cgProgressBar).setVisibility(View.VISIBLE);
			onPageLoading();
			super.onPageStarted(view, url, favicon);
		}

	}

}
