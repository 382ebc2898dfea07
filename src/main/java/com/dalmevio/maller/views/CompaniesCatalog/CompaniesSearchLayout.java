/*
 * Runs a company search by text and shows the matches in a pull-to-refresh list, loaded page by
 * page through a support LoaderManager loader. requestCompanies resets the list and counters,
 * stores the query and sends the first page. sendRequest packs the query and offset into a bundle
 * for searchCallback, whose onLoadFinished parses the reply and appends it to the adapter.
 * totalCount and currentCount decide when the adapter's end-of-list event asks for more, and a
 * swipe resets them and repeats the stored query. Failures show an alert whose retry resends the
 * same page.
 */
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

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.CompaniesListViewAdapter;
import com.dalmevio.maller.data.CompaniesSearchResultList;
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

public class CompaniesSearchLayout extends LinearLayout implements CompaniesListViewAdapter.CompaniesListViewAdapterListener,
        SwipeRefreshLayout.OnRefreshListener {
    // Constants
    public static final String TAG = CompaniesSearchLayout.class.getSimpleName();


    // Fields
    private String request;
    private CompaniesListViewAdapter adapter;

    /**
     * Total matches reported with the first successful page; zero until then.
     */
    private int totalCount;
    /**
     * Matches received so far, sent as skip so it is the offset of the next page.
     */
    private int currentCount;

    // Views
    private ListView listView;
    private SwipeRefreshLayout swipeLayout;


    /**
     * Builds the views only; nothing is fetched until requestCompanies is called.
     */
    public CompaniesSearchLayout(Context context) {
        super(context);

        setupLayout();
    }


    /**
     * Starts a new search: previous results and both counters are cleared first, so the new query
     * begins at skip 0 and reads its own total.
     */
    public void requestCompanies(final String request) {
        adapter.setCompanies(null);
        totalCount = 0;
        currentCount = 0;

        this.request = request;

        // A search still under way is dropped, so the new query is sent
        ((FragmentActivity) getContext()).getSupportLoaderManager().destroyLoader(ELoader.COMPANIES_SEARCH.getId());
        sendRequest();
    }


    /**
     * Sends the page that starts at currentCount for the stored query. No limit is sent, so the
     * page size is whatever the server returns.
     */
    private void sendRequest() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("obj", "firms"));
        nameValuePairs.add(new BasicNameValuePair("q", request));
        nameValuePairs.add(new BasicNameValuePair("skip", Integer.toString(currentCount)));
        // The hash is added only when RegistrationManager holds one.
        if (null != RegistrationManager.getInstance().getHash()) {
            nameValuePairs.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
        }

        // The parameters reach the loader as a Parcelable under KEY_OBJECT. initLoader reuses a
        // loader already registered under the same id rather than taking the new bundle, which is
        // why that id is destroyed before each new query and after each reply.
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shop.example/search/", nameValuePairs));

        ((FragmentActivity)getContext()).getSupportLoaderManager().initLoader(ELoader.COMPANIES_SEARCH.getId(), bundle, searchCallback);
    }

    
    /**
     * getContext() is cast to FragmentActivity for loaders and to MainActivity on item clicks, so
     * this view must be created with such an activity. Unlike the category list, no title text is
     * set here.
     */
    private void setupLayout() {
            View.inflate(getContext(), R.layout.companies_list_layout, this);

        listView = (ListView) findViewById(R.id.companiesListScreen_listView);

        adapter = new CompaniesListViewAdapter(getContext());
        adapter.setEventsListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The clicked position is looked up in the adapter; a null item is ignored,
                // otherwise its id opens a new AboutCompanyScreen under KEY_OBJECT.
                CompanyObject company = (CompanyObject) adapter.getItem(position);
                if (null != company) {
                    bundle.putString("KEY_OBJECT", company.getId());
                    BaseFragmentScreen aboutFragment = new AboutCompanyScreen();
                    aboutFragment.setArguments(bundle);

                    ((MainActivity)getContext()).showScreen(aboutFragment);
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.companiesListScreen_swipe);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
    }


    /**
     * Creates one HTTP GET loader per request and handles its result.
     */
    LoaderManager.LoaderCallbacks<AsyncHttpGetResult> searchCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {
            Logger.d(TAG, "create search companies loader");

            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);

            AsyncBaseLoader<AsyncHttpGetResult> loader = new AsyncBaseLoader<AsyncHttpGetResult>(getContext(), object);
            // The spinner starts whenever a loader is created, so it shows for paging, a new query
            // and a swipe refresh alike.
            swipeLayout.setRefreshing(true);

            return loader;
        }


        // The loader is destroyed first so the next sendRequest creates a fresh one with the
        // current skip instead of getting this result again. A transport exception, an error
        // status or a null met while parsing each end in an alert; only a good reply updates the
        // counters and the list.
        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            ((FragmentActivity) getContext()).getSupportLoaderManager().destroyLoader(ELoader.COMPANIES_SEARCH.getId());
            if (data.getException() != null) {
                swipeLayout.setRefreshing(false);
                DialogManager.getInstance().showAlert(getContext(),
                        data.getException().getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry resends with currentCount unchanged, so the same page of
                                // the same query is asked again.
                                sendRequest();
                            }
                        }, getContext().getString(R.string.retry));
            }
            else {
                try {
                    CompaniesSearchResultList result = new CompaniesSearchResultList(data.getResult());

                    // The spinner is stopped only after the reply has been parsed.
                    swipeLayout.setRefreshing(false);

                    // A server error skips the list update
                    if (null != result.getStatus() && !result.isOK()) {
                        String error = result.getErrorMessage();
                        // An error status without a message returns with no alert, leaving the
                        // list as it was.
                        if (null != error && error.length() > 0) {
                            DialogManager.getInstance().showAlert(getContext(),
                                    error,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendRequest();
                                        }
                                    }, getContext().getString(R.string.retry));
                        }
                        return;
                    }

                    // Only the first page sets the total. Example: a total of 12 with pages of 10
                    // and 2 brings currentCount to 12, and the end-of-list event then asks nothing
                    // more.
                    if (totalCount == 0) {
                        totalCount = result.getCount();
                    }

                    List<CompanyObject> list = result.getList();
                    // Adds the number actually received, so a short page still leaves the offset
                    // correct.
                    currentCount += list.size();

                    adapter.addCompanies(list);
                } catch (NullPointerException ne) {
                    // A NullPointerException while reading the reply, such as a missing result or
                    // list, is reported as a connection problem with the same retry.
                    ne.printStackTrace();

                    DialogManager.getInstance().showAlert(getContext(),
                            "BAD INTERNET CONNECTION",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendRequest();
                                }
                            }, getContext().getString(R.string.retry));
                }
            }
        }


        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }
        
    };
    
    
    @Override
    public void onEndOfListReachedEvent() {
        // Asks for another page only while fewer matches than the total have arrived; while
        // totalCount is still 0 nothing more is asked.
        if (currentCount < totalCount) {
            sendRequest();
        }
    }


    @Override
    public void onRefresh() {
        // Both counters go back to zero so the stored query is re-run from skip 0 and its total
        // re-read; the adapter is given null before that first page is asked.
        currentCount = 0;
        totalCount = 0;
        adapter.setCompanies(null);

        sendRequest();
    }

}
