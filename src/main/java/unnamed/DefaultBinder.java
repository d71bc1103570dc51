/*
 * Ignores the scope root and always returns a fresh DefaultNode.
 */
package unnamed;

class DefaultBinder implements Binder {

    @Override
    public Node2 createNode(final ScopeTree.Root scopeRoot) {
        return new DefaultNode();
    }
}
