/*
 * Shows a paged list of companies in one of three states: a blank progress row while the list is
 * still null, a single empty-state row when the list is empty, and one CompaniesListItem per
 * company otherwise. setCompanies replaces the list and addCompanies appends to it. Binding the
 * last company row notifies the listener, so the caller can load the next page.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesListItem;

import java.util.ArrayList;
import java.util.List;

public class CompaniesListViewAdapter extends BaseAdapter {

    public interface CompaniesListViewAdapterListener {
        void onEndOfListReachedEvent();
    }

    /**
     * The view type depends only on the list state, not on the row, and every value must stay
     * between 0 and getViewTypeCount() - 1.
     */
    public static final int PROGRESS_TYPE = 0;
    public static final int EMPTY_TYPE = 1;
    public static final int NORMAL_TYPE = 2;

    private Context context;
    private CompaniesListViewAdapterListener listener;

    private List<CompanyObject> companies;

    public CompaniesListViewAdapter(Context context) {
        this.context = context;
    }

    public void setEventsListener(CompaniesListViewAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Null and empty lists both report one row, so the progress or empty placeholder gets
        // drawn.
        return companies != null && companies.size() > 0 ? companies.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        return companies != null && companies.size() > 0 ? companies.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources r = context.getResources();
        float density = r.getDisplayMetrics().density;

        if (getItemViewType(position) == PROGRESS_TYPE) {
            convertView = convertView == null ? new View(context) : convertView;
        } else if (getItemViewType(position) == EMPTY_TYPE) {
            convertView = convertView == null ? View.inflate(context, R.layout.list_view_empty_item, null)
                    : convertView;
        } else {
            if (convertView == null) {
                convertView = new CompaniesListItem(context);
            }
            ((CompaniesListItem) convertView).setCompany(companies.get(position));
            // This fires on every bind of the last row, redraws included, so the listener can be
            // called more than once for the same page.
            if (position == companies.size() - 1 && listener != null) {
                listener.onEndOfListReachedEvent();
            }
        }

        return convertView;
    }

    public void setCompanies(List<CompanyObject> companies) {
        this.companies = companies;
        notifyDataSetChanged();
    }

    public void addCompanies(List<CompanyObject> companies) {
        if (this.companies == null) {
            this.companies = new ArrayList<CompanyObject>();
        }
        // Appends into the same list object that was given to setCompanies, if one was given.
        this.companies.addAll(companies);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int pos) {
        return companies == null ? PROGRESS_TYPE : (companies.size() == 0 ? EMPTY_TYPE : NORMAL_TYPE);
    }
}
