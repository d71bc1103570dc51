/*
 * A typed handle to one keyed setting; each getValue call reads the experiment store again and
 * falls back to the default when the store throws ClassCastException.
 */
package unnamed;

public class ConfigValue<T> {
    private T defaultValue;
    private final String key;
    private ExperimentStore store;
    private final Class type;

    protected ConfigValue(String key, T defaultValue, Class type, ExperimentStore store) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        this.store = store;
    }

    public T getValue() {
        Object value;

        try {
            value = this.store.getValue(this.key, this.defaultValue);
        } catch (ClassCastException e) {
            value = this.defaultValue;
        }

        // The cast to T is unchecked because of erasure, so a wrong-typed stored value passes here
        // and fails later where the caller uses it.
        return (T) value;
    }
}
