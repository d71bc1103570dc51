/*
 * Creates a new default scope builder or layout factory on each call and keeps no state.
 */
package unnamed;

class DefaultComponentFactory implements ComponentFactory {

    @Override
    public ScopeBuilder createScopeBuilder() {
        return new DefaultScopeBuilder();
    }

    @Override
    public LayoutFactory createLayoutFactory() {
        return new DefaultLayoutFactory();
    }
}
