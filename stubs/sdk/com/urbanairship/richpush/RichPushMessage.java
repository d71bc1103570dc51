// Stand-in for Urban Airship: one rich-push inbox message (id, title, body URL) with its read state.
package com.urbanairship.richpush;

public class RichPushMessage {
    private final String messageId;
    private final String title;
    private final String messageBodyUrl;
    private volatile boolean read;

    public RichPushMessage(String messageId, String title, String messageBodyUrl) {
        this.messageId = messageId;
        this.title = title;
        this.messageBodyUrl = messageBodyUrl;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageBodyUrl() {
        return messageBodyUrl;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        read = true;
    }
}
