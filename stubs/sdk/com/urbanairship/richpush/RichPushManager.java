// Stand-in for Urban Airship: owner of the app's rich-push inbox.
package com.urbanairship.richpush;

public class RichPushManager {
    private final RichPushInbox inbox = new RichPushInbox();

    public RichPushInbox getRichPushInbox() {
        return inbox;
    }
}
