/*
 * Lists area names and filters them by a case-insensitive prefix of the name. The list passed in
 * is shared with the ArrayAdapter base and also kept as dataList, while originalList is a copy
 * taken at construction. The filter always searches that copy and then rewrites dataList in place,
 * so the base adapter shows the filtered result.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.AreaObject;

import java.util.ArrayList;
import java.util.List;

public class AreaAdapter extends ArrayAdapter<AreaObject> implements Filterable {

	private static final String TAG = AreaAdapter.class.getSimpleName();

	private List<AreaObject> dataList;
	/**
	 * Full set of areas as it was at construction. Later changes to dataList never touch it, so
	 * clearing the query can bring every area back.
	 */
	private List<AreaObject> originalList;

	private RegionFilter journalRegionFilter;

	private LayoutInflater inflater;

	public AreaAdapter(Context context, int textViewResourceId, List<AreaObject> regions) {
		super(context, textViewResourceId, regions);
		this.inflater = LayoutInflater.from(context);
		this.dataList = regions;
		this.originalList = new ArrayList<AreaObject>(dataList);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		if (view == null) {
			view = inflater.inflate(R.layout.journal_region_item, null);
			vh = new ViewHolder();
			vh.name = (TextView) view.findViewById(R.id.region_name);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		AreaObject region = getItem(position);
		vh.name.setText(region.getName());
		return view;
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused for every later call.
		if (journalRegionFilter == null) {
			journalRegionFilter = new RegionFilter();
		}
		return journalRegionFilter;
	}

	static class ViewHolder {
		TextView name;
	}

	private class RegionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// An empty or null query restores the full set.
			if (constraint == null || constraint.length() == 0) {
				result.values = originalList;
				result.count = originalList.size();
			} else {
				List<AreaObject> filterList = new ArrayList<AreaObject>();
				for (AreaObject r : originalList) {
					// Example: the query "no" keeps "North" and "Novo" but not "Snow".
					if (r.getName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
						filterList.add(r);
					}
				}
				result.values = filterList;
				result.count = filterList.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// dataList is cleared and refilled instead of replaced because the base adapter reads
			// that same list object.
			dataList.clear();
			dataList.addAll((List<AreaObject>) results.values);
			notifyDataSetChanged();
		}

	}

}
