package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The live variables of the running experiments, by key. A key no experiment sets reads as the
 * default its ConfigValue was made with.
 */
public class ExperimentStore {
    private final Optimizely optimizely;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public ExperimentStore(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public <T> ConfigValue<T> get(String key, T defaultValue) {
        return new ConfigValue<T>(key, defaultValue, defaultValue == null ? Object.class : defaultValue.getClass(), this);
    }

    public synchronized Object getValue(String key, Object defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }
}
