// Stand-in for Urban Airship: the landing-page web view; loads the URL or rich-push message it is given.
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class UAWebView extends WebView {

    public UAWebView(Context context) {
        super(context);
    }

    public UAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a rich-push message: its body is the page at its body URL. */
    public void loadRichPushMessage(RichPushMessage message) {
        loadUrl(message.getMessageBodyUrl());
    }
}
