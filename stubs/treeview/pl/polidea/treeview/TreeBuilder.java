// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. Fills a TreeStateManager node by node.
package pl.polidea.treeview;

public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    private T lastAdded;
    private int lastLevel = -1;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds a node after the last one added through this method: level 0 is a top-level node, one
     * level deeper than the last node makes a child of it, the same or a shallower level a child of
     * the last node's ancestor one level up.
     */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > lastLevel + 1) {
            throw new IllegalArgumentException("Node " + id + " at level " + level
                    + " cannot follow a node at level " + lastLevel);
        }
        T parent = lastAdded;
        for (int l = lastLevel; l >= level; l--) {
            parent = manager.getParent(parent);
        }
        manager.addChild(parent, id);
        lastAdded = id;
        lastLevel = level;
    }

    /** Adds child as the last child of parent (null: a top-level node). */
    public synchronized void addRelation(T parent, T child) {
        manager.addChild(parent, child);
    }
}
