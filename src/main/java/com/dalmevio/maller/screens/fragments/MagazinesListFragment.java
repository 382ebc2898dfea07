/*
 * Shows journal covers in a grid with pull-to-refresh; tapping a cover starts
 * PrintedVersionActivity with that JournalObject under "KEY_OBJECT". On activity creation the data
 * source is chosen in order: an adapter still held from a previous view, then a JournalList in
 * DataCache, then a network request. The request goes through LoaderCommandManager under
 * ELoader.GET_MAGAZINE_LIST, and getMagazineListCallback handles the result. A good result is
 * cached, sorted by number from highest to lowest and shown. A failed or not-OK result is
 * broadcast through ErrorBroadcastReceiver, except for a HiddenException.
 */
package com.dalmevio.maller.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.PrintedVersionActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.JournalsGridViewAdapter;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.data.JournalList;
import com.dalmevio.maller.data.JournalObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.utils.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MagazinesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = MagazinesListFragment.class.getSimpleName();
	private GridView coversGridView;
	private JournalsGridViewAdapter adapter;
	private SwipeRefreshLayout swipeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout holds the SwipeRefreshLayout and the GridView looked up below.
		View screen = inflater.inflate(R.layout.magazines_list_layout, null);
		swipeLayout = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
	    swipeLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light, 
	            R.color.holo_orange_light, R.color.holo_red_light);
		coversGridView = (GridView)screen.findViewById(R.id.coversGridView);
		
		coversGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid's item is the JournalObject from the adapter, passed whole in the
				// intent extras.
				JournalObject journal = (JournalObject) parent.getItemAtPosition(position);

				Intent printedIntent = new Intent(getActivity(), PrintedVersionActivity.class);
				Bundle data = new Bundle();
				data.putParcelable("KEY_OBJECT", journal);
				printedIntent.putExtras(data);
				startActivity(printedIntent);
			}
		});

		return screen;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A held adapter means the fragment outlived its view, so the data is reused without
		// another request.
		if (adapter != null) {
			coversGridView.setAdapter(adapter);
		} else {
			JournalList cached = (JournalList) DataCache.getInstance().get(ELoader.GET_MAGAZINE_LIST);
			if (cached != null) {
				// Cached data is shown as stored; only the network path sorts before display.
				adapter = new JournalsGridViewAdapter(getActivity(), R.layout.item_grid_image, cached.getList());
				coversGridView.setAdapter(adapter);
			} else {
				getMagazineList();
			}

		}
	}

	/**
	 * Nothing is saved; data comes back from the held adapter or DataCache.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRefresh() {
		// A pull always starts a new network request, even when cached data exists.
		getMagazineList();
	}

	public void getMagazineList() {
		Bundle bundle = new Bundle();
		// The address is the base plus the journal region id from RegistrationManager and
		// "/journals/", sent with no extra parameters.
		String urlBase = String.format("%s%s/journals/", "http://api.catalog-service.example/",
				RegistrationManager.getInstance().getJournalRegion().getId());
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity(urlBase, null));
		LoaderCommand loaderCommand = new LoaderCommand();
		loaderCommand.setData(bundle).setLoaderCallback(getMagazineListCallback)
				.setLoaderId(ELoader.GET_MAGAZINE_LIST);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);

	}

	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getMagazineListCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			// The refresh spinner is turned on whenever the loader is created, including the first
			// load from onActivityCreated, and onLoadFinished turns it off.
			swipeLayout.setRefreshing(true);
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult result) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				// Destroys the finished loader so the same id can be used for the next refresh.
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_MAGAZINE_LIST.getId());
				if (result.getException() == null) {
					JournalList journals = new JournalList(result.getResult());
					if (journals.isOK()) {

						List<JournalObject> journalList = journals.getList();
						if (journalList != null) {
							// The parsed JournalList is cached before sorting, and a later
							// onActivityCreated can build its adapter from it without a request.
							DataCache.getInstance().put(ELoader.GET_MAGAZINE_LIST, journals);
							Collections.sort(journalList, new JournalObjectsComparator());
							adapter = new JournalsGridViewAdapter(getActivity(), R.layout.item_grid_image, journalList);
							coversGridView.setAdapter(adapter);
						}

					} else {
						Logger.e(TAG, "is not OK");
						// The server answered but the list was not OK; the parsed object goes out
						// in an error broadcast.
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_MAGAZINE_LIST, journals));
					}
				} else if (!(result.getException() instanceof HiddenException)) {
					// A request error is broadcast unless it is a HiddenException, which is
					// dropped without a message.
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_MAGAZINE_LIST, result));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

		}
	};

	/**
	 * Sorts by getNumber from highest to lowest: compare(12, 15) returns 15 - 12 = 3, so issue 15
	 * comes before issue 12.
	 */
	public class JournalObjectsComparator implements Comparator<JournalObject> {

		@Override
		public int compare(JournalObject object1, JournalObject object2) {
			// reverse this as we need to descend;
			return object2.getNumber() - object1.getNumber();
		}
	}
}
