// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. A snapshot of one node's place in the tree, taken when asked.
package pl.polidea.treeview;

public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    /** 0 for a top-level node, 1 for its children and so on. */
    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    /** True when the node has children and they are shown. */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo{" + id + ", level " + level + (withChildren ? (expanded ? ", expanded" : ", collapsed") : "") + "}";
    }
}
