/*
 * Callback for an ad load's result: a ready media path, or an error text.
 */
package unnamed;

public interface AdCallback {
    void onAdReady(String vast);
    void onAdError(String error);
}
