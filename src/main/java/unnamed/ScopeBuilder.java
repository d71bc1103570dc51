/*
 * Creates a binder for a scope type and attaches to a scope tree root.
 */
package unnamed;

interface ScopeBuilder {

    Binder createBinder(String scopeType);

    void attach(ScopeTree.Root root);

}
