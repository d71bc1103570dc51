/*
 * Returns a new DefaultLayout per call and ignores any scopes given to bindItems.
 */
package unnamed;

import java.util.Set;

class DefaultLayoutFactory implements LayoutFactory {

    @Override
    public Layout createLayout() {
        return new DefaultLayout();
    }

    @Override
    public void bindItems(Set<ScopeSet.Scope> scopes) {

    }
}
