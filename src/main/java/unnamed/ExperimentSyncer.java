package unnamed;

/**
 * Brings the experiment data up to date on each periodic run of Optimizely.
 */
public class ExperimentSyncer {

    public void sync() {
    }
}
