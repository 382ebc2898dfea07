/*
 * One class serves two modes, chosen in onCreateView by whether the arguments hold a hierarchy:
 * one category's company list, or the catalogue with search and four sub-tabs. createPage builds
 * each page when it is first shown and keeps it in pages. Because views outlive the screen's own
 * view, detached pulls a kept page out of its old parent before it is added again. The selected
 * tab and last query survive instance-state saving, and search either refreshes the search page or
 * rebuilds it.
 */
package com.dalmevio.maller.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesCatalogLayout;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesFavoritesLayout;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesListLayout;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesSearchLayout;
import com.dalmevio.maller.views.CompaniesCatalog.CompaniesTop10Layout;

/**
 * Root of the catalogue tab: a search field above four sub-tabs, the category tree, the top 10,
 * the favourites and the search results. Each sub-tab's layout is made (and loads) the first time
 * it is shown, and is kept while the screen lives, so coming back from a company finds it as it was.
 *
 * A category picked in the tree opens its companies in a new CompanyCatalogScreen pushed on the
 * tab's back stack (arguments "category_id", "category_name", "hierarchy"), so Back from the list
 * returns to the tree.
 */
public class CompanyCatalogScreen extends BaseFragmentScreen implements CompaniesCatalogLayout.OnCategorySelectListener {

    /**
     * Argument keys; the presence of HIERARCHY alone switches the screen to list mode.
     */
    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String HIERARCHY = "hierarchy";
    private static final String STATE_TAB = "state_tab";
    private static final String STATE_QUERY = "state_query";

    /**
     * Tab numbers index TAB_BUTTONS, pages and tabButtons alike, so their order must match.
     */
    private static final int TAB_TREE = 0;
    private static final int TAB_TOP10 = 1;
    private static final int TAB_FAVORITES = 2;
    private static final int TAB_SEARCH = 3;
    private static final int[] TAB_BUTTONS = {R.id.catalogTabTree, R.id.catalogTabTop10,
            R.id.catalogTabFavorites, R.id.catalogTabSearch};

    /**
     * Kept for the life of the fragment instance, which is longer than any one of its views.
     */
    private final View[] pages = new View[TAB_BUTTONS.length];
    private final View[] tabButtons = new View[TAB_BUTTONS.length];
    private int currentTab = TAB_TREE;
    /**
     * Last submitted search text. It stays null until the first search, and while it is null the
     * search tab shows a prompt instead of results.
     */
    private String query;
    private FrameLayout content;
    private EditText searchEdit;

    // company list mode
    private CategoryObject category;
    /**
     * Kept across view re-creation, like the pages, so the list is not loaded again on Back.
     */
    private CompaniesListLayout listLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tab and query so the re-created view reopens where it was.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(STATE_TAB, TAB_TREE);
            query = savedInstanceState.getString(STATE_QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        Bundle args = getArguments();
        if (args != null && args.containsKey(HIERARCHY)) {
            showCompanies(args);
        } else {
            showCatalog(inflater);
        }
        return baseContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
        outState.putString(STATE_QUERY, query);
    }

    @Override
    public void setData(Bundle bundle) {
    }

    @Override
    public void onCategorySelected(CategoryObject category, String hierarchy) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, category.getId());
        args.putString(CATEGORY_NAME, category.getName());
        args.putString(HIERARCHY, hierarchy);
        CompanyCatalogScreen screen = new CompanyCatalogScreen();
        screen.setArguments(args);
        // Handed straight to the new fragment to skip rebuilding it. If the system re-creates the
        // fragment, only the arguments remain, and showCompanies builds a CategoryObject from the
        // id.
        screen.category = category;
        hideKeyboard();
        ((MainActivity) getActivity()).showScreen(screen);
    }

    private void showCompanies(Bundle args) {
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        showHeaderText(args.getString(CATEGORY_NAME));
        // A layout built for an earlier activity, for example before a rotation, has a different
        // Context than getActivity(), so it is built again.
        if (listLayout == null || listLayout.getContext() != getActivity()) {
            if (category == null) {
                // Re-created from its arguments: the list needs only the category id.
                category = new CategoryObject(args.getString(CATEGORY_ID));
            }
            listLayout = new CompaniesListLayout(getActivity(), category, args.getString(HIERARCHY));
        }
        // A kept list layout may still sit in the old view's container; detached removes it first.
        getScreenContainer().addView(detached(listLayout), matchParent());
    }

    private void showCatalog(LayoutInflater inflater) {
        showHeaderText(getString(R.string.catalog_title));
        View screen = inflater.inflate(R.layout.company_catalog_screen, getScreenContainer(), false);
        getScreenContainer().addView(screen);
        content = (FrameLayout) screen.findViewById(R.id.catalogContent);

        searchEdit = (EditText) screen.findViewById(R.id.catalogSearchEdit);
        if (query != null) {
            searchEdit.setText(query);
        }
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's search action and a hardware Enter key trigger a search. For
                // a key event only ACTION_DOWN searches, so one press does not search on both down
                // and up, yet the event is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });
        screen.findViewById(R.id.catalogSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            tabButtons[i] = screen.findViewById(TAB_BUTTONS[i]);
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // Opens the saved tab, or the tree when the screen is shown for the first time.
        showTab(currentTab);
    }

    private void showTab(int tab) {
        // Builds a page that does not exist yet or that belongs to an earlier activity; otherwise
        // the kept page is reused.
        if (pages[tab] == null || pages[tab].getContext() != getActivity()) {
            pages[tab] = createPage(tab);
        }
        // Only one page is in the content frame at a time.
        content.removeAllViews();
        content.addView(detached(pages[tab]), matchParent());
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == tab);
        }
        currentTab = tab;
    }

    private View createPage(int tab) {
        switch (tab) {
            case TAB_TREE:
                CompaniesCatalogLayout tree = new CompaniesCatalogLayout(getActivity());
                tree.setOnCategorySelectListener(this);
                return tree;
            case TAB_TOP10:
                return new CompaniesTop10Layout(getActivity());
            case TAB_FAVORITES:
                return new CompaniesFavoritesLayout(getActivity());
            default:
                // Before any search, the search tab shows a prompt instead of a results layout.
                if (query == null) {
                    TextView prompt = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_view_empty_item, content, false);
                    prompt.setText(R.string.catalog_search_prompt);
                    return prompt;
                }
                CompaniesSearchLayout searchLayout = new CompaniesSearchLayout(getActivity());
                searchLayout.requestCompanies(query);
                return searchLayout;
        }
    }

    /**
     * Empty text puts an error on the field and leaves the query and the search page unchanged.
     */
    private void search() {
        String text = searchEdit.getText().toString().trim();
        if (text.length() == 0) {
            searchEdit.setError(getString(R.string.catalog_search_prompt));
            return;
        }
        hideKeyboard();
        query = text;
        // A search page built for this activity is reused and reloaded with the new query.
        // Otherwise the slot is cleared so that showTab builds a new one; for example, the prompt
        // TextView is replaced after the first search.
        if (pages[TAB_SEARCH] instanceof CompaniesSearchLayout && pages[TAB_SEARCH].getContext() == getActivity()) {
            ((CompaniesSearchLayout) pages[TAB_SEARCH]).requestCompanies(query);
        } else {
            pages[TAB_SEARCH] = null;
        }
        showTab(TAB_SEARCH);
    }

    private void hideKeyboard() {
        if (searchEdit != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /** A kept page still sits in the view tree of the screen's previous view: take it out. */
    private static View detached(View view) {
        // addView throws IllegalStateException for a view that already has a parent, so the old
        // parent must give it up first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private static ViewGroup.LayoutParams matchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
