// Stand-in for Urban Airship: the rich-push inbox, a store of the messages that pushes (or tests) add.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RichPushInbox {
    private final Map<String, RichPushMessage> messages = new LinkedHashMap<String, RichPushMessage>();

    public synchronized RichPushMessage getMessage(String messageId) {
        return messages.get(messageId);
    }

    /** Adds the message, replacing one with the same id. */
    public synchronized void addMessage(RichPushMessage message) {
        message.inbox = this;
        messages.put(message.getMessageId(), message);
    }

    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(messages.values());
    }

    synchronized void remove(RichPushMessage message) {
        messages.remove(message.getMessageId());
    }
}
