/*
 * Creates layouts and binds a set of scopes.
 */
package unnamed;

import java.util.Set;

interface LayoutFactory {
    Layout createLayout();

    void bindItems(Set<ScopeSet.Scope> scopes);

}
