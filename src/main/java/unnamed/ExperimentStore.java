package unnamed;

/**
 * The live variables of the running experiments, by key. No experiment sets one in this build, so
 * each key reads as the default its ConfigValue was made with.
 */
public class ExperimentStore {

    public ExperimentStore(Optimizely optimizely) {
    }

    public <T> ConfigValue<T> get(String key, T defaultValue) {
        return new ConfigValue<T>(key, defaultValue, defaultValue == null ? Object.class : defaultValue.getClass(), this);
    }

    public Object getValue(String key, Object defaultValue) {
        return defaultValue;
    }
}
