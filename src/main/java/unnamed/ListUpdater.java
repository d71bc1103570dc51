/*
 * Receives a list of target scopes and a list of target keys.
 */
package unnamed;

import java.util.List;

interface ListUpdater {
    void update(List<ScopeSet.Scope> toScopes, List<String> toKeys);
}
