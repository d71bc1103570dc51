/*
 * Callback interface receiving an integer status with an accompanying string result.
 */
package unnamed;

public interface ResultListener {
    public void onResult(int status, String data);
}
