/*
 * Renders a category tree whose nodes are identified by string ids, and looks up each node's
 * display data in a map filled through addCategoryInfo. Each row shows the category name and a
 * plus button that expands or collapses the node. When a collapsed node has no children in the
 * tree state manager yet, the click goes to the listener instead, so it can supply them. Tapping a
 * row reports the category together with its full path, built by walking up the parent chain. Rows
 * whose id is not yet in the map are left unfilled, so category info should be added before those
 * nodes are shown.
 */
package com.dalmevio.maller.adapters;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CategoryObject;

import java.util.Arrays;
import java.util.HashMap;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * Tree adapter for the companies catalog categories.
 */
public class CompaniesCatalogTreeViewAdapter extends AbstractTreeViewAdapter<String> {

    /**
     * Listener for clicks on tree items and their plus buttons.
     */
    public interface OnItemTreeViewClickListener {
        public void onItemClick(CategoryObject category, String path);

        public void onPlusButtonClick(CategoryObject category);
    }

    private OnItemTreeViewClickListener listener;
    /**
     * Category info keyed by node id; both updateView and handleItemClick read from it.
     */
    private HashMap<String, CategoryObject> map = new HashMap<>();

    public CompaniesCatalogTreeViewAdapter(FragmentActivity activity,
            final TreeStateManager<String> treeStateManager, final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
    }

    /**
     * Generates description for the item. As this is base implementation all we
     * can do is to make description that we can see what is going on.
     */
    private String getDescription(final String id) {
        // Example format: id "7" with hierarchy [1, 0] gives "Node 7[1, 0]".
        final Integer[] hierarchy = getManager().getHierarchyDescription(id);
        return "Node " + id + String.valueOf(Arrays.asList(hierarchy));
    }

    private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final Long id = (Long) buttonView.getTag();
        }
    };

    public void addCategoryInfo(CategoryObject info) {
        map.put(info.getId(), info);
    }

    public void setOnItemClickListener(OnItemTreeViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<String> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.company_catalog_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(final View view, final TreeNodeInfo<String> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;

        if (map.get(treeNodeInfo.getId()) != null) {
            final CategoryObject category = map.get(treeNodeInfo.getId());
            final TextView title = (TextView) viewLayout.findViewById(R.id.companyCatalogItem_companyType);
            title.setText(category.getName());
            final ImageButton button = (ImageButton) viewLayout.findViewById(R.id.companyCatalogItem_plusButton);
            // The button appears only for categories that report children. INVISIBLE keeps the
            // button's space in the layout, while GONE would remove it.
            if (category.getHasChildrens()) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
            // The selected state mirrors expansion, so a reused row shows the right button state.
            button.setSelected(treeNodeInfo.isExpanded());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An expanded node is collapsed through the base click handling. A collapsed
                    // node is expanded the same way when the tree already holds its children;
                    // otherwise the listener is asked to provide them.
                    if (treeNodeInfo.isExpanded()) {
                        v.setSelected(false);
                        onPlusButtonClick(v, treeNodeInfo.getId());
                    } else {
                        v.setSelected(true);
                        if (!treeNodeInfo.isWithChildren()) {
                            listener.onPlusButtonClick(category);
                        } else {
                            onPlusButtonClick(v, treeNodeInfo.getId());
                        }
                    }
                }
            });
        }
        return viewLayout;
    }

    @Override
    public Drawable getBackgroundDrawable(final TreeNodeInfo<String> treeNodeInfo) {
        final Drawable drawable;
        // Level 0 rows are white; level 1 and all deeper levels use two fixed grey shades.
        switch (treeNodeInfo.getLevel()) {
        case 0:
            drawable = new ColorDrawable(Color.WHITE);
            break;
        case 1:
            drawable = new ColorDrawable(Color.parseColor("#cfd7dc"));
            break;
        default:
            drawable = new ColorDrawable(Color.parseColor("#c0c4c7"));
            break;
        }
        return drawable;
    }

    /**
     * Calls the base class directly, so plus-button clicks only toggle the node and skip the path
     * reporting in the overridden handleItemClick.
     */
    private void onPlusButtonClick(View v, String id) {
        super.handleItemClick(v, id);
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        final String stringId = (String) id;
        TreeNodeInfo<String> info = getManager().getNodeInfo(stringId);
        CategoryObject category = map.get(info.getId());
        String path = map.get(info.getId()).getName();
        // Walks up to the root, prepending each ancestor's name. Bread under Food under Shops
        // yields "Shops / Food / Bread". Every ancestor must have an entry in the map.
        while (getManager().getParent(info.getId()) != null) {
            info = getManager().getNodeInfo(getManager().getParent(info.getId()));
            path = map.get(info.getId()).getName() + " / " + path;
        }
        listener.onItemClick(category, path);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

}
