/*
 * Shows a paged list of journal news from one of three feeds (popular, by category, or a text
 * search) with a banner pager above it. Each feed builds a LoaderCommand and hands it to
 * LoaderCommandManager; results come back through getNewsCallback (both news feeds) or
 * findNewsCallback (search). lastRequestId names the active feed and is shared by the request
 * builders, the callbacks, swipe refresh, endless scrolling and the saved state. Paging sends
 * currentNewsCount as "skip", and a page arriving while the list is empty, or while the other
 * adapter type is shown, replaces the adapter instead of extending it. Loaded pages are kept in
 * DataCache so restoreState can rebuild the list after recreation.
 */
package com.dalmevio.maller.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.JournalNewsArrayAdapter;
import com.dalmevio.maller.adapters.NewsSearchResultAdapter;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.data.NewsList;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.data.NewsSearchResultList;
import com.dalmevio.maller.data.NewsSearchResultObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.updatelisteners.EndlessScrollListener;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = NewsFragment.class.getSimpleName();
	/**
	 * Page size, sent as "limit" for the news feeds and as "count" for search.
	 */
	private static final int LIMIT = 15;
	private static final String BUNDLE_SEARCH_TEXT = "search_text";
	private static final String BUNDLE_LAST_REQUEST = "last_request";
	private static final String BUNDLE_CATEGORY_ID = "category_id";
	private ArrayAdapter adapter;
	/**
	 * Active feed; it stays null until a feed is requested or state is restored. It selects what
	 * refresh and scroll paging reload, which results the callbacks keep, and what is written to
	 * the saved state.
	 */
	private ELoader lastRequestId;
	private ListView journalNewsListView;
	private View nothingFoundView;
	private String searchText;
	private String selectedCategoryId;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Number of items already loaded for the active feed and sent as "skip". It is reset to 0
	 * when a non-paging request clears an existing adapter, and set to the restored count when
	 * the list is rebuilt from DataCache.
	 */
	private int currentNewsCount = 0;
	private ELoader startRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Runs here and again in onActivityCreated. The adapter is rebuilt from DataCache only
		// while there is none, so the second run attaches the one built here.
		restoreState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout journalNewsContainer = (LinearLayout) inflater.inflate(R.layout.journal_main_screen_layout, null);

		// The banner fragment is looked up by tag and added only when it is absent, so recreating
		// the view does not stack a second copy in the child manager.
		if (getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG) != null) {
			getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG);
		} else {
			Fragment fragment = new BannerPagerFragment();
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.framelayoutBanner, fragment, BannerPagerFragment.TAG).commit();
		}

		journalNewsListView = (ListView) journalNewsContainer.findViewById(R.id.journalNewsListView);

		// Endless scrolling requests the next page of whichever feed is active, reusing the stored
		// search text or category id. loadMore = true keeps the adapter and its count, so skip
		// continues from the items already shown.
		journalNewsListView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				switch (lastRequestId) {
					case JOURNAL_FIND_NEWS:
						findNewsByString(searchText, true);
						break;
					case JOURNAL_GET_NEWS_BY_CATEGORY:
						getNewsListByCategoryId(selectedCategoryId, true);
						break;
					case JOURNAL_GET_NEWS_POPULAR:
						getPopularNewsList(true);
						break;
				}
			}
		});

		swipeLayout = (SwipeRefreshLayout) journalNewsContainer.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		// Colours cycled by the pull-to-refresh spinner.
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light,
				R.color.holo_orange_light,
				R.color.holo_red_light);

		return journalNewsContainer;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		restoreState(savedInstanceState);
	}

	/**
	 * Re-runs the active feed from its first page through the public overloads, which clear any
	 * existing adapter.
	 */
	private void performRequest(){
		switch (lastRequestId) {
			case JOURNAL_FIND_NEWS:
				findNewsByString(searchText);
				break;
			case JOURNAL_GET_NEWS_BY_CATEGORY:
				getNewsListByCategoryId(selectedCategoryId);
				break;
			case JOURNAL_GET_NEWS_POPULAR:
				getPopularNewsList();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Covers both a restored state whose results were not in DataCache and a public feed call
		// made before the view existed. Those calls record lastRequestId and return early, so the
		// request is sent here once the view is available.
		if (adapter == null && lastRequestId != null) {
			performRequest();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored when no feed was chosen; restoreState then falls back to the popular
		// feed's id.
		if (lastRequestId != null) {
			outState.putInt(BUNDLE_LAST_REQUEST, lastRequestId.getId());
		}
		outState.putString(BUNDLE_SEARCH_TEXT, searchText);
		outState.putString(BUNDLE_CATEGORY_ID, selectedCategoryId);
	}

	/**
	 * Rebuilds the adapter from DataCache under the restored request id, so a recreated fragment
	 * can show the earlier results without a network call, and counts them for the next skip. The
	 * adapter is attached here only if one already existed before this call.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (adapter != null) {
			journalNewsListView.setAdapter(adapter);
		}
		if (savedInstanceState != null && adapter == null) {
			// A missing key yields the popular feed id. Restoration runs only while no adapter
			// exists, so it never overwrites a list already held by this instance.
			lastRequestId = ELoader.parse(savedInstanceState.getInt(BUNDLE_LAST_REQUEST, ELoader.JOURNAL_GET_NEWS_POPULAR.getId()));
			Logger.d(TAG, "LastRequestId = " + lastRequestId);
			switch (lastRequestId) {
				case JOURNAL_FIND_NEWS:
					// Search results are cached as NewsSearchResultList and both news feeds as
					// NewsList, matching what the two callbacks put. The cached list is copied
					// into the adapter, so the adapter and the cached list are separate lists that
					// the callbacks extend side by side.
					NewsSearchResultList newsSearchResultList = (NewsSearchResultList) DataCache.getInstance().get(lastRequestId);
					if (newsSearchResultList != null) {
						adapter = new NewsSearchResultAdapter(getActivity(), 0, new ArrayList(newsSearchResultList.getList()));
					}
					break;
				case JOURNAL_GET_NEWS_BY_CATEGORY:
					NewsList newsByCategory = (NewsList) DataCache.getInstance().get(lastRequestId);
					if (newsByCategory != null) {
						adapter = new JournalNewsArrayAdapter(getActivity(), 0, new ArrayList<NewsObject>(newsByCategory.getList()));
					}
					break;
				case JOURNAL_GET_NEWS_POPULAR:
					NewsList newsPopular = (NewsList) DataCache.getInstance().get(lastRequestId);
					if (newsPopular != null) {
						adapter = new JournalNewsArrayAdapter(getActivity(), 0, new ArrayList<NewsObject>(newsPopular.getList()));
					}
					break;
			}
			// Example: ten cached items restore currentNewsCount to 10, so the next scroll page
			// asks for skip = 10. With no cached data it is 0, and onStart then re-requests the
			// feed.
			currentNewsCount = adapter != null ? adapter.getCount() : 0;
			searchText = savedInstanceState.getString(BUNDLE_SEARCH_TEXT);
			selectedCategoryId = savedInstanceState.getString(BUNDLE_CATEGORY_ID);
		} else {
			Logger.d(TAG, "onActivityCreated, savedInstanceState == null");
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the active feed from the start: the non-paging overloads clear
		// the adapter and reset the count to 0.
		switch (lastRequestId) {
			case JOURNAL_FIND_NEWS:
				findNewsByString(searchText);
				break;
			case JOURNAL_GET_NEWS_BY_CATEGORY:
				getNewsListByCategoryId(selectedCategoryId);
				break;
			case JOURNAL_GET_NEWS_POPULAR:
				getPopularNewsList();
				break;
		}
	}

	public void getPopularNewsList() {
		lastRequestId = ELoader.JOURNAL_GET_NEWS_POPULAR;
		// The feed is recorded before this check so a call made without a view is not lost;
		// onStart replays it.
		if (getActivity() == null || getView() == null){
			return;
		}
		getPopularNewsList(false);
	}


	/**
	 * Relies on swipeLayout, which onCreateView sets. Only the getActivity() check guards this
	 * overload, while the one-argument overload also checks getView().
	 */
	public void getPopularNewsList(boolean loadMore) {
		if (getActivity() != null) {
			swipeLayout.setRefreshing(true);
			// If the manager still holds a command for this feed, that command is added again
			// unchanged rather than a new one being built. Its skip value is then the one computed
			// when it was first created.
			LoaderCommand loaderCommand = LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_GET_NEWS_POPULAR);
			if (loaderCommand == null) {
				lastRequestId = ELoader.JOURNAL_GET_NEWS_POPULAR;
				// A fresh load empties the list and restarts paging. Example: after two pages the
				// count is 30 and a scroll sends skip = 30, limit = 15; a refresh clears the list
				// and sends skip = 0.
				if (!loadMore && adapter != null) {
					adapter.clear();
					currentNewsCount = 0;
				}
				List<NameValuePair> pair = new ArrayList<>();
				pair.add(new BasicNameValuePair("proc_name", "get_journal_news"));
				pair.add(new BasicNameValuePair("popular", "true"));
				// Results are limited to the journal region held by RegistrationManager.
				pair.add(new BasicNameValuePair("location_id", RegistrationManager.getInstance().getJournalRegion().getId()));
				pair.add(new BasicNameValuePair("skip", Integer.toString(currentNewsCount)));
				pair.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));
				Bundle bundle = new Bundle();
				// The URL and its parameters travel in the command's bundle under "KEY_OBJECT".
				// onCreateLoader wraps the bundle it receives in an HttpGetObject.
				bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shopapp.example/func/", pair));
				loaderCommand = new LoaderCommand();
				loaderCommand.setData(bundle).setLoaderCallback(getNewsCallback).setLoaderId(ELoader.JOURNAL_GET_NEWS_POPULAR);
			}
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}

	public void getNewsListByCategoryId(String categoryId) {
		lastRequestId = ELoader.JOURNAL_GET_NEWS_BY_CATEGORY;
		// Stored before the view check so onStart, refresh and paging can reuse the same category.
		selectedCategoryId = categoryId;
		if (getActivity() == null || getView() == null){
			return;
		}
		getNewsListByCategoryId(categoryId, false);

	}

	public void getNewsListByCategoryId(String categoryId, boolean loadMore) {
		if (getActivity() != null) {
			swipeLayout.setRefreshing(true);
			LoaderCommand loaderCommand = LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_GET_NEWS_BY_CATEGORY);
			Logger.d(TAG, "loaderCommand == null " + (loaderCommand == null));
			if (loaderCommand == null) {
				selectedCategoryId = categoryId;
				lastRequestId = ELoader.JOURNAL_GET_NEWS_BY_CATEGORY;
				if (!loadMore && adapter != null) {
					adapter.clear();
					currentNewsCount = 0;
				}
				Logger.d(TAG, "currentNewsCount " + currentNewsCount);
				Logger.v(TAG, "getNewsListByCategoryId, categoryId: " + categoryId);
				List<NameValuePair> pair = new ArrayList<>();
				pair.add(new BasicNameValuePair("proc_name", "get_journal_news"));
				pair.add(new BasicNameValuePair("category_id", categoryId));
				pair.add(new BasicNameValuePair("location_id", RegistrationManager.getInstance().getJournalRegion().getId()));
				// Unlike the other two builders, skip is forced to "0" whenever there is no
				// adapter, whatever currentNewsCount holds.
				pair.add(new BasicNameValuePair("skip", adapter == null ? "0" : Integer.toString(currentNewsCount)));
				pair.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));
				Bundle bundle = new Bundle();
				bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shopapp.example/func/", pair));
				loaderCommand = new LoaderCommand();
				loaderCommand.setData(bundle).setLoaderCallback(getNewsCallback).setLoaderId(ELoader.JOURNAL_GET_NEWS_BY_CATEGORY);
			}
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}

	/**
	 * Serves both the popular and the category feed, telling them apart by the loader id.
	 */
	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getNewsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<>(getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				// The finished loader is destroyed under its id before the result is examined, so
				// this happens on both success and error.
				getActivity().getSupportLoaderManager().destroyLoader(loader.getId());

				if (data.getException() != null) {
					// HiddenException results end here without a broadcast; every other exception
					// is reported through ErrorBroadcastReceiver. On either error path the command
					// stays registered with LoaderCommandManager.
					if (data.getException() instanceof HiddenException) {
					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.parse(loader.getId()), data));
					}
				} else {
					ELoader loaderId = ELoader.parse(loader.getId());
					// The command is removed on success, so the next request for this feed builds
					// a new one with an up-to-date skip.
					LoaderCommandManager.getInstance().delLoaderCommand(loaderId);
					NewsList newsResult = new NewsList(data.getResult());
					if (loaderId != lastRequestId) {
						// The user chose another feed while this page was loading: it is dropped.
					} else if (newsResult.isOK()) {
						Logger.d(TAG, "ListSize : " + (adapter != null ? adapter.getCount() : 0));
						List<NewsObject> newsList = newsResult.getList();
						Logger.d(TAG, "ListSize : " + (adapter != null ? adapter.getCount() : 0));
						Logger.d(TAG, "newsList size : " + newsList.size());
						// A new adapter replaces the list when there is none, it is empty, or
						// search results are showing. The cache is then reset to just this page.
						if (adapter == null || adapter.getCount() == 0 || (adapter instanceof NewsSearchResultAdapter)) {
							DataCache.getInstance().put(loaderId, newsResult);
							adapter = new JournalNewsArrayAdapter(getActivity(), 0, new ArrayList<NewsObject>(newsList));
							journalNewsListView.setAdapter(adapter);
						} else {
							// On a follow-up page the cached list is extended to match the
							// adapter, so restoreState rebuilds every page loaded so far. With no
							// cache entry, only this page is stored.
							NewsList oldNewsList = (NewsList) DataCache.getInstance().get(loaderId);
							if (oldNewsList != null) {
									oldNewsList.getList().addAll(newsList);
							} else {
								DataCache.getInstance().put(loaderId, newsResult);
							}
							for (int i = 0; i < newsList.size(); i++) {
								NewsObject newsObject = newsList.get(i);
								adapter.add(newsObject);
							}
							adapter.notifyDataSetChanged();
						}
						Logger.d(TAG, currentNewsCount + " " + newsResult.getList().size());
						// Example: 15 items shown plus a page of 15 gives 30, the next skip. A
						// short page of 7 would give 22.
						currentNewsCount = currentNewsCount + newsList.size();
					} else {
						// A response that parses but is not OK is reported under
						// NEWS_LIST_MAIN_SCREEN, not under the feed's own id.
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_LIST_MAIN_SCREEN, newsResult));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
			// A reset only stops the spinner; the adapter and cache are left as they are.
			swipeLayout.setRefreshing(false);
		}
	};

	public void findNewsByString(String search) {
		lastRequestId = ELoader.JOURNAL_FIND_NEWS;
		// Stored before the view check so onStart, refresh and paging can repeat this search.
		searchText = search;
		if (getActivity() == null || getView() == null){
			return;
		}
		findNewsByString(search, false);
	}

	/**
	 * The parameter hides the field of the same name. The query sent is this argument, and only
	 * the public overload updates the field.
	 */
	private void findNewsByString(String searchText, boolean loadMore) {
		Logger.d(TAG, "findNewsByString" + searchText);
		if (getActivity() != null) {
			swipeLayout.setRefreshing(true);
			LoaderCommand loaderCommand = LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_FIND_NEWS);
			if (loaderCommand == null) {
				Logger.d(TAG, "activity != null");
				lastRequestId = ELoader.JOURNAL_FIND_NEWS;
				if (!loadMore && adapter != null) {
					adapter.clear();
					currentNewsCount = 0;
				}

				List<NameValuePair> pair = new ArrayList<>();
				// The search endpoint takes the text as "q", the page size as "count" and the
				// region as a "locations:" attribute, unlike the news feeds' proc_name parameters.
				pair.add(new BasicNameValuePair("q", searchText));

				pair.add(new BasicNameValuePair("obj", "news"));
				pair.add(new BasicNameValuePair("attrs", "locations:" + RegistrationManager.getInstance().getJournalRegion().getId()));
				pair.add(new BasicNameValuePair("skip", Integer.toString(currentNewsCount)));
				pair.add(new BasicNameValuePair("count", Integer.toString(LIMIT)));
				pair.add(new BasicNameValuePair("variations", "false"));
				Bundle bundle = new Bundle();
				bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shopapp.example/search/", pair));
				loaderCommand = new LoaderCommand();
				loaderCommand.setData(bundle).setLoaderCallback(findNewsCallback).setLoaderId(ELoader.JOURNAL_FIND_NEWS);
			}
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}

	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> findNewsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<>(getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				// The search loader is always destroyed under the fixed search id, not under the
				// finishing loader's own id.
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.JOURNAL_FIND_NEWS.getId());
				if (data.getException() != null) {
					if (data.getException() instanceof HiddenException) {

					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_FIND_NEWS, data));
					}
				} else {
					Logger.v(TAG, "result for find news" + data.getResult());
					LoaderCommandManager.getInstance().delLoaderCommand(ELoader.JOURNAL_FIND_NEWS);
					NewsSearchResultList searchResult = new NewsSearchResultList(data.getResult());
					if (lastRequestId != ELoader.JOURNAL_FIND_NEWS) {
						// The user chose another feed while the search was loading: it is dropped.
					} else if (searchResult.isOK()) {
						// A news adapter on screen is replaced by a search adapter, so results
						// from the two feeds are never mixed in one list.
						if (adapter == null || adapter.getCount() == 0 || adapter instanceof JournalNewsArrayAdapter) {
							DataCache.getInstance().put(ELoader.JOURNAL_FIND_NEWS, searchResult);
							adapter = new NewsSearchResultAdapter(getActivity(), 0, new ArrayList(searchResult.getList()));
							journalNewsListView.setAdapter(adapter);
						} else {
							NewsSearchResultList oldNewsList = (NewsSearchResultList) DataCache.getInstance().get(ELoader.JOURNAL_FIND_NEWS);
							// The cached search list is extended only when results are already
							// counted. Otherwise the cache is reset to this page, for example
							// after a refresh has set the count to 0.
							if (oldNewsList != null && currentNewsCount > 0) {
								oldNewsList.getList().addAll(searchResult.getList());
							} else {
								DataCache.getInstance().put(ELoader.JOURNAL_FIND_NEWS, searchResult);
							}
							for (NewsSearchResultObject searchRes : searchResult.getList()) {
								adapter.add(searchRes);
							}
							adapter.notifyDataSetChanged();
						}
						// Advances the search skip by the number of results in this page.
						currentNewsCount = currentNewsCount + searchResult.getList().size();
					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_LIST_MAIN_SCREEN, searchResult));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
			// Same as the news callback: only the spinner is stopped.
			swipeLayout.setRefreshing(false);
		}
	};
}
