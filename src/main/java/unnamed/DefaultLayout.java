/*
 * A Layout that does nothing: each factory method returns a new default builder or updater, attach
 * does nothing, and the nested updater ignores every update.
 */
package unnamed;

import java.util.List;

class DefaultLayout implements Layout {

    @Override
    public ScopeBuilder createScopeBuilder() {
        return new DefaultScopeBuilder();
    }

    @Override
    public void attach(ScopeTree.Root root) {

    }

    @Override
    public ScopeBuilder createFallbackScopeBuilder() {
        // The fallback builder is the same kind as the primary one, so falling back behaves
        // identically.
        return new DefaultScopeBuilder();
    }

    @Override
    public ListUpdater createTopUpdater() {
        return new DefaultListUpdater();
    }

    @Override
    public ListUpdater createBottomUpdater() {
        return new DefaultListUpdater();
    }

    @Override
    public ListUpdater createLeftUpdater() {
        return new DefaultListUpdater();
    }

    @Override
    public ListUpdater createRightUpdater() {
        return new DefaultListUpdater();
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing DefaultLayout;
     * both list arguments are ignored.
     */
    public class DefaultListUpdater implements ListUpdater {

        @Override
        public void update(List<ScopeSet.Scope> toScopes, List<String> toKeys) {

        }
    }
}
