/*
 * Callback contract with one no-argument method, onLoadFinished, for implementers to provide.
 */
package unnamed;

public interface ContainerCallback {
	public void onLoadFinished();

}
