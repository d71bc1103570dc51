/*
 * Sends message maps through a MessageSink and tells registered listeners about each one. send is
 * synchronized. While a pending list exists, messages are queued in it; otherwise each message is
 * stamped as coming from the device, reported to the listeners and forwarded to the sink.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketSender {
    private static String SERVER_URL = "https://www.optimizelysockets.com";
    private MessageSink connection;
    private List<Map<String,Object>> pendingMessages;
    private boolean ready;
    private List<Listener> listeners;

    public SocketSender(MessageSink connection) {
        this.connection = connection;
        this.listeners = new ArrayList<Listener>();
    }

    /**
     * The received flag picks onReceive or onSend for every listener.
     */
    private void notifyListeners(Object message, Class type, boolean received) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            if(received) {
                listener.onReceive(message, type);
            } else {
                listener.onSend(message, type);
            }
        }

    }

    public synchronized void send(Map<String,Object> message) throws IOException {
        if(this.pendingMessages != null) {
            this.pendingMessages.add(message);
        } else {
            // This writes into the caller's map, so the caller sees the added key. Listeners are
            // told before the sink sends, so they see the message even if the sink throws.
            message.put("_source", "device");
            this.notifyListeners(message, Map.class, false);
            this.connection.send(message);
        }

    }

    public boolean isReady() {
        return this.ready;
    }

    public interface Listener {
        void onSend(Object message, Class type);

        void onReceive(Object message, Class type);
    }
}
