/*
 * Receives experiment snapshots through onResult and an end signal through onFinished.
 */
package unnamed;

public abstract interface Callback
{
    public abstract void onResult(ExperimentSnapshot snapshot);

    public abstract void onFinished();
}
