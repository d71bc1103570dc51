/*
 * Immutable pair of a value and a boolean flag, both fixed at construction; the value may be null.
 */
package unnamed;

class ValueFlag<T> {
    private final T value;
    private final boolean flag;

    ValueFlag(final T value, final boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public T getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }
}
