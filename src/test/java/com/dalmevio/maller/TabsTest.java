/*
 * Launches the app and checks that the tab content starts on MainScreen with its news grid filled.
 * It then taps tab buttons 1 to 4 in turn and checks the container's current screen after each
 * tap, with tab 0 being the home tab.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TabWidget;

import com.dalmevio.maller.screens.CompanyCatalogScreen;
import com.dalmevio.maller.screens.JournalMainScreen;
import com.dalmevio.maller.screens.MainScreen;
import com.dalmevio.maller.screens.ProfileTabScreen;
import com.dalmevio.maller.screens.containers.BaseContainerFragment;
import com.dalmevio.maller.vuforia_module.ScannerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on the home tab, and a tap on each tab button shows that tab's root screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@After
	public void closeTheApp() {
		AppHost.close();
	}

	@Test
	public void eachTabShowsItsRootScreen() {
		MainActivity activity = AppHost.launch();
		assertTrue(current(activity) instanceof MainScreen);
		GridView news = (GridView) activity.findViewById(R.id.journalsGridView);
		waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);

		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		// roots[i] belongs to tab i + 1, so together with the home tab these cover all five tabs
		// counted above.
		Class<?>[] roots = { JournalMainScreen.class, ScannerFragment.class, CompanyCatalogScreen.class,
				ProfileTabScreen.class };
		for (int i = 0; i < roots.length; i++) {
			tabs.getChildTabViewAt(i + 1).performClick();
			waitFor(() -> true);
			assertEquals(roots[i], current(activity).getClass());
		}
	}

	private static Object current(MainActivity activity) {
		// Casts the fragment in tabcontent to BaseContainerFragment, so any other fragment there
		// fails the test with a ClassCastException.
		return ((BaseContainerFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent)).getCurrScreen();
	}
}
