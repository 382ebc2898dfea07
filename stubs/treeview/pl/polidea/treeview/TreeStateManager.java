// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. Holds the tree of node ids and which nodes are shown; observers
// hear of every change.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {

    /** Adds child as the last child of parent (null: a top-level node). An id already in the tree is left where it is. */
    void addChild(T parent, T child);

    /** The parent's id, or null for a top-level node. */
    T getParent(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /** The node's index among its siblings at each level, from the top level down to the node. */
    Integer[] getHierarchyDescription(T id);

    /** Shows the node's direct children. */
    void expandDirectChildren(T id);

    /** Hides all the node's descendants. */
    void collapseChildren(T id);

    /** The shown nodes in display order: each node followed by its shown descendants. */
    List<T> getVisibleList();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
