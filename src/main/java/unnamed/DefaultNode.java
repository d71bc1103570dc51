/*
 * Each move ignores its argument and returns a new DefaultNode, so navigation never fails and
 * never reaches a different kind of node; the component factory is also new each call.
 */
package unnamed;

class DefaultNode implements Node2 {

    @Override
    public ComponentFactory getComponentFactory() {
        return new DefaultComponentFactory();
    }

    @Override
    public Node2 forward(int scopeNode) {
        return new DefaultNode();
    }

    @Override
    public Node2 backward(int levels) {
        return new DefaultNode();
    }

    @Override
    public Node2 upward(int levels) {
        return new DefaultNode();
    }

    @Override
    public Node2 downward(int scopeNode) {
        return new DefaultNode();
    }
}
