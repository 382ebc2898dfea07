/*
 * Builds the journal screen: a left drawer holding an expandable category list, topped by header
 * rows for search, region choice, popular news and the printed edition. Every menu action goes
 * through onMenuItemSelected, which keeps one child fragment in R.id.content and either reuses it
 * or swaps it for a NewsFragment or a MagazinesListFragment before sending the request. Categories
 * come from the JSON asset "categories" and are bound in onActivityCreated. That relies on
 * onCreateView having already set categoriesList and drawerLayout. Popular news is loaded only on
 * a fresh start with no saved or existing content fragment.
 */
package com.dalmevio.maller.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.MenuAdapter;
import com.dalmevio.maller.data.CategoryList;
import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.data.JournalRegionObject;
import com.dalmevio.maller.screens.fragments.MagazinesListFragment;
import com.dalmevio.maller.screens.fragments.NewsFragment;
import com.dalmevio.maller.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class JournalMainScreen extends BaseFragmentScreen {

    /**
     * Used as the log tag and also as the key under which the content child fragment is saved in,
     * and restored from, the instance state bundle.
     */
    public static final String TAG = JournalMainScreen.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private View findButton;

    private EditText findNewsEditText;

    private MenuAdapter menuAdapter;


    private ExpandableListView categoriesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {

        Logger.d(TAG, "onCreateView");

        // The base container is what onCreateView returns; the journal layout itself goes into
        // getScreenContainer() below.
        View baseContainer = getBaseContainer(inflater);
        initClear();
        // The logo and the left button both toggle the drawer. They read drawerLayout only at
        // click time, and it is assigned right after the layout is inflated.
        showLogo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
            }
        });

        // Shares a fixed app text as plain text through the system chooser, so the user picks the
        // target app each time.
        showRightButton(R.drawable.topbar_icon_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.select_app)));
            }
        });

        RelativeLayout screenContainer = getScreenContainer();

        View screen = inflater.inflate(R.layout.journal_main_screen_menu, null);

        screenContainer.addView(screen);
        drawerLayout = (DrawerLayout) screen.findViewById(R.id.drawer_layout);

        showLeftButton(R.drawable.left_top_menu_1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
            }
        });

        // Header views appear above the category groups in the order they are added: search,
        // region, popular, printed version.
        categoriesList = (ExpandableListView) screen.findViewById(R.id.categoriesList);

        View findNews = inflater.inflate(R.layout.journal_news_find, null);
        findNewsEditText = (EditText) findNews.findViewById(R.id.findNewsEditText);
        findNewsEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter starts a search, so the matching ACTION_UP does
                // not run it twice. Returning true consumes that key press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Logger.d(TAG, "find selected");
                    // The text is passed as typed, so an empty field still issues a search with an
                    // empty string.
                    onMenuItemSelected(ELoader.JOURNAL_FIND_NEWS, findNewsEditText.getText().toString());
                    InputMethodManager in = (InputMethodManager) JournalMainScreen.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(findNewsEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    closeDrawer();
                    return true;
                }
                return false;
            }
        });
        findButton = findNews.findViewById(R.id.findButton);
        // Does the same three steps as the Enter key: search, hide the soft keyboard, close the
        // drawer.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(ELoader.JOURNAL_FIND_NEWS, findNewsEditText.getText().toString());
                InputMethodManager in = (InputMethodManager) JournalMainScreen.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(findNewsEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                closeDrawer();
            }
        });
        categoriesList.addHeaderView(findNews);

        // The region may be null, and then the row shows empty text. The text is set only here,
        // when the view is built.
        final JournalRegionObject region = RegistrationManager.getInstance().getJournalRegion();
        View cityView = inflater.inflate(R.layout.journal_news_city_item, null);
        TextView cityViewText = (TextView) cityView.findViewById(R.id.cityText);
        cityViewText.setText(region != null ? region.getName() : "");
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "request" string goes to AreaScreen as its argument, and the region screen
                // is pushed through MainActivity.
                Bundle bundle = new Bundle();
                bundle.putString("request","Выбор региона выпуска журнала");
                BaseFragmentScreen fragment = new AreaScreen();
                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).showScreen(fragment);
            }
        });
        categoriesList.addHeaderView(cityView);

        View popularNewsView = inflater.inflate(R.layout.journal_news_popular_item, null);
        popularNewsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the request, so the content list is visible when it
                // updates.
                closeDrawer();
                onMenuItemSelected(ELoader.JOURNAL_GET_NEWS_POPULAR, null);
            }
        });
        categoriesList.addHeaderView(popularNewsView);

        View printedVersionView = inflater.inflate(R.layout.journal_news_new_journals_item, null);
        printedVersionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                onMenuItemSelected(ELoader.GET_MAGAZINE_LIST, null);
            }
        });
        categoriesList.addHeaderView(printedVersionView);

        return baseContainer;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves whatever fragment currently fills R.id.content under TAG, so the child fragment
        // manager can bring back the same instance.
        getChildFragmentManager().putFragment(outState, TAG,
                getChildFragmentManager().findFragmentById(R.id.content));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content);
        // Loads only when there is no saved state and no content fragment yet. After a restore,
        // the restored fragment keeps its own list, and no popular request is sent.
        if (savedInstanceState == null && fragment == null) {
            Logger.d(TAG, "savedInstanceState == null");
            onMenuItemSelected(ELoader.JOURNAL_GET_NEWS_POPULAR, null);
        } else {
            Logger.d(TAG, "savedInstanceState != null");
        }

        // Built here rather than in onCreateView, but it needs categoriesList from onCreateView.
        // It reassigns the field that createCategories already sets.
        menuAdapter = createCategories();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void setData(Bundle bundle) {
        Logger.d(TAG, "setData called");

    }

    public void openCategory(String categoryId) {
        onMenuItemSelected(ELoader.JOURNAL_GET_NEWS_BY_CATEGORY, categoryId);
    }

    /**
     * Routes a menu request to the right content fragment. For GET_MAGAZINE_LIST, a non-null
     * content fragment that is not a NewsFragment is cast to MagazinesListFragment and asked to
     * refresh; otherwise a new magazine list replaces the content. Other requests reuse an
     * existing NewsFragment or replace the content with a new one. For example, a category tap
     * while magazines are shown creates a NewsFragment and then calls getNewsListByCategoryId(id).
     */
    public void onMenuItemSelected(ELoader request, String extraParam) {
        NewsFragment newsFragment;
        MagazinesListFragment magazinesListFragment;
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.content);

        if(request == ELoader.GET_MAGAZINE_LIST) {
            if(contentFragment != null && !(contentFragment instanceof  NewsFragment)) {
                magazinesListFragment = (MagazinesListFragment) contentFragment;
                magazinesListFragment.getMagazineList();
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content, new MagazinesListFragment());
                transaction.commit();
                // executePendingTransactions runs the replace at once instead of leaving it
                // queued, so the new fragment is in place when this method returns.
                getChildFragmentManager().executePendingTransactions();
            }
        } else {
            if (contentFragment != null && contentFragment instanceof NewsFragment) {
                newsFragment = (NewsFragment) contentFragment;
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                NewsFragment newFragment = new NewsFragment();
                transaction.replace(R.id.content, newFragment);
                transaction.commit();
                getChildFragmentManager().executePendingTransactions();
                // Read back through the manager after the synchronous commit, so the fragment now
                // attached to R.id.content gets the request.
                newsFragment = (NewsFragment) getChildFragmentManager().findFragmentById(R.id.content);
            }
            // Only three requests reach a fetch. Any other ELoader value leaves the NewsFragment
            // in place without sending a request. extraParam is null for popular news.
            switch (request) {
                case JOURNAL_GET_NEWS_BY_CATEGORY:
                    newsFragment.getNewsListByCategoryId(extraParam);
                    break;
                case JOURNAL_GET_NEWS_POPULAR:
                    Logger.d(TAG, "" + request);
                    newsFragment.getPopularNewsList();
                    break;
                case JOURNAL_FIND_NEWS:
                    newsFragment.findNewsByString(extraParam);
                    break;
            }
        }

    }

    /**
     * Reads the whole "categories" asset into a buffer sized by available(), decodes it as UTF-8
     * and returns the text. On IOException it prints the trace and returns null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = getActivity().getAssets().open("categories");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();

            return null;
        }
        return json;

    }

    /**
     * Parses the asset JSON into CategoryObject groups and children and binds them through
     * MenuAdapter. A tap on a group or a child closes the drawer and opens that item's category
     * id.
     */
    private MenuAdapter createCategories() {
        CategoryList categories = new CategoryList(loadJSONFromAsset());

        menuAdapter = new MenuAdapter(getActivity(), categoriesList, categories.getList());
        categoriesList.setAdapter(menuAdapter);

        categoriesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                closeDrawer();
                openCategory(((CategoryObject) parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).getId());
                return true;
            }
        });

        categoriesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                closeDrawer();
                openCategory(((CategoryObject) parent.getExpandableListAdapter().getGroup(groupPosition)).getId());
                // Returning true marks the group click as handled, so the list does not expand or
                // collapse the group on a tap.
                return true;
            }
        });

        return menuAdapter;
    }

}
