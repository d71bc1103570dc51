/*
 * Builds primary and fallback scope builders, attaches to a scope tree root, and supplies updaters
 * for four edges.
 */
package unnamed;

interface Layout {

    ScopeBuilder createScopeBuilder();

    void attach(ScopeTree.Root root);

    ScopeBuilder createFallbackScopeBuilder();

    ListUpdater createTopUpdater();

    ListUpdater createBottomUpdater();

    ListUpdater createLeftUpdater();

    ListUpdater createRightUpdater();
}
