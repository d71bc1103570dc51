package unnamed;

/**
 * A place in the scope tree: it gives the factory of its components, and each move gives the node
 * reached.
 */
interface Node2 {

    ComponentFactory getComponentFactory();

    Node2 forward(int scopeNode);

    Node2 backward(int levels);

    Node2 upward(int levels);

    Node2 downward(int scopeNode);
}
