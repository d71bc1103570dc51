/*
 * A single-method callback taking an int status code and a message.
 */
package unnamed;

public interface ActionListener {
    void onAction(int statusCode, String message);
}
