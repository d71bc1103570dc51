/*
 * Receives numeric ad status codes, each with an optional string payload.
 */
package unnamed;

public interface AdStatusListener {
    public void onAdStatus(int status, String data);
}
