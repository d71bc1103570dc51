// Stand-in for Urban Airship: the rich-push inbox, a store of the messages that pushes (or tests) add.
package com.urbanairship.richpush;

import java.util.HashMap;
import java.util.Map;

public class RichPushInbox {
    private final Map<String, RichPushMessage> messages = new HashMap<String, RichPushMessage>();

    public synchronized RichPushMessage getMessage(String messageId) {
        return messages.get(messageId);
    }

    /** Adds the message, replacing one with the same id. */
    public synchronized void addMessage(RichPushMessage message) {
        messages.put(message.getMessageId(), message);
    }
}
