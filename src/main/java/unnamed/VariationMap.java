/*
 * A lookup from experiment id to chosen variation; getVariation returns null for an unknown id,
 * and containsExperiment checks by the experiment's id.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.optimizely.JSON.OptimizelyExperiment;

import java.util.Map;

public class VariationMap {
    private Map<String, String> variations;

    public String getVariation(@NonNull String experimentId) {
        return (String)this.variations.get(experimentId);
    }

    public boolean containsExperiment(OptimizelyExperiment experiment) {
        return this.variations.containsKey(experiment.getExperimentId());
    }
}
