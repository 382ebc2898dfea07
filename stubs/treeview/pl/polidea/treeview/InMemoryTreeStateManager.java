// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. Keeps the tree in memory. A new node is shown when its parent is
// open or had no children yet, so loading children into a node opens it.
package pl.polidea.treeview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static final class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        boolean visible = true;

        Node(T id, Node<T> parent) {
            this.id = id;
            this.parent = parent;
            this.level = parent == null ? -1 : parent.level + 1;
        }

        boolean isExpanded() {
            return !children.isEmpty() && children.get(0).visible;
        }
    }

    private final Node<T> root = new Node<>(null, null);
    private final Map<T, Node<T>> nodes = new HashMap<>();
    private final DataSetObservable observable = new DataSetObservable();
    private List<T> visibleList;

    public InMemoryTreeStateManager() {
    }

    @Override
    public synchronized void addChild(T parent, T child) {
        // An id already in the tree, or a null child, is ignored silently in this stub, whereas
        // the library's InMemoryTreeStateManager throws NodeAlreadyInTreeException when the id is
        // already in the tree.
        if (child == null || nodes.containsKey(child)) {
            return;
        }
        Node<T> parentNode = parent == null ? root : node(parent);
        Node<T> node = new Node<>(child, parentNode);
        node.visible = parentNode == root || parentNode.children.isEmpty() || parentNode.isExpanded();
        parentNode.children.add(node);
        nodes.put(child, node);
        changed();
    }

    @Override
    public synchronized T getParent(T id) {
        return node(id).parent.id;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = node(id);
        return new TreeNodeInfo<>(id, node.level, !node.children.isEmpty(), node.isExpanded());
    }

    @Override
    public synchronized Integer[] getHierarchyDescription(T id) {
        Node<T> node = node(id);
        Integer[] hierarchy = new Integer[node.level + 1];
        for (; node != root; node = node.parent) {
            hierarchy[node.level] = node.parent.children.indexOf(node);
        }
        return hierarchy;
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        for (Node<T> child : node(id).children) {
            child.visible = true;
        }
        changed();
    }

    @Override
    public synchronized void collapseChildren(T id) {
        hideDescendants(node(id));
        changed();
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleList == null) {
            List<T> list = new ArrayList<>();
            addVisible(root, list);
            visibleList = Collections.unmodifiableList(list);
        }
        return visibleList;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    private Node<T> node(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            // An unknown id gives IllegalArgumentException here, whereas the library throws its
            // own NodeNotInTreeException.
            throw new IllegalArgumentException("Node " + id + " is not in the tree");
        }
        return node;
    }

    private void hideDescendants(Node<T> node) {
        for (Node<T> child : node.children) {
            child.visible = false;
            hideDescendants(child);
        }
    }

    private void addVisible(Node<T> node, List<T> list) {
        for (Node<T> child : node.children) {
            if (child.visible) {
                list.add(child.id);
                addVisible(child, list);
            }
        }
    }

    private void changed() {
        visibleList = null;
        observable.notifyChanged();
    }
}
