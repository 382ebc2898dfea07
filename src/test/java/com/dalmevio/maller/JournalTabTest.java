/*
 * Covers the journal tab of MainActivity. openJournal launches the app through
 * HomeTabTest.launchWithNews, switches to the second tab and waits for its news list; each test
 * then works the drawer, the news list, the region screen or the journal covers. The helpers ids,
 * journals and category read what the adapters hold rather than the rows drawn on screen.
 * openMenuRow taps the fixed header rows of the drawer menu. The test that changes the region sets
 * it back, and clears the cached magazine list, before ending.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static com.dalmevio.maller.HomeTabTest.current;
import static com.dalmevio.maller.HomeTabTest.pull;
import static com.dalmevio.maller.HomeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.adapters.JournalNewsArrayAdapter;
import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.data.JournalObject;
import com.dalmevio.maller.data.JournalRegionObject;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.data.NewsSearchResultObject;
import com.dalmevio.maller.screens.AreaScreen;
import com.dalmevio.maller.screens.JournalMainScreen;
import com.dalmevio.maller.screens.NewsDetailsScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The journal tab: its drawer, popular news of the journal region, news by category, news search,
 * the journal region, printed journals, sharing, and a failed journal request sent again by Retry.
 * The region is Волгоград (970755) unless a test chooses another.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTabTest {

	@After
	public void closeTheApp() {
		AppHost.close();
	}

	/**
	 * The drawer menu begins with four header rows, so category groups start at position 4, where
	 * "Мода" is.
	 */
	private static final int HEADERS = 4;

	@Test
	public void theDrawerOpensAndClosesFromTheLogoAndTheLeftButton() {
		MainActivity activity = openJournal();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.categoriesList);
		// Closed at first: the category list is not shown.
		assertFalse(menu.isShown());
		// Both the left button and the logo toggle the drawer: the first click opens it and the
		// second closes it.
		for (int button : new int[] { R.id.leftButton, R.id.headerLogoContainer }) {
			activity.findViewById(button).performClick();
			waitFor(() -> true);
			assertTrue(drawer.isDrawerOpen(Gravity.LEFT) && menu.isShown());
			activity.findViewById(button).performClick();
			// The close is waited for through the menu's visibility before the drawer state is
			// checked.
			waitFor(() -> !menu.isShown());
			assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		}
	}

	@Test
	public void popularNewsOfTheRegionPageRefreshAndOpen() {
		MainActivity activity = openJournal();
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		// The region's most popular news, 6014, heads the list.
		assertEquals("6014", ids(list).get(0));
		ViewGroup banners = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.framelayoutBanner)).getChildAt(0);
		waitFor(() -> banners.getChildCount() > 0);
		// Selecting row 14, the last of the first 15, loads the next page, for 30 in all.
		list.setSelection(14);
		waitFor(() -> ids(list).size() > 15);
		assertEquals(30, ids(list).size());
		list.setSelection(0);
		waitFor(() -> true);
		// Pulled at the top, the list reloads only its first page of 15.
		pull(activity.findViewById(R.id.swipe_container));
		waitFor(() -> ids(list).size() > 0);
		assertEquals(15, ids(list).size());

		// The first row after the refresh opens its news in NewsDetailsScreen.
		list.getChildAt(0).performClick();
		waitFor(() -> text(activity, R.id.newsTitleText).length() > 0);
		assertTrue(current(activity) instanceof NewsDetailsScreen);
		assertEquals("Спа-выходные: лучшие предложения города", text(activity, R.id.newsTitleText));
	}

	@Test
	public void aCategoryOfTheDrawerShowsItsNews() {
		MainActivity activity = openJournal();
		activity.findViewById(R.id.leftButton).performClick();
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.categoriesList);
		// More rows than the headers means the categories have arrived.
		waitFor(() -> menu.getChildCount() > HEADERS);
		// Five category rows follow the headers before any group is expanded.
		assertEquals(HEADERS + 5, menu.getCount());
		assertEquals("Мода", category(menu, HEADERS));
		menu.getChildAt(HEADERS).findViewById(R.id.menuItem_expandButton).performClick();
		assertEquals("Мужская мода", category(menu, HEADERS + 2));

		// Picking the category loads its three news into the list and closes the drawer.
		menu.performItemClick(null, HEADERS + 2, 0);
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		waitFor(() -> ids(list).contains("6007"));
		assertEquals(Arrays.asList("6007", "6006", "6005"), ids(list));
		assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

		activity.findViewById(R.id.leftButton).performClick();
		assertEquals("Красота и здоровье", category(menu, HEADERS + 3));
		menu.performItemClick(null, HEADERS + 3, 0);
		waitFor(() -> ids(list).contains("6015"));
		assertEquals(Arrays.asList("6015", "6014", "6013", "6011", "6010"), ids(list));

		// A category chosen while the popular news are still loading shows that category alone.
		activity.findViewById(R.id.leftButton).performClick();
		// Header row 2 starts the popular news loading, and a category is picked right after. The
		// wait lasts until neither loader has a command left, so the list is checked only after
		// both requests have ended.
		menu.getChildAt(2).performClick();
		menu.performItemClick(null, HEADERS + 2, 0);
		waitFor(() -> LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_GET_NEWS_POPULAR) == null
				&& LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_GET_NEWS_BY_CATEGORY) == null);
		assertEquals(Arrays.asList("6007", "6006", "6005"), ids(list));
	}

	@Test
	public void searchFromTheDrawerFindsNewsThatOpenById() {
		MainActivity activity = openJournal();
		activity.findViewById(R.id.leftButton).performClick();
		EditText field = (EditText) activity.findViewById(R.id.findNewsEditText);
		field.setText("спа");
		// Enter in the field starts the search, just as the find button does later.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		// This query has a single match.
		waitFor(() -> ids(list).equals(Arrays.asList("6014")));
		// the short list asks for a next page at once; a search typed while it loads would rerun it
		waitFor(() -> LoaderCommandManager.getInstance().getLoaderCommand(ELoader.JOURNAL_FIND_NEWS) == null);

		activity.findViewById(R.id.leftButton).performClick();
		field.setText("скидки");
		// The find button runs the same search; this query has three matches.
		activity.findViewById(R.id.findButton).performClick();
		waitFor(() -> ids(list).size() == 3);
		assertEquals(Arrays.asList("6039", "6038", "6033"), ids(list));
		// Search results open the full news, looked up by their resource id.
		list.getChildAt(0).performClick();
		waitFor(() -> text(activity, R.id.newsTitleText).length() > 0);
		assertEquals("Весенние скидки в ресторанах города", text(activity, R.id.newsTitleText));
	}

	@Test
	public void theChosenRegionIsStoredShownAndFollowed() {
		MainActivity activity = openJournal();
		activity.findViewById(R.id.leftButton).performClick();
		// Row 3 opens the printed journals of the current region: 5001 and 5002 for Волгоград.
		openMenuRow(activity, 3);
		GridView volgograd = (GridView) activity.findViewById(R.id.coversGridView);
		waitFor(() -> volgograd.getAdapter() != null);
		assertEquals("5001 5002", journals(volgograd));
		activity.findViewById(R.id.leftButton).performClick();
		// Row 1 opens the region screen.
		openMenuRow(activity, 1);
		waitFor(() -> true);
		assertTrue(current(activity) instanceof AreaScreen);
		assertEquals(AreaScreen.JOURNAL_REGION, text(activity, R.id.headerText));
		ListView regions = (ListView) activity.findViewById(R.id.regions_list);
		// Two regions are listed, and typing "мос" filters them down to one.
		waitFor(() -> regions.getCount() == 2);
		((EditText) activity.findViewById(R.id.search_edit)).setText("мос");
		waitFor(() -> regions.getCount() == 1);
		// Choosing the region returns to JournalMainScreen, stores the id 970756 in the default
		// shared preferences, shows the region's name and reloads the news, 14 of them for this
		// region.
		regions.performItemClick(regions.getChildAt(0), 0, 0);

		assertTrue(current(activity) instanceof JournalMainScreen);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().containsValue("970756"));
		assertEquals("Москва", text(activity, R.id.cityText));
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		waitFor(() -> ids(list).size() > 0);
		assertEquals(14, ids(list).size());
		activity.findViewById(R.id.leftButton).performClick();
		// The printed journals now follow the new region, and only 5003 is listed.
		openMenuRow(activity, 3);
		GridView covers = (GridView) activity.findViewById(R.id.coversGridView);
		waitFor(() -> covers.getAdapter() != null);
		assertEquals("5003", journals(covers));

		// Restores Волгоград and puts null in the cache under the magazine list key, so that the
		// journals cached for Москва are not shown to a later test.
		RegistrationManager.getInstance().setJournalRegion(new JournalRegionObject("970755", "Волгоград"));
		DataCache.getInstance().put(ELoader.GET_MAGAZINE_LIST, null);
	}

	@Test
	public void printedJournalsNewestFirstRefreshAndOpen() {
		MainActivity activity = openJournal();
		activity.findViewById(R.id.leftButton).performClick();
		openMenuRow(activity, 3);
		GridView covers = (GridView) activity.findViewById(R.id.coversGridView);
		waitFor(() -> covers.getAdapter() != null);
		// The adapter in place before the pull. A different one set afterwards shows that the list
		// was reloaded.
		ListAdapter shown = covers.getAdapter();
		pull(activity.findViewById(R.id.swipe_container));
		waitFor(() -> covers.getAdapter() != shown);
		assertEquals("5001 5002", journals(covers));

		// Item 1 is 5002. The click starts PrintedVersionActivity with that JournalObject under
		// KEY_OBJECT, which PrintedJournalTest builds the same way.
		covers.performItemClick(null, 1, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintedVersionActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("5002", ((JournalObject) reader.getParcelableExtra("KEY_OBJECT")).getId());
	}

	@Test
	public void theAppIsSharedFromTheHeader() {
		MainActivity activity = openJournal();
		activity.findViewById(R.id.rightButton).performClick();
		assertEquals(activity.getString(R.string.share_app), HomeTabTest.sharedText(activity));
	}

	@Test
	public void retrySendsTheFailedJournalRequestAgain() throws Exception {
		MainActivity activity = openJournal();
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		// The same two failures as in the home tab's retry test, this time seen by the journal
		// list.
		HomeTabTest.failNext("get_journal_news", 2);
		pull(activity.findViewById(R.id.swipe_container));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// While the failure alert is shown, ids finds nothing, since the list shows its empty row.
		assertEquals(0, ids(list).size());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ids(list).size() > 0);
		// Retry brings back the first page: 15 news, with 6014 first.
		assertEquals(15, ids(list).size());
		assertEquals("6014", ids(list).get(0));
	}

	/** Launches the app and opens the journal tab once its popular news have come. */
	static MainActivity openJournal() {
		// The home tab's grid has loaded before the tab switch, so only the journal list is waited
		// on afterwards.
		MainActivity activity = HomeTabTest.launchWithNews();
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		waitFor(() -> true);
		ListView list = (ListView) activity.findViewById(R.id.journalNewsListView);
		waitFor(() -> ids(list).size() > 0);
		return activity;
	}

	/** Taps a row of the drawer's header: 1 the journal region, 3 the printed journals. */
	static void openMenuRow(MainActivity activity, int row) {
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.categoriesList);
		// getChildAt counts only the rows drawn, so the wait lasts until the wanted row exists.
		waitFor(() -> menu.getChildCount() > row);
		menu.getChildAt(row).performClick();
		waitFor(() -> true);
	}

	/** The ids of the news a list shows (none while it loads or shows its empty row). */
	static List<String> ids(ListView list) {
		ListAdapter rows = list.getAdapter();
		List<String> ids = new ArrayList<>();
		// The loop stops at once when there is no adapter or when the first row is of EMPTY_TYPE.
		// A loading or empty list therefore gives an empty list instead of the placeholder row.
		for (int i = 0; rows != null && rows.getItemViewType(0) != JournalNewsArrayAdapter.EMPTY_TYPE && i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			// Popular and category lists hold NewsObject; search results hold
			// NewsSearchResultObject, whose id is its resource id.
			ids.add(row instanceof NewsObject ? ((NewsObject) row).getId() : ((NewsSearchResultObject) row).getResourceId());
		}
		return ids;
	}

	static String journals(GridView covers) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < covers.getCount(); i++) {
			// Ids are joined by single spaces, as in "5001 5002", so a whole grid compares in one
			// assertEquals.
			ids.append(i > 0 ? " " : "").append(((JournalObject) covers.getItemAtPosition(i)).getId());
		}
		return ids.toString();
	}

	static String category(ExpandableListView menu, int position) {
		// Group and child positions alike resolve to a CategoryObject.
		return ((CategoryObject) menu.getItemAtPosition(position)).getName();
	}
}
