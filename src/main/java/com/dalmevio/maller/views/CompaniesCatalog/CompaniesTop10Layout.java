/*
 * Shows a pull-to-refresh list of top companies. On construction it fills the list from the shared
 * cache and then always starts a loader that runs an HTTP GET. The loader callbacks parse the
 * reply, cache it and hand it to the adapter. Every error path shows an alert whose retry button
 * calls requestData again. Tapping a row opens the company's detail screen, and a swipe clears the
 * cache entry and reloads. The context must be a FragmentActivity for loading and a MainActivity
 * for item clicks.
 */
package com.dalmevio.maller.views.CompaniesCatalog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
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
import com.dalmevio.maller.data.CompaniesList;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.data.DataCache;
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

public class CompaniesTop10Layout extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener {

	public static final String TAG = CompaniesTop10Layout.class.getSimpleName();

	private ListView list;
	private CompaniesListViewAdapter adapter;
	private SwipeRefreshLayout swipeLayout;

	public CompaniesTop10Layout(Context context) {
		super(context);
		setupView();
	}

	private void setupView() {
		inflate(getContext(), R.layout.companies_list_layout, this);

		setGravity(Gravity.CENTER_HORIZONTAL);

		list = (ListView) findViewById(R.id.companiesListScreen_listView);
		adapter = new CompaniesListViewAdapter(getContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Bundle bundle = new Bundle();

				// Positions come straight from the adapter, so the item is the company drawn in
				// the tapped row. A null item is ignored and no screen opens.
				CompanyObject company = (CompanyObject) adapter.getItem(position);

				if (company != null) {
					// Only the company id is passed to the new screen, under the KEY_OBJECT
					// argument.
					bundle.putString("KEY_OBJECT", company.getId());

					BaseFragmentScreen fragment = new AboutCompanyScreen();
					fragment.setArguments(bundle);
					((MainActivity) getContext()).showScreen(fragment);
				}
			}
		});

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.companiesListScreen_swipe);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		// Cached data is shown first so the list is not empty while the fresh request runs.
		// Without a cache entry the list starts blank.
		CompaniesList oldList = (CompaniesList) DataCache.getInstance().get(ELoader.COMPANIES_TOP_10);
		if (oldList != null) {
			adapter.setCompanies(oldList.getList());
			Logger.d(TAG, "info from cache");
		}

		requestData();
	}

	private void requestData() {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		pair.add(new BasicNameValuePair("proc_name", "get_top_positions"));

		// The hash parameter is sent only when a non-null hash exists, so unregistered users still
		// get the request without it.
		if (RegistrationManager.getInstance().getHash() != null) {
			pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
		}

		Bundle bundle = new Bundle();
		// This bundle is the one onCreateLoader receives, where it becomes the HttpGetObject that
		// performs the request.
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shop-catalog.example/func/", pair));

		((FragmentActivity) getContext()).getSupportLoaderManager().initLoader(ELoader.COMPANIES_TOP_10.getId(),
				bundle, topCallback);
	}

	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> topCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {
			Logger.d(TAG, "create company categories loader");

			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			AsyncBaseLoader<AsyncHttpGetResult> loader = new AsyncBaseLoader<AsyncHttpGetResult>(getContext(), object);

			// The refresh spinner is turned on here, when the loader is created, and turned off in
			// onLoadFinished.
			swipeLayout.setRefreshing(true);
			return loader;
		}

		// The loader is destroyed first because initLoader reuses an existing loader with the same
		// id. Without this, a later retry or refresh would get the old loader back instead of a
		// new request.
		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> asyncHttpGetResultLoader, AsyncHttpGetResult answer) {
			((FragmentActivity) getContext()).getSupportLoaderManager().destroyLoader(ELoader.COMPANIES_TOP_10.getId());
			// A transport exception skips parsing entirely and offers a retry.
			if (answer.getException() != null) {
				swipeLayout.setRefreshing(false);
				DialogManager.getInstance().showAlert(getContext(), answer.getException().getMessage(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								requestData();
							}
						}, getContext().getString(R.string.retry));
			} else {
				try {
					CompaniesList result = new CompaniesList(answer.getResult());

					swipeLayout.setRefreshing(false);

					// A reply without a status is treated as success and is cached and shown just
					// like an OK status.
					if (result.getStatus() != null) {
						if (!result.isOK()) {
							String message = result.getErrorMessage();
							// When the status is not OK and the message is null or empty, no alert
							// appears and the list keeps its current contents.
							if (message != null && message.length() > 0) {
								DialogManager.getInstance().showAlert(getContext(), message,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												requestData();
											}
										}, getContext().getString(R.string.retry));
							}
						} else {
							// Only successful results are cached, so an error reply never replaces
							// good cached data.
							DataCache.getInstance().put(ELoader.COMPANIES_TOP_10, result);

							adapter.setCompanies(result.getList());
						}
					} else {
						DataCache.getInstance().put(ELoader.COMPANIES_TOP_10, result);

						adapter.setCompanies(result.getList());
					}
				} catch (NullPointerException ne) {
					ne.printStackTrace();
					// A NullPointerException thrown while parsing or handling the reply is
					// reported to the user as a connection problem, with a retry.
					DialogManager.getInstance().showAlert(getContext(), "BAD INTERNET CONNECTION",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									requestData();
								}
							}, getContext().getString(R.string.retry));

				}


			}

		}

		// Nothing is cleared on reset, so the adapter keeps showing its last list.
		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> asyncHttpGetResultLoader) {
		}
	};

	@Override
	public void onRefresh() {
		// The cache entry is cleared before reloading. A layout built while this request is still
		// running therefore starts empty instead of showing the data being refreshed.
		DataCache.getInstance().put(ELoader.COMPANIES_TOP_10, null);
		requestData();
	}
}
