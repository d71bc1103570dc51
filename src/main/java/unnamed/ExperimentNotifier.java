package unnamed;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class keeps a list of callback listeners and notifies them when a {@link OptimizelyExperiment}
 * is changed and or everything has finished.
 */
public class ExperimentNotifier {

    /**
     * The list of registered {@link Callback callback}s
     */
    private final List<WeakReference<Callback>> listeners;

    /**
     * The SDK core instance
     */
    private Optimizely optimizely;

    /**
     * Creates a new instance of {@code ExperimentNotifier}
     * @param optimizely the SDK core instance
     */
    public ExperimentNotifier(Optimizely optimizely){
        this.listeners =  new ArrayList<>();
        this.optimizely = optimizely;
    }


    /**
     * Registers a listener, held weakly
     * @param listener the callback to notify
     */
    public void addListener(Callback listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<Callback>(listener));
        }
    }

    /**
     * Notifies all of the listeners with the given {@link OptimizelyExperiment experiment}
     * @param experiment the changed experiment
     */
    public void notifyExperimentChanged(OptimizelyExperiment experiment) {
        // Build one snapshot and hand the same instance to every listener, so all callbacks see
        // identical values.
        ExperimentSnapshot snapshot = toSnapshot(experiment);
        for (Callback listener : getLiveListeners())
            listener.onResult(snapshot);
    }

    /**
     * Calls {@link Callback#onFinished()} on all of the live listeners.
     */
    public void notifyListeners() {
        for (Callback listener : getLiveListeners())
            listener.onFinished();
    }

    /**
     * Gets a list of all of the live listeners (not those whose references were garbage collected).
     * @return a list of all of the live listeners
     */
    private List<Callback> getLiveListeners(){
        // Listeners are copied while holding the lock and called after it is released, so a
        // callback never runs while the list is locked. Entries whose referents have been
        // collected are removed as a side effect.
        List<Callback> liveListers = new ArrayList<>();
        synchronized (listeners) {
            Iterator<WeakReference<Callback>> iter = listeners.iterator();
            while (iter.hasNext()) {
                Callback listener = iter.next().get();
                if (listener == null)
                    iter.remove();
                else
                    liveListers.add(listener);
            }
        }
        return liveListers;
    }

    /**
     * Copies the state of an experiment into an {@link ExperimentSnapshot}.
     * @param experiment the {@link OptimizelyExperiment experiment} to turn into a snapshot
     * @return the snapshot of the experiment
     */
    public static ExperimentSnapshot toSnapshot(OptimizelyExperiment experiment) {
        // True only in the RUNNING_AND_VIEWED state. This is separate from getActive(), which is
        // copied into active below.
        final boolean isActive = (experiment.getState() == OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING_AND_VIEWED);
        ExperimentSnapshot snapshot = new ExperimentSnapshot();
        snapshot.experimentId = experiment.getExperimentId();
        snapshot.description = experiment.getDescription();
        snapshot.active = experiment.getActive();

        OptimizelyVariation activeVariation = experiment.getActiveVariation();
        if (activeVariation != null) {
            snapshot.variationId = activeVariation.getVariationId();
            snapshot.variationDescription = activeVariation.getDescription();
        }

        snapshot.visitedCount = (experiment.getVisitedCount());
        // Derived from the count: 0 gives false, and 3 gives true.
        snapshot.visited = experiment.getVisitedCount() > 0;
        snapshot.runningAndViewed = isActive;
        snapshot.passesTargeting = experiment.passesTargeting;
        snapshot.locked = experiment.locked;
        snapshot.conditions = conditionsToString(experiment.getConditions());

        // States not listed here leave dataState as the snapshot's initial value. Pending and
        // running states also force passesTargeting to true, overriding the value copied above.
        switch (experiment.getState()) {
            case EXPERIMENT_STATE_DEACTIVATED:
                // A deactivated experiment is reported as Deactivated when getActive() is true and
                // as Disabled otherwise.
                if (experiment.getActive()) {
                    snapshot.dataState = ExperimentSnapshot.ExperimentDataState.OptimizelyExperimentDataStateDeactivated;
                } else {
                    snapshot.dataState = ExperimentSnapshot.ExperimentDataState.OptimizelyExperimentDataStateDisabled;
                }
                break;
            case EXPERIMENT_STATE_PENDING:
            case EXPERIMENT_STATE_RUNNING:
            case EXPERIMENT_STATE_RUNNING_AND_VIEWED:
                snapshot.dataState = ExperimentSnapshot.ExperimentDataState.OptimizelyExperimentDataStateRunning;
                snapshot.passesTargeting = true;
        }

        return snapshot;
    }

    /**
     * A null list or one with fewer than two elements yields "". Strings become "x: " prefixes,
     * nested lists are rendered recursively inside brackets, maps become "key match value,\n", and
     * any other element type is skipped. For example, ["and", {key=a, match=exact, value=1}] gives
     * "and: a exact 1,\n".
     */
    private static String conditionsToString(List<Object> conditions) {
        StringBuilder sb = new StringBuilder();
        if (conditions != null && conditions.size() > 1){
            for (Object condition : conditions) {
                if (condition instanceof String)
                    sb.append((String)condition).append(": ");
                else if (condition instanceof List) {
                    sb.append("[");
                    // A nested list with only one element renders as "[]".
                    sb.append(conditionsToString((List)condition));
                    sb.append("]");
                } else if (condition instanceof Map) {
                    Map<String, String> cMap = (Map<String, String>) condition;
                    sb.append(cMap.get("key"));
                    sb.append(" ").append(cMap.get("match")).append(" ");
                    sb.append(cMap.get("value"));
                    sb.append(",\n");
                }
            }
        }

        return sb.toString();
    }
}
