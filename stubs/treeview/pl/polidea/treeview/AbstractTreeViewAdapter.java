// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. Shows the tree's shown nodes as list rows: each row is the
// subclass's view after an indent of one step per level (one step more than the level, as the
// library leaves room for an indicator), on the background the subclass gives for the node.
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 20;

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final int indentWidth;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = Math.max(1, numberOfLevels);
        this.indentWidth = (int) (INDENT_DP * activity.getResources().getDisplayMetrics().density);
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    protected TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    /** Makes the view for a node's row (without the indent). */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Fills a view made by getNewChildView with another node. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /** The row background for a node; null leaves the row without one. */
    public Drawable getBackgroundDrawable(TreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    /** A tap on a row: opens a node with children, or closes it when open. */
    public void handleItemClick(View view, Object id) {
        @SuppressWarnings("unchecked")
        T nodeId = (T) id;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(nodeId);
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                treeStateManager.collapseChildren(nodeId);
            } else {
                treeStateManager.expandDirectChildren(nodeId);
            }
        }
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleList().size();
    }

    /** The node id shown at the position. */
    @Override
    public Object getItem(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    /** Rows are recycled by level; nodes deeper than the last level share its type. */
    @Override
    public int getItemViewType(int position) {
        int level = treeStateManager.getNodeInfo(nodeAt(position)).getLevel();
        // The library returns the level itself, without this clamp.
        return Math.min(level, numberOfLevels - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T id = nodeAt(position);
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(getNewChildView(info), childParams());
        } else {
            row = (LinearLayout) convertView;
            View child = row.getChildAt(1);
            View updated = updateView(child, info);
            if (updated != child) {
                row.removeViewAt(1);
                row.addView(updated, childParams());
            }
        }
        View indent = row.getChildAt(0);
        indent.getLayoutParams().width = indentWidth * (info.getLevel() + 1);
        indent.requestLayout();
        row.setBackgroundDrawable(getBackgroundDrawable(info));
        row.setTag(id);
        return row;
    }

    private T nodeAt(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    private static LinearLayout.LayoutParams childParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }
}
