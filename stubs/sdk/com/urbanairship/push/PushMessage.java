// Stand-in for Urban Airship: a push's payload (alert text and the rich-push message it carries).
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_RICH_PUSH_ID = "com.urbanairship.push.RICH_PUSH_ID";
    public static final String EXTRA_RICH_PUSH_TITLE = "com.urbanairship.push.RICH_PUSH_TITLE";
    public static final String EXTRA_RICH_PUSH_URL = "com.urbanairship.push.RICH_PUSH_URL";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle == null ? new Bundle() : pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public String getRichPushMessageId() {
        return pushBundle.getString(EXTRA_RICH_PUSH_ID);
    }

    Bundle getPushBundle() {
        return pushBundle;
    }

    @Override
    public String toString() {
        return "PushMessage" + pushBundle;
    }
}
