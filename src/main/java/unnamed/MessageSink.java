/*
 * An outgoing channel that takes one message map at a time; SocketSender forwards its messages to
 * it.
 */
package unnamed;

import java.util.Map;

public interface MessageSink {
    void send(Map<String,Object> message);
}
