/*
 * Drives the app end to end through the catalogue tab and the company screen, with AppHost
 * launching a new MainActivity and running the main looper until the server's answers arrive.
 * Views are found by their visible text with shown(), which walks the current tab screen's view
 * tree, and tap() sends taps on list rows through the ListView's item click. Besides the app's own
 * requests, login() and fail() call the server directly, the latter to make a later request fail
 * so that error alerts and retries can be exercised. A test's state lives in the activity field,
 * replaced on each launch, and in app singletons such as DataCache and RegistrationManager.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.screens.AboutCompanyScreen;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.containers.BaseContainerFragment;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The catalogue tab and the company screen, each job from MainActivity against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyCatalogTest {

	@After
	public void closeTheApp() {
		// Runs after every test, including failed ones, so the next test's looper starts without
		// this app's pending work.
		AppHost.close();
	}

	/**
	 * Replaced by each launch; screen(), next() and the other helpers read it, so they always act
	 * on the app started last.
	 */
	private MainActivity activity;

	/** Each test starts as a fresh process would: nobody signed in, nothing cached. */
	@Before
	public void freshProcess() {
		// AppHost.launch resets only the instances of RegistrationManager, LoaderCommandManager
		// and DialogManager, so DataCache would otherwise still hold the top-10 and favourites
		// lists of an earlier test.
		DataCache.getInstance().put(ELoader.COMPANIES_TOP_10, null);
		DataCache.getInstance().put(ELoader.COMPANIES_FAVORITES, null);
	}

	@Test
	public void categoryTreeOpensCompaniesOfACategory() {
		openCatalog();
		waitFor(() -> shown("Одежда и обувь") != null);
		// A category's children stay hidden until its "+" is tapped.
		assertNull(shown("Обувь"));
		// a second category opened before the first one's answer: its own children are shown
		plus("Красота и здоровье");
		// The second "+" goes out before the first category's answer, and the wait below then
		// requires this category's own child to appear.
		plus("Одежда и обувь");
		waitFor(() -> shown("Обувь") != null);
		tap(shown("Обувь"));
		waitFor(() -> shown("Детский мир") != null);
		assertNotNull(shown("Одежда и обувь / Обувь"));
		// Five rows is the number of companies the server holds for this subcategory.
		assertEquals(5, list().getCount());
		activity.onBackPressed();
		// A condition that is already true still idles the main looper once, which applies the
		// back navigation.
		waitFor(() -> true);
		plus("Одежда и обувь");
		// After going back the subcategory row is still open, so this second tap on "+" folds it
		// away.
		assertNull(shown("Обувь"));

		tap(shown("Одежда и обувь"));
		// The first page holds ten companies; selecting row 9, the last, loads the next page,
		// which here adds one more.
		waitFor(() -> list().getCount() == 10);
		list().setSelection(9);
		waitFor(() -> list().getCount() == 11);
		list().setSelection(0);
		pull();
		// The pull reloads from the first page, so the list drops back to ten rows.
		waitFor(() -> list().getCount() == 10);
		activity.onBackPressed();
		waitFor(() -> true);
		assertNotNull(shown("Каталог компаний"));
	}

	@Test
	public void top10RefreshesFromTheServer() {
		openCatalog();
		tap(shown("Топ-10"));
		waitFor(() -> list().getCount() == 10);
		View first = list().getChildAt(0);
		String name = text(first, R.id.companyListItem_name);
		int views = Integer.parseInt(text(first, R.id.companyListItem_viewsCount));
		tap(first);
		waitFor(() -> current() instanceof AboutCompanyScreen && shown(name) != null);
		activity.onBackPressed();
		waitFor(() -> true);
		pull();
		// Opening the company counted one view on the server, so the refreshed first row shows
		// views + 1, as long as that company stays first.
		waitFor(() -> Integer.parseInt(text(list().getChildAt(0), R.id.companyListItem_viewsCount)) == views + 1);

		// The app is opened twice more in the same process: the cached list shown first is still ten.
		for (int i = 0; i < 2; i++) {
			// Each relaunch resets the app's singletons but not DataCache, so the top-10 list
			// cached by the earlier load is shown at once.
			openCatalog();
			// performClick skips tap()'s looper idle, so the count below is read before any server
			// answer.
			shown("Топ-10").performClick();
			assertEquals(10, list().getCount());
			Object cached = list().getItemAtPosition(0);
			// Compares references: the wait ends when the server's fresh list replaces the cached
			// item object.
			waitFor(() -> list().getItemAtPosition(0) != cached);
		}
	}

	@Test
	public void favouritesArePagedAndShownOnce() throws Exception {
		// With no account the server refuses, and the app shows its message and carries on.
		openCatalog();
		tap(shown("Избранное"));
		AlertDialog refusal = shownAlert();
		// The app shows the server's refusal text in an alert; after it is dismissed, Top-10 still
		// loads.
		assertEquals("Требуется авторизация: войдите или зарегистрируйтесь", message());
		refusal.dismiss();
		tap(shown("Топ-10"));
		waitFor(() -> list().getCount() == 10);

		// Launched again before login() so that the user is stored in the new RegistrationManager
		// instance.
		activity = AppHost.launch();
		login("maria", "secret2");
		openTab(3);
		tap(shown("Избранное"));
		waitFor(() -> list().getCount() == 10);
		assertEquals("Квест «Замок»", text(list().getChildAt(1), R.id.companyListItem_name));
		// Every row in this list is a favourite, so its favourite marker is selected.
		assertTrue(list().getChildAt(0).findViewById(R.id.companyListItem_favorite).isSelected());
		list().setSelection(9);
		waitFor(() -> list().getCount() == 11);

		// The app is opened again in the same process.
		activity = AppHost.launch();
		openTab(3);
		tap(shown("Избранное"));
		waitFor(() -> list().getCount() == 10);
		list().setSelection(9);
		waitFor(() -> list().getCount() == 11);
	}

	@Test
	public void searchIsPaged() {
		openCatalog();
		search("режим работы");
		waitFor(() -> list().getCount() == 10);
		list().setSelection(9);
		// With more matches than one page, the second page brings the list to twenty rows.
		waitFor(() -> list().getCount() == 20);
		// a new search sent before the last one's answer
		((EditText) screen().findViewById(R.id.catalogSearchEdit)).setText("режим работы");
		screen().findViewById(R.id.catalogSearchButton).performClick();
		// The wait below needs only the second query's two results, so the earlier query's answer
		// must not replace them.
		search("кофе");
		waitFor(() -> list().getCount() == 2 && shown("Кофейня на Мира") != null);
	}

	@Test
	public void companyDetailsAndItsIntents() {
		openCompany("Модный квартал");
		waitFor(() -> shown("Весенняя коллекция супер!") != null);
		assertTrue(shadowOf((WebView) screen().findViewById(R.id.aboutCompanyScreen_companyInfoText))
				.getLastLoadDataWithBaseURL().data.contains("Женская одежда европейских марок"));
		assertNotNull(current().getChildFragmentManager().findFragmentById(R.id.aboutCompanyScreen_banner));
		ImageView logo = (ImageView) screen().findViewById(R.id.aboutCompanyScreen_logo);
		// The test takes a square drawable as the sign that the company's logo has been loaded.
		waitFor(() -> logo.getDrawable().getIntrinsicWidth() == logo.getDrawable().getIntrinsicHeight());
		waitFor(() -> text(screen(), R.id.aboutCompanyScreen_taxiTitle).length() > 0);
		assertEquals("г. Волгоград, пр. Ленина, 54", text(screen(), R.id.aboutCompanyScreen_taxiTitle));

		shown("+7 (8442) 23-45-67").performClick();
		// next() takes the next started activity off Robolectric's queue, so each click here must
		// start exactly one.
		assertEquals("tel:+7 (8442) 23-45-67", next().getData().toString());
		shown("info@firm1.example").performClick();
		assertEquals("info@firm1.example", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shown("http://vk.example/firm1").performClick();
		assertEquals("http://vk.example/firm1", next().getData().toString());
		screen().findViewById(R.id.aboutCompanyScreen_tweetButton).performClick();
		assertEquals("Советую заглянуть: Модный квартал http://firm1.example,http://vk.example/firm1",
				chosen().getStringExtra(Intent.EXTRA_TEXT));

		screen().findViewById(R.id.aboutCompanyScreen_taxiButton).performClick();
		waitFor(() -> shown("Такси «Волга»: +7 (8442) 55-55-55") != null);
		screen().findViewById(R.id.aboutCompanyScreen_getTaxiButton).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries the taxi number with its spaces, brackets and dashes removed.
		assertEquals("tel:+78442555555", call.getData().toString());
	}

	@Test
	public void registeredUserActsOnACompany() throws Exception {
		activity = AppHost.launch();
		login("ivan", "secret1");
		openTab(3);
		// Taps on the screen before the company has loaded (here its loads fail) do nothing.
		search("Сапожок");
		waitFor(() -> shown("Сапожок") != null);
		// The failure is set on the company's own path, whose id comes from the first search
		// result, with the parameters as given.
		fail("/" + ((CompanyObject) list().getItemAtPosition(0)).getId() + "/&times=2");
		tap(shown("Сапожок"));
		AlertDialog failed = shownAlert();
		for (int id : new int[] { R.id.aboutCompanyScreen_addToFavoritesButton, R.id.aboutCompanyScreen_subscribeToNewsButton,
				R.id.aboutCompanyScreen_likeButton, R.id.aboutCompanyScreen_placeButton }) {
			// These taps come while the failed load's alert is up; none of them may start a
			// request or change the screen.
			screen().findViewById(id).performClick();
		}
		// After the positive button of the failure alert, the company is expected to load.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shown("Сапожок") != null && shown("Добавить в избранное") != null);
		View favourite = screen().findViewById(R.id.aboutCompanyScreen_addToFavoritesButton);
		favourite.performClick();
		waitFor(() -> shown("Удалить из избранного") != null);
		// Each second tap on a toggle button undoes the first, and the button's label follows the
		// server's answer.
		favourite.performClick();
		waitFor(() -> shown("Добавить в избранное") != null);
		screen().findViewById(R.id.aboutCompanyScreen_subscribeToNewsButton).performClick();
		waitFor(() -> shown("Отписаться от новостей") != null);
		screen().findViewById(R.id.aboutCompanyScreen_subscribeToNewsButton).performClick();
		waitFor(() -> shown("Подписаться на новости") != null);
		screen().findViewById(R.id.aboutCompanyScreen_likeButton).performClick();
		waitFor(() -> screen().findViewById(R.id.aboutCompanyScreen_rateResultLayout).isShown());

		screen().findViewById(R.id.aboutCompanyScreen_addCommentBottomButton).performClick();
		waitFor(() -> true);
		((EditText) screen().findViewById(R.id.dialogCommentMessage)).setText("Быстро починили сапоги.");
		screen().findViewById(R.id.buttonSend).performClick();
		// Sending the comment returns to the company screen, which then lists the new comment.
		waitFor(() -> current() instanceof AboutCompanyScreen && shown("Быстро починили сапоги.") != null);
		// The company loaded again from the server carries the vote.
		waitFor(() -> screen().findViewById(R.id.aboutCompanyScreen_rateResultLayout).isShown());
	}

	@Test
	public void unregisteredUserGetsTheRegistrationWarning() {
		openCompany("Модный квартал");
		screen().findViewById(R.id.aboutCompanyScreen_addToFavoritesButton).performClick();
		// With no user signed in, the favourites button shows the registration warning instead of
		// calling the server.
		assertEquals(activity.getString(R.string.registration_warning), message());
	}

	@Test
	public void retryAfterAFailedListLoadsIt() throws IOException {
		openCatalog();
		waitFor(() -> shown("Развлечения") != null);
		// The next request for the category's company list fails, so the tap below brings up the
		// error alert.
		fail("/func/&proc_name=get_positions");
		tap(shown("Развлечения"));
		retry();
		waitFor(() -> shown("Квест «Замок»") != null);

		activity.onBackPressed();
		waitFor(() -> true);
		// The same check for search: the first search request fails and the retry loads it.
		fail("/search/");
		search("боулинг");
		retry();
		waitFor(() -> shown("Страйк") != null);
	}

	@Test
	public void aNotificationOpensItsCompany() throws Exception {
		activity = AppHost.launch();
		login("ivan", "secret1");
		openTab(4);
		ListView notifications = (ListView) screen().findViewById(R.id.notificationsListView);
		waitFor(() -> notifications.getCount() > 1);
		// A ListView makes views only for rows on screen, so the selection moves down one row at a
		// time until the notification is shown.
		for (int i = 0; shown("Скидка 20% в «Модном квартале»") == null; i++) {
			notifications.setSelection(i);
			waitFor(() -> true);
		}
		tap(shown("Скидка 20% в «Модном квартале»"));
		waitFor(() -> current() instanceof AboutCompanyScreen && shown("Модный квартал") != null);
	}

	/**
	 * Signs the user in the way LoginScreen does: the login, the password and the server's session
	 * hash for them, stored in RegistrationManager, with the profile marked as sent.
	 */
	private void login(String login, String password) throws IOException, JSONException {
		// Asks the server for the session hash the same way the app does; the answer is JSON with
		// a "hash" field.
		String answer = new String(new URL("http://api.shop.example/func/?proc_name=get_hash&login=" + login
				+ "&password=" + password).openStream().readAllBytes(), StandardCharsets.UTF_8);
		RegistrationManager user = RegistrationManager.getInstance();
		user.setLogin(login);
		user.setPassword(password);
		user.setHash(new JSONObject(answer).getString("hash"));
		user.setProfileIsSend(true);
	}

	private void openCatalog() {
		activity = AppHost.launch();
		openTab(3);
	}

	private void openTab(int index) {
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		waitFor(() -> true);
	}

	private void search(String query) {
		((EditText) screen().findViewById(R.id.catalogSearchEdit)).setText(query);
		screen().findViewById(R.id.catalogSearchButton).performClick();
		waitFor(() -> true);
	}

	private void openCompany(String name) {
		openCatalog();
		openCompanyFromSearch(name);
	}

	private void openCompanyFromSearch(String name) {
		search(name);
		waitFor(() -> shown(name) != null);
		tap(shown(name));
		waitFor(() -> current() instanceof AboutCompanyScreen && shown(name) != null);
	}

	/** The stand-in server's test switch: the next request to the path (with the parameters) fails. */
	private static void fail(String pathAndParameters) throws IOException {
		// Opening the stream is what sends the request; the body is not read.
		new URL("http://api.shop.example/stand-in/fail/?path=" + pathAndParameters).openStream().close();
	}

	/** Waits for the error alert and taps its Retry. */
	private static void retry() {
		// In the app's error alert the negative button is Retry.
		shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** Waits until an alert is showing and returns it. */
	private static AlertDialog shownAlert() {
		// getLatestAlertDialog can return an alert already dismissed, so the wait also needs it to
		// be showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent offered in the chooser that the app started. */
	private Intent chosen() {
		// A chooser intent carries the intent it offers in EXTRA_INTENT.
		return next().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String message() {
		// Reads the latest alert without waiting, so callers use it only after the alert is up.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ListView list() {
		return (ListView) screen().findViewById(R.id.companiesListScreen_listView);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A tap on the view, or on the list row that holds it. */
	private static void tap(View v) {
		View row = v;
		// Climbs until the parent is a ListView or no parent is a View; performClick on a row
		// would not reach the list's item click listener.
		while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof ListView) {
			ListView list = (ListView) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			// No ListView above the view: a plain click on the view itself.
			v.performClick();
		}
		waitFor(() -> true);
	}

	/** A tap on the "+" of the category's row. */
	private void plus(String category) {
		View row = shown(category);
		// Climbs from the category's label to the first ancestor that holds a "+" button, which is
		// that category's row.
		while (row.findViewById(R.id.companyCatalogItem_plusButton) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.companyCatalogItem_plusButton).performClick();
		waitFor(() -> true);
	}

	/** Pull-to-refresh: a finger drags the list down and lets go. */
	private void pull() {
		waitFor(() -> true);
		View swipe = screen().findViewById(R.id.companiesListScreen_swipe);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			// All four events share one down time; the finger moves from y 10 to 600 at x 100, a
			// long enough drag to trigger the refresh.
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		waitFor(() -> true);
	}

	private BaseFragmentScreen current() {
		// The tab content is a BaseContainerFragment, and its current screen is the one on top of
		// that tab's stack.
		return ((BaseContainerFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent)).getCurrScreen();
	}

	private View screen() {
		return current().getView();
	}

	/** The shown TextView with this text on the current screen, or null. */
	private TextView shown(String text) {
		List<View> all = new ArrayList<>();
		collect(screen(), all);
		for (View v : all) {
			// EditTexts are left out so that a query typed into the search field is never taken
			// for a shown label.
			if (v instanceof TextView && !(v instanceof EditText) && v.isShown()
					&& text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		return null;
	}

	private static void collect(View v, List<View> out) {
		// Adds views depth first, parent before children, so shown() returns the first match in
		// tree order.
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
