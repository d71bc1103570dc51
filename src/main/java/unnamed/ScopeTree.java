package unnamed;

/**
 * The tree of scopes that layouts and scope builders attach to, through its root.
 */
class ScopeTree {

    static class Root {
    }
}
