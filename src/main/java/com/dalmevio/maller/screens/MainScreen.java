/*
 * Shows a pull-to-refresh grid of news items that are fetched page by page over HTTP, with a
 * banner pager child fragment above the grid and a share button in the top bar. loadNews builds a
 * paged request command and hands it to LoaderCommandManager. loadNewsCallback creates the loader
 * for that request, parses the reply into a NewsList, and appends the items to both the screen's
 * own list and the DataCache entry. The cached list lets a recreated view show the items again
 * without a new request. onRefresh empties the screen list, the adapter and the cached list before
 * loading again from offset zero.
 */
package com.dalmevio.maller.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.adapters.NewsGridViewAdapter;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.data.NewsList;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.screens.fragments.BannerPagerFragment;
import com.dalmevio.maller.updatelisteners.EndlessScrollListener;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainScreen extends BaseFragmentScreen implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = MainScreen.class.getSimpleName();

    /**
     * Page size, sent as the "limit" request parameter, so each page asks for at most 18 items.
     */
    private static final String LIMIT = "18";

    private SwipeRefreshLayout swipeLayout;

    private NewsGridViewAdapter adapter;

    /**
     * Backing list handed to the adapter; appending to this same instance and calling
     * notifyDataSetChanged is how new pages reach the grid.
     */
    private List<NewsObject> news = new ArrayList<NewsObject>();

    /**
     * Total item count reported by the server; -1 means no reply has been parsed yet, so loadNews
     * always lets the first request through.
     */
    private int newsCount = -1;

    private GridView journalsGridView;

    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loadNewsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            // The bundle is the one loadNews stores in the command, holding the URL and paging
            // parameters under "KEY_OBJECT".
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(),
                    object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // A detached fragment has no activity, so the whole result is ignored in that case.
            if (getActivity() != null) {

                swipeLayout.setRefreshing(false);

                // Every page uses this same loader id, so the finished loader is removed; under
                // standard LoaderManager rules, a kept loader would be reused for the next request
                // with that id.
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.NEWS_LIST_MAIN_SCREEN.getId());

                Logger.d(TAG, data.getResult());

                if (data.getException() == null) {

                    // The command is dropped only on success; after an exception it stays
                    // registered, and the next loadNews reuses it with its original skip value.
                    LoaderCommandManager.getInstance().delLoaderCommand(ELoader.NEWS_LIST_MAIN_SCREEN);

                    Log.e(TAG, "Parsing started");

                    NewsList result = new NewsList(data.getResult(), true);

                    Log.e(TAG, "Parsing finished");

                    if (result.isOK()) {
                        List<NewsObject> newsList = result.getList();
                        // Total count from this reply; loadNews compares it with news.size() to
                        // decide whether more pages exist.
                        newsCount = result.getCount();
                        if (newsList != null) {
                            NewsList oldNewsList = (NewsList) DataCache.getInstance().get(
                                    ELoader.NEWS_LIST_MAIN_SCREEN);
                            if (oldNewsList != null) {
                                // The cache list grows in step with news, so a recreated view sees
                                // every page loaded so far, not just the first.
                                oldNewsList.getList().addAll(newsList);
                            } else {
                                // The first page stores the whole parsed result; later pages only
                                // append to its list.
                                DataCache.getInstance().put(ELoader.NEWS_LIST_MAIN_SCREEN, result);
                            }

                            news.addAll(newsList);

                            // The adapter is created on the first successful page; later pages
                            // only notify it.
                            if (adapter == null) {
                                adapter = new NewsGridViewAdapter(getActivity(),
                                        R.layout.item_grid_image, news);
                                journalsGridView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    } else {
                        Logger.e(TAG, "is not OK");
                        getActivity().sendBroadcast(
                                ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_LIST_MAIN_SCREEN, result));
                    }
                } else {
                    // Errors wrapped as HiddenException are dropped without a broadcast.
                    if (!(data.getException() instanceof HiddenException)) {
                        getActivity().sendBroadcast(
                                ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_LIST_MAIN_SCREEN, data));
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
            swipeLayout.setRefreshing(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getBaseContainer(inflater);

        initClear();
        showLogo();
        showRightButton(R.drawable.topbar_icon_share, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.select_app)));
            }
        });

        RelativeLayout screenContainer = getScreenContainer();

        View screen = inflater.inflate(R.layout.main_screen_layout2, null);

        Fragment fragment = null;

        // After recreation the child manager already holds the banner under its tag, so adding it
        // again would create a duplicate.
        if (getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG) != null) {
            fragment = getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG);
        } else {
            fragment = new BannerPagerFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.framelayoutBanner, fragment, BannerPagerFragment.TAG).commit();
        }

        screenContainer.addView(screen);

        swipeLayout = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);

        journalsGridView = (GridView) screen.findViewById(R.id.journalsGridView);

        // Scrolling near the end asks for another page; the count check in loadNews stops requests
        // once every item is loaded.
        journalsGridView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNews();
            }
        });

        journalsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is passed to the details screen as a parcelable under
                // "news_object".
                NewsObject news = (NewsObject) parent.getItemAtPosition(position);

                Bundle bundle = new Bundle();
                bundle.putParcelable("news_object", news);

                NewsDetailsScreen fragment = new NewsDetailsScreen();
                fragment.setArguments(bundle);

                ((MainActivity) getActivity()).showScreen(fragment);
            }
        });

        return view;
    }

    @Override
    public void onRefresh() {
        // Emptying news resets the next request's skip to 0, and newsCount -1 lets the count check
        // pass.
        news.clear();
        newsCount = -1;
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        NewsList oldNewsList = (NewsList) DataCache.getInstance().get(ELoader.NEWS_LIST_MAIN_SCREEN);
        if (oldNewsList != null) {
            // The cached list is emptied in place, so the reloaded first page is appended to an
            // empty list, not after the old items.
            oldNewsList.getList().clear();
        }

        loadNews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter survives when only the view is recreated, so it is just attached to the new
        // grid.
        if (adapter != null) {
            journalsGridView.setAdapter(adapter);
        } else {

            NewsList newsList = (NewsList) DataCache.getInstance().get(ELoader.NEWS_LIST_MAIN_SCREEN);
            if (newsList != null) {
                // A copy of the cached list, so that news and the cache stay separate lists.
                news = new ArrayList<NewsObject>(newsList.getList());

                adapter = new NewsGridViewAdapter(getActivity(), R.layout.item_grid_image, news);
                journalsGridView.setAdapter(adapter);
            } else {
                // Nothing in memory or in the cache, so the first page is requested.
                loadNews();
            }
        }
    }

    @Override
    public void setData(Bundle data) {
    }

    // Requests the next page unless every known news item is already loaded.
    private void loadNews() {

        // Example: with newsCount 40 and 36 items loaded, 40 > 36 allows one more request; once 40
        // items are loaded, scrolling triggers nothing.
        if (newsCount == -1 || newsCount > news.size()) {
            // The spinner is turned on before the request and is turned off again in
            // onLoadFinished or onLoaderReset.
            swipeLayout.setRefreshing(true);
            LoaderCommand loaderCommand = LoaderCommandManager.getInstance().getLoaderCommand(
                    ELoader.NEWS_LIST_MAIN_SCREEN);

            // A command still registered from a failed request is resent as is; a new one is built
            // only when none exists.
            if (loaderCommand == null) {
                List<NameValuePair> newsPairs = new ArrayList<NameValuePair>();
                newsPairs.add(new BasicNameValuePair("proc_name", "get_journal_news"));
                newsPairs.add(new BasicNameValuePair("notext", "true"));
                // The offset is the number of items already shown; for example, after two full
                // pages skip is "36".
                newsPairs.add(new BasicNameValuePair("skip", Integer.toString(news.size())));
                newsPairs.add(new BasicNameValuePair("limit", LIMIT));

                Bundle bundle = new Bundle();
                bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity(
                        "http://api.shop-app.example/func/", newsPairs));

                loaderCommand = new LoaderCommand();
                loaderCommand.setData(bundle).setLoaderCallback(loadNewsCallback)
                        .setLoaderId(ELoader.NEWS_LIST_MAIN_SCREEN);
            }
            // The command carries the request bundle, loadNewsCallback and the loader id, so the
            // result arrives in onLoadFinished above.
            LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
        }

    }

}
