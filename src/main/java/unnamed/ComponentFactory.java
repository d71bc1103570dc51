/*
 * Supplies the scope builder and layout factory a node uses.
 */
package unnamed;

/**
 * 获取不同的组件工厂
 */
interface ComponentFactory {

    ScopeBuilder createScopeBuilder();

    LayoutFactory createLayoutFactory();

}
