/*
 * Turns a scope tree root into a Node2 navigation node.
 */
package unnamed;

interface Binder {

    Node2 createNode(ScopeTree.Root scopeRoot);
}
