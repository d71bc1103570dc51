/*
 * A plain record with public, mutable fields and no logic; readers fill and read the fields
 * directly.
 */
package unnamed;

/**
 * A copy of one experiment's state, as ExperimentNotifier hands it to each Callback.
 */
public class ExperimentSnapshot {

    /**
     * Tells whether the experiment was deactivated, disabled or is running.
     */
    public enum ExperimentDataState {
        OptimizelyExperimentDataStateDeactivated,
        OptimizelyExperimentDataStateDisabled,
        OptimizelyExperimentDataStateRunning
    }

    public String experimentId;
    public String description;
    public String variationId;
    public String variationDescription;
    public String conditions;
    public boolean active;
    public boolean visited;
    public boolean runningAndViewed;
    public boolean passesTargeting;
    public boolean locked;
    public int visitedCount;
    public ExperimentDataState dataState;
}
