package unnamed;

/**
 * A set of scopes, as bound by a layout factory and updated by the edge list updaters.
 */
class ScopeSet {

    static class Scope {
    }
}
