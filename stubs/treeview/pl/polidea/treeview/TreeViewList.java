// Stands in for the tree-view-list library (pl.polidea.treeview): own code written from the app's
// calls, not the library's source. A ListView that shows an AbstractTreeViewAdapter and hands each
// row tap to the adapter's handleItemClick with the row's node id.
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;

    public TreeViewList(Context context) {
        this(context, null);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        // Unlike the library's TreeViewList, this stub does not read the tree's own XML
        // attributes, such as indicator images or indent.
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (treeAdapter != null) {
                    treeAdapter.handleItemClick(view, parent.getItemAtPosition(position));
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && !(adapter instanceof AbstractTreeViewAdapter)) {
            throw new IllegalArgumentException("TreeViewList shows only an AbstractTreeViewAdapter");
        }
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        super.setAdapter(adapter);
    }
}
