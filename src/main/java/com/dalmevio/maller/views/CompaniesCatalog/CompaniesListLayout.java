package com.dalmevio.maller.views.CompaniesCatalog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.CompaniesListViewAdapter;
import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.data.CompaniesList;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.screens.AboutCompanyScreen;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CompaniesListLayout extends LinearLayout implements CompaniesListViewAdapter.CompaniesListViewAdapterListener,
        SwipeRefreshLayout.OnRefreshListener {
    // Constants
    public static final String TAG = CompaniesListLayout.class.getSimpleName();

    // Fields
    private CategoryObject category;
    private String hierarchy;

    private CompaniesListViewAdapter adapter;

    private int totalCount;
    private int currentCount;

    // Views
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;


    public CompaniesListLayout(Context context) {
        super(context);

        setupLayout();
    }


    public CompaniesListLayout(Context context, CategoryObject object, final String hierarchy) {
        super(context);

        this.category = object;
        this.hierarchy = hierarchy;

        setupLayout();
    }


    private void setupLayout() {
        View.inflate(getContext(), R.layout.companies_list_layout, this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.companiesListScreen_swipe);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);

        RelativeLayout hierarchyLayout = (RelativeLayout) findViewById(R.id.companiesListScreen_hierarchy);
        hierarchyLayout.setVisibility(VISIBLE);

        TextView hierarchyView = (TextView) findViewById(R.id.companiesListScreen_title);
        hierarchyView.setText(hierarchy);

        listView = (ListView) findViewById(R.id.companiesListScreen_listView);

        adapter = new CompaniesListViewAdapter(getContext());
        adapter.setEventsListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                CompanyObject company = (CompanyObject) adapter.getItem(position);
                if (null != company) {
                    bundle.putString("KEY_OBJECT", company.getId());
                    BaseFragmentScreen aboutFragment = new AboutCompanyScreen();
                    aboutFragment.setArguments(bundle);

                    ((MainActivity) getContext()).showScreen(aboutFragment);
                }
            }
        });

        if (null != category) {
            // A list of another category still under way is dropped, so this category's is sent
            ((FragmentActivity) getContext()).getSupportLoaderManager().destroyLoader(ELoader.COMPANIES_LIST.getId());
            requestInfo();
        }

    }


    private void requestInfo() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("proc_name", "get_positions"));
        nameValuePairs.add(new BasicNameValuePair("category", category.getId()));
        nameValuePairs.add(new BasicNameValuePair("skip", Integer.toString(currentCount)));
        nameValuePairs.add(new BasicNameValuePair("limit", "10"));
        if (null != RegistrationManager.getInstance().getHash()) {
            nameValuePairs.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shop.example/func/", nameValuePairs));

        ((FragmentActivity)getContext()).getSupportLoaderManager().initLoader(ELoader.COMPANIES_LIST.getId(), bundle, listCallback);
    }


    LoaderManager.LoaderCallbacks<AsyncHttpGetResult> listCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {

            Logger.d(TAG, "create company list loader");

            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);

            AsyncBaseLoader<AsyncHttpGetResult> loader = new AsyncBaseLoader<AsyncHttpGetResult>(getContext(), object);
            swipeLayout.setRefreshing(true);

            return loader;
        }


        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> asyncHttpGetResultLoader, AsyncHttpGetResult data) {
            ((FragmentActivity) getContext()).getSupportLoaderManager().destroyLoader(ELoader.COMPANIES_LIST.getId());
            if (data.getException() != null) {
                swipeLayout.setRefreshing(false);
                DialogManager.getInstance().showAlert(getContext(),
                        data.getException().getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestInfo();
                            }
                        }, getContext().getString(R.string.retry));
            }
            else {
                try {
                    swipeLayout.setRefreshing(false);

                    CompaniesList result = new CompaniesList(data.getResult());

                    // A server error skips the list update
                    if (null != result.getStatus() && !result.isOK()) {
                        String error = result.getErrorMessage();
                        if (null != error && error.length() > 0) {
                            DialogManager.getInstance().showAlert(getContext(),
                                    error,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestInfo();
                                        }
                                    }, getContext().getString(R.string.retry));
                        }
                        return;
                    }

                    if (totalCount == 0) {
                        totalCount = result.getCount();
                    }

                    List<CompanyObject> list = result.getList();
                    currentCount += list.size();

                    adapter.addCompanies(list);
                } catch (NullPointerException ne) {
                    ne.printStackTrace();

                    DialogManager.getInstance().showAlert(getContext(),
                            "BAD INTERNET CONNECTION",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestInfo();
                                }
                            }, getContext().getString(R.string.retry));
                }
            }
        }


        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> asyncHttpGetResultLoader) {

        }

    };


    @Override
    public void onEndOfListReachedEvent() {

        if (currentCount < totalCount) {
            requestInfo();
        }
    }


    @Override
    public void onRefresh() {
        currentCount = 0;
        totalCount = 0;
        adapter.setCompanies(null);

        requestInfo();
    }

}
