/*
 * A two-level ExpandableListView adapter over a list of CategoryObjects, where
 * getSubcategoriesList gives each group's children. Group rows and child rows both inflate
 * item_menu_category. Child rows are indented and hide the expand button. The adapter keeps the
 * list view it serves so that each group's button can expand or collapse that group directly.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CategoryObject;

import java.util.List;

/**
 * The journal drawer's category tree: top categories as groups, their subcategories as children.
 * A tap on a row is the caller's (it opens the category), so a group with subcategories has its own
 * plus button that opens and closes the group in the list it was given.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final ExpandableListView listView;
    private final List<CategoryObject> categories;
    private final int childIndent;

    public MenuAdapter(Context context, ExpandableListView listView, List<CategoryObject> categories) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.categories = categories;
        // Converts 36 dp to pixels, for example 72 px at density 2.0. This value is the left
        // padding of child rows.
        this.childIndent = (int) (36 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getGroupCount() {
        // A null category list gives an empty menu.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<CategoryObject> children = getGroup(groupPosition).getSubcategoriesList();
        // A group whose subcategory list is null has no children.
        return children == null ? 0 : children.size();
    }

    @Override
    public CategoryObject getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public CategoryObject getChild(int groupPosition, int childPosition) {
        // This is only called for positions below getChildrenCount, which is zero when the list is
        // null.
        return getGroup(groupPosition).getSubcategoriesList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, so hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu_category, parent, false);
        }
        CategoryObject category = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.menuItem_name)).setText(category.getName());
        ImageButton expandButton = (ImageButton) convertView.findViewById(R.id.menuItem_expandButton);
        // Visibility follows getHasChildrens, not the size of the subcategory list. INVISIBLE
        // keeps the button's space in the layout.
        expandButton.setVisibility(category.getHasChildrens() ? View.VISIBLE : View.INVISIBLE);
        // The button's selected state tracks whether the group is expanded.
        expandButton.setSelected(isExpanded);
        // The listener is set again on every bind because a recycled row may now stand for another
        // group. It captures this groupPosition.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the list for the group's current state instead of using isExpanded, which
                // holds the state from when the row was bound.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu_category, parent, false);
            // The indent and the hidden button are set only when a child row is inflated, so
            // recycled child rows keep them.
            convertView.setPadding(childIndent, convertView.getPaddingTop(), convertView.getPaddingRight(),
                    convertView.getPaddingBottom());
            convertView.findViewById(R.id.menuItem_expandButton).setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.menuItem_name)).setText(getChild(groupPosition, childPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
