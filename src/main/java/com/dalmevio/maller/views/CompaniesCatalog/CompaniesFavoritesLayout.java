/*
 * Shows the user's favorite companies as a paged list with pull-to-refresh and a shared cache.
 * Construction first fills the adapter from the cache, if an entry exists, and then requests a
 * page of 10 items starting at currentCount. The loader callback records the server's total on the
 * first page, appends each page to the adapter and to the cached list, and advances currentCount.
 * Reaching the end of the list requests the next page while items remain. Refresh clears the
 * counters, adapter and cache before requesting again, and failures are sent as error broadcasts.
 */
package com.dalmevio.maller.views.CompaniesCatalog;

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
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.CompaniesListViewAdapter;
import com.dalmevio.maller.data.CompaniesFavoritesList;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.screens.AboutCompanyScreen;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Companies favorites catalog screen class
 * 
 */
public class CompaniesFavoritesLayout extends LinearLayout implements
		CompaniesListViewAdapter.CompaniesListViewAdapterListener, SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = CompaniesFavoritesLayout.class
			.getSimpleName();

	private SwipeRefreshLayout swipeLayout;
	private CompaniesListViewAdapter adapter;
	private ListView list;
	/**
	 * totalCount stays 0 until the first successful page, and 0 marks that page for a reset.
	 * currentCount counts the items received and is sent as the skip value.
	 */
	private int totalCount, currentCount;
	private FragmentActivity activity;

	public CompaniesFavoritesLayout(FragmentActivity context) {
		super(context);
		setupView();
		// onLoadFinished skips every step, including hiding the spinner, while this field is null.
		activity = context;
	}
	
	private void setupView() {
		inflate(getContext(), R.layout.companies_list_layout, this);

		list = (ListView) findViewById(R.id.companiesListScreen_listView);
		adapter = new CompaniesListViewAdapter(getContext());
		adapter.setEventsListener(this);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap opens the company screen with the company id under KEY_OBJECT; the context
				// must be a MainActivity.
				Bundle bundle = new Bundle();
				CompanyObject company = (CompanyObject) adapter
						.getItem(position);
				if (company != null) {
					bundle.putString("KEY_OBJECT",
							company.getId());
					BaseFragmentScreen fragment = new AboutCompanyScreen();
					fragment.setArguments(bundle);
					((MainActivity) getContext()).showScreen(fragment);
				}
			}
		});

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.companiesListScreen_swipe);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		// Cached items appear at once. The request below still asks for skip 0, and because
		// totalCount is 0 its callback clears both the adapter and the cache before adding the
		// fresh first page.
		CompaniesFavoritesList oldList = (CompaniesFavoritesList) DataCache
				.getInstance().get(ELoader.COMPANIES_FAVORITES);
		if (oldList != null) {
			adapter.setCompanies(oldList.getList());
			Logger.d(TAG, "info from cache");
		}
		
		requestData();
	}

	private void requestData() {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		if (RegistrationManager.getInstance().getHash() != null)
			pair.add(new BasicNameValuePair("hash", RegistrationManager
					.getInstance().getHash()));
		pair.add(new BasicNameValuePair("proc_name", "get_favorites"));
		pair.add(new BasicNameValuePair("entity", "firms"));
		pair.add(new BasicNameValuePair("limit", "10"));
		// For example, after two full pages skip is 20.
		pair.add(new BasicNameValuePair("skip", Integer.toString(currentCount)));

		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT",
				new BaseUrlParamsEntity("https://api.catalog.example/func/", pair));
		((FragmentActivity) getContext()).getSupportLoaderManager()
				.initLoader(ELoader.COMPANIES_FAVORITES.getId(), bundle,
						favoritesCallback);
	}

	@Override
	public void onEndOfListReachedEvent() {
		// With totalCount 25 and currentCount 20, one more page is requested; at 25 the
		// end-of-list event does nothing.
		if (currentCount < totalCount) {
			requestData();
		}
	}

	@Override
	public void onRefresh() {
		totalCount = 0;
		currentCount = 0;
		adapter.setCompanies(null);
		// Clearing the cache lets the first-page callback store a new list in its place.
		DataCache.getInstance().put(ELoader.COMPANIES_FAVORITES, null);
		requestData();
	}

	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> favoritesCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			AsyncBaseLoader<AsyncHttpGetResult> loader = new AsyncBaseLoader<AsyncHttpGetResult>(
					getContext(), object);
			// The spinner turns on only when a new loader is created, which also covers paging
			// requests.
			swipeLayout.setRefreshing(true);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {
			if (activity != null) {
				swipeLayout.setRefreshing(false);
				// Destroying the loader lets the next initLoader with this id run a new request
				// with the updated skip, instead of reusing this result.
				activity.getSupportLoaderManager().destroyLoader(
						ELoader.COMPANIES_FAVORITES.getId());
				if (data.getException() == null) {						
					CompaniesFavoritesList result = new CompaniesFavoritesList(data.getResult());
					
					if ( result.isOK() ) {
						// Only the first page after construction or refresh sets the total and
						// starts the list and cache fresh.
						if (totalCount == 0){
							totalCount = result.getCount();
							adapter.setCompanies(null);
							DataCache.getInstance().put(ELoader.COMPANIES_FAVORITES, null);
						}
						List<CompanyObject> list = result.getList();
						currentCount += list.size();
						adapter.addCompanies(list);
						// Later pages are appended to the cached object's own list. The first page
						// is stored as the result object itself, so a new instance of this view
						// can show every page loaded so far.
						CompaniesFavoritesList oldList = (CompaniesFavoritesList) DataCache.getInstance().get(ELoader.COMPANIES_FAVORITES);
						if ( oldList!= null ) {
							oldList.getList().addAll(result.getList());
						}
						else {
							DataCache.getInstance().put(ELoader.COMPANIES_FAVORITES, result);
						}
					}else {						
						// A response that is not OK is sent as an error broadcast, keyed by this
						// loader, and the counters stay unchanged.
						activity.sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANIES_FAVORITES, result));
					}
				}else {
					activity.sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANIES_FAVORITES, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}

	};
}
