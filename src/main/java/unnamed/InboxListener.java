package unnamed;

/**
 * Told when a message is added to or removed from the inbox.
 */
public interface InboxListener {
    void onMessageAdded(DataHolder message);

    void onMessageRemoved(DataHolder message);
}
