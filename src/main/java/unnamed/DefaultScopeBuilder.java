/*
 * Returns a new DefaultBinder for any key and does nothing on attach.
 */
package unnamed;

class DefaultScopeBuilder implements ScopeBuilder {

    @Override
    public Binder createBinder(final String key) {
        return new DefaultBinder();
    }

    @Override
    public void attach(ScopeTree.Root root) {
    }
}
