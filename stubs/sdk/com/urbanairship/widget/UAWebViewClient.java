// Stand-in for Urban Airship: the landing-page web client; a page's close link closes the page's screen.
package com.urbanairship.widget;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UAWebViewClient extends WebViewClient {
    public static final String CLOSE_URL = "uairship://close";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (CLOSE_URL.equals(url)) {
            onClose(view);
            return true;
        }
        return false;
    }

    public void onClose(WebView view) {
        if (view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).finish();
        }
    }
}
