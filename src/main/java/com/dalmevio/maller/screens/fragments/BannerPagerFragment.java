/*
 * Shows a horizontally paged banner strip whose height keeps the 640:276 ratio of the server
 * images at full screen width. A Timer advances the page every five seconds and wraps to the first
 * page. Banners come either from a list of photo strings passed in the arguments under
 * BANNERS_URL, or from a request queued on LoaderCommandManager whose callback parses a
 * BannerList, caches it in DataCache and builds the adapter. The selected page index is kept in
 * position, saved with the instance state and restored when loaded data arrives.
 */
package com.dalmevio.maller.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.adapters.BannersPagerAdapter;
import com.dalmevio.maller.data.BannerList;
import com.dalmevio.maller.data.BannerObject;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.views.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BannerPagerFragment extends Fragment {

    private ViewPager bannersPager;
    private List<BannerObject> banners;
    private BannersPagerAdapter adapter;

    /**
     * Created anew in each onCreateView and cancelled in onDestroyView, so only one auto-scroll
     * schedule runs per view.
     */
    private Timer timer;

    public static final String TAG = BannerPagerFragment.class.getSimpleName();
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Updated by the page listener, written in onSaveInstanceState, read back in onCreate and
     * applied once network banners load.
     */
    private int position = 0;

    //we need to know aspect ratio, so we need to now image size at server
    private static final int BANNER_SIZE[] = {640, 276};

    /**
     * Falls back to 480 pixels while the fragment has no activity, so the sizing in
     * onActivityCreated still gets a width.
     */
    private int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        int screenWidth = 480;

        if(getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
        }

        return screenWidth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The pager is built in code and returned as the whole view; onActivityCreated later sizes
        // it through its layout params.
        bannersPager = new ViewPager(getActivity());
        bannersPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                position = i;
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        timer = new Timer();
        final Runnable scrollBannerRunnable = new Runnable() {
            public void run() {
                if(bannersPager != null && adapter != null) {
                    // Wraps around: with three banners on index 2, 2+1 >= 3 sends the pager back
                    // to 0. While no adapter is set, the runnable does nothing.
                    if(bannersPager.getCurrentItem()+1 >= adapter.getCount()) {
                        bannersPager.setCurrentItem(0, true);
                    } else {
                        bannersPager.setCurrentItem(bannersPager.getCurrentItem()+1, true);
                    }
                }
            }
        };

        // TimerTask runs on the Timer's own thread, so the page change is posted to the UI thread.
        // The first run comes after 5000 ms, then one every 5000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(scrollBannerRunnable);
            }
        }, 5000, 5000);

        // Replaces the pager's private mScroller field with a FixedSpeedScroller by reflection. If
        // the field is missing or cannot be set, the exception is swallowed and the pager keeps
        // its own scroller.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(bannersPager.getContext());
            mScroller.set(bannersPager, scroller);
        } catch(NoSuchFieldException ne) {
        } catch(IllegalArgumentException ie) {
        } catch(IllegalAccessException ae) {
        }

        return bannersPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // E.g. a 1080-pixel screen gives 1080/640 = 1.6875, and 1.6875 * 276 = 465.75, cut to a
        // height of 465.
        float bannerWidth = getScreenWidth();
        float aspectRatio = bannerWidth / BANNER_SIZE[0];
        float bannerHeight = aspectRatio * BANNER_SIZE[1];

        ViewGroup.LayoutParams lp = bannersPager.getLayoutParams();
        lp.width = (int)bannerWidth;
        lp.height = (int) bannerHeight;
        bannersPager.setLayoutParams(lp);

        // If arguments are present, only they are used: a missing list there means nothing is
        // shown and no request is made.
        if(getArguments() != null) {
            ArrayList<String> banners = getArguments().getStringArrayList(BANNERS_URL);
            if (banners != null) {
                showBanners(banners);
            }
        } else {
            loadBanners();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only the page index; the banners themselves are reloaded.
        outState.putInt(STATE_POSITION, position);
    }

    @Override
    public void onDestroyView() {
        // Stops the auto-scroll before the view goes, so later ticks do not touch a stale pager.
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * The requested format matches the BANNER_SIZE dimensions used for sizing. The request is
     * queued on LoaderCommandManager under ELoader.MAIN, and loadBannersCallback handles the
     * result.
     */
    private void loadBanners() {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("proc_name", "get_banners"));
        params.add(new BasicNameValuePair("place", "18"));
        params.add(new BasicNameValuePair("format", "640x276"));
        params.add(new BasicNameValuePair("location", "84562"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.catalog-service.example/func/", params));
        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle).setLoaderCallback(loadBannersCallback).setLoaderId(ELoader.MAIN);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loadBannersCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            // Wraps the bundle carrying the BaseUrlParamsEntity in an HttpGetObject run by
            // AsyncBaseLoader.
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult result) {
            // Results arriving after the fragment has lost its activity are ignored.
            if (getActivity() != null) {
                // Destroys the finished loader so the ELoader.MAIN id can be used again for the
                // next request.
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.MAIN.getId());
                Logger.v(TAG, "banners result " + result.getResult());

                if(result.getException() != null) {
                    // On a failed request, the command for ELoader.MAIN is handed back to
                    // LoaderCommandManager with the error message.
                    LoaderCommandManager.getInstance().restartCommand(ELoader.MAIN, result.getException().getMessage());
                } else {
                    BannerList bannerList = new BannerList(result.getResult());

                    if(bannerList.isOK()) {
                        try {
                            List<BannerObject> banners = bannerList.getList();

                            if(banners != null) {
                                // Storing the banners and setting the adapter is what lets the
                                // auto-scroll runnable start paging.
                                BannerPagerFragment.this.banners = banners;

                                DataCache.getInstance().put(ELoader.MAIN, bannerList);

                                adapter = new BannersPagerAdapter(getActivity(), BannerPagerFragment.this.banners);
                                bannersPager.setAdapter(adapter);

                                // Restores the saved page only if it still exists, e.g. a saved
                                // index 4 with three banners leaves the pager on its first page.
                                if(position < adapter.getCount()) {
                                    bannersPager.setCurrentItem(position);
                                }
                            }
                        } catch (NullPointerException ne) {
                            Logger.e(TAG, ne);
                        }
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
        }
    };

    /**
     * Wraps each string as the photo of a new BannerObject. Unlike the network path, the saved
     * position is not applied; a non-empty list always starts on page 0.
     */
    private void showBanners(ArrayList<String> cachedBanners) {
        List<BannerObject> banners = new ArrayList<BannerObject>();

        for(int i = 0; i < cachedBanners.size(); i++) {
            BannerObject object = new BannerObject();
            object.setPhoto(cachedBanners.get(i));
            banners.add(object);
        }
        bannersPager.setAdapter(adapter = new BannersPagerAdapter(getActivity(), banners));
        if(adapter.getCount() > 0) {
            bannersPager.setCurrentItem(0);
        }
    }

    /**
     * Argument key for an ArrayList of banner photo strings; when arguments are set, it replaces
     * the network request.
     */
    public static final String BANNERS_URL ="BANNERS_URL";
}
