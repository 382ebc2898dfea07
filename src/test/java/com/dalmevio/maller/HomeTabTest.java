/*
 * Drives MainActivity's home tab under Robolectric. Each test launches the app through AppHost,
 * waits until the news grid has items, then clicks, pulls or scrolls views and checks what the
 * screens show and what intents they start. The static helpers at the bottom are shared with
 * JournalTabTest, which imports current, pull and text and calls launchWithNews, failNext and
 * sharedText. Waiting goes through AppHost.waitFor with a condition on the views. The test that
 * changes RegistrationManager's state puts it back at its end.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.screens.CommentScreen;
import com.dalmevio.maller.screens.ImagePagerScreen;
import com.dalmevio.maller.screens.containers.BaseContainerFragment;

import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home tab: banners, the news grid, news details with photos and comments, sharing, and a
 * failed news request brought back by the retry alert.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	/**
	 * JUnit runs this after every test, whether the test passed or failed.
	 */
	@After
	public void closeTheApp() {
		AppHost.close();
	}

	@Test
	public void bannersShowTheServersAndMoveOnByThemselves() {
		MainActivity activity = launchWithNews();
		// The banner pager is the first child of the banner frame. The cast depends on nothing
		// else being added ahead of it.
		ViewPager banners = (ViewPager) ((ViewGroup) activity.findViewById(R.id.framelayoutBanner)).getChildAt(0);
		// Links in the order the banners are listed, so the pager's current item indexes straight
		// into this array.
		String[] links = { "http://shop.example/firm/2001/", "http://shop.example/news/6033/", "http://shop.example/journal/" };
		// Pages exist only once the banner data has arrived; tapping before then would find no
		// child to click.
		waitFor(() -> banners.getChildCount() > 0);
		int shown = banners.getCurrentItem();
		assertEquals(links[shown], tapPage(activity, banners));
		// Wraps to the first banner after the last: with three links, item 2 is followed by (2 +
		// 1) % 3 = 0.
		int next = (shown + 1) % links.length;
		// Checking the scroll offset as well as the item waits for the automatic move to finish,
		// because tapPage picks the child whose left edge equals getScrollX. With a width of 480
		// and next 1, the scroll must reach 480.
		waitFor(() -> banners.getCurrentItem() == next && banners.getScrollX() == next * banners.getWidth());
		assertEquals(links[next], tapPage(activity, banners));
	}

	@Test
	public void theGridPagesToTheEndAndRefreshesFromTheFirstPage() {
		MainActivity first = launchWithNews();
		GridView grid = (GridView) first.findViewById(R.id.journalsGridView);
		// A pull reloads from the first page, which holds 18 news. The second page brings the
		// total to 36, and the third adds only 4, for 40.
		pull(first.findViewById(R.id.swipe_container));
		waitFor(() -> grid.getCount() == 18);

		// Opened again, the screen starts from the news it already has.
		MainActivity activity = AppHost.launch();
		// A second launch builds a new activity whose grid must show the 18 news at once, before
		// any new request.
		GridView again = (GridView) activity.findViewById(R.id.journalsGridView);
		assertEquals(18, again.getCount());
		ImageView preview = (ImageView) again.getChildAt(0).findViewById(R.id.image);
		// Waits until the first tile's preview bitmap, 640 pixels wide, has been set.
		waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 640);
		// Selecting the last item asks for the next page: 18 grows to 36, then 36 to 40.
		// distinctNews confirms that no page repeats news already shown.
		for (int shown : new int[] { 36, 40 }) {
			int before = again.getCount();
			again.setSelection(before - 1);
			waitFor(() -> again.getCount() > before);
			assertEquals(shown, again.getCount());
			assertEquals(shown, distinctNews(again));
		}
		// Back at the top, so the pull gesture reaches the refresh layout instead of scrolling the
		// grid.
		again.setSelection(0);
		waitFor(() -> true);
		pull(activity.findViewById(R.id.swipe_container));
		// After the refresh, only the first page is back: 18 distinct news, not the 40 loaded
		// before.
		waitFor(() -> again.getCount() > 0);
		assertEquals(18, again.getCount());
		assertEquals(18, distinctNews(again));
	}

	@Test
	public void aTileOpensTheNewsWithItsTextPhotosAndComments() {
		MainActivity activity = launchWithNews();
		// Tile 7 is the news whose title, author, category and two comments are asserted below.
		openTile(activity, 7);
		ViewGroup comments = (ViewGroup) activity.findViewById(R.id.commentsContainer);
		// The comments and the text arrive separately, so the wait needs both: two comment rows
		// and a non-empty title.
		waitFor(() -> comments.getChildCount() == 2 && text(activity, R.id.newsTitleText).length() > 0);
		assertEquals("Скидки до 50% на зимнюю обувь", text(activity, R.id.newsTitleText));
		assertEquals("Скидки до 50% на зимнюю обувь", text(activity, R.id.headerText));
		assertEquals("Анна Смирнова", text(activity, R.id.mallerTitle));
		assertEquals("Скидки и акции", text(activity, R.id.journalCategoryText));
		assertEquals("09/03/2015", text(activity, R.id.newsDate));
		assertEquals("2", text(activity, R.id.commentsNumber));
		assertTrue(Integer.parseInt(text(activity, R.id.viewsNumber)) > 204);
		WebView body = (WebView) activity.findViewById(R.id.contentWebView);
		// The news body goes into the WebView through loadDataWithBaseURL. Robolectric's shadow
		// keeps the last data given, and that data is searched for a phrase of the text.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("«Шаг вперёд» и «Обувной двор»"));
		// This news has one photo, so the gallery strip holds one view.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.gallery)).getChildCount());
		assertEquals("Мария Соколова", ((TextView) comments.getChildAt(0).findViewById(R.id.commentatorName)).getText());
		assertEquals("Размеров уже почти не осталось.",
				((TextView) comments.getChildAt(1).findViewById(R.id.commentMessage)).getText());
	}

	@Test
	public void aPhotoOfTheStripOpensFullScreenAtThatPhoto() {
		MainActivity activity = launchWithNews();
		// Tile 4 is a news item with three photos in its strip.
		openTile(activity, 4);
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.gallery);
		waitFor(() -> strip.getChildCount() == 3);
		// Child 1 is the second photo. The pager opens at index 1 while the header counts from 1,
		// hence "Фото 2 из 3".
		strip.getChildAt(1).performClick();
		waitFor(() -> true);
		assertTrue(current(activity) instanceof ImagePagerScreen);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.imagePager)).getCurrentItem());
		assertEquals("Фото 2 из 3", text(activity, R.id.headerText));
	}

	@Test
	public void aRegisteredUserAddsACommentOthersAreToldToRegister() throws Exception {
		MainActivity activity = launchWithNews();
		openTile(activity, 2);
		waitFor(() -> text(activity, R.id.newsTitleText).length() > 0);
		// With the profile flag off, the add button only shows the registration warning. The flag
		// is cleared first so that no earlier state opens the comment screen.
		RegistrationManager.getInstance().setProfileIsSend(false);
		activity.findViewById(R.id.addCommentButton).performClick();
		assertEquals(activity.getString(R.string.registration_warning), lastAlertMessage());

		// Gets a session hash for ivan straight from the server. The \A delimiter makes Scanner
		// read the whole answer as one token.
		String answer = new Scanner(new URL("http://api.shop.example/func/?proc_name=get_hash&login=ivan&password=secret1")
				.openStream(), "UTF-8").useDelimiter("\\A").next();
		RegistrationManager.getInstance().setHash(new JSONObject(answer).getString("hash"));
		// With both a hash and the profile flag set, the same button now opens CommentScreen.
		RegistrationManager.getInstance().setProfileIsSend(true);
		activity.findViewById(R.id.addCommentButton).performClick();
		waitFor(() -> true);
		assertTrue(current(activity) instanceof CommentScreen);
		// Sending with an empty message only shows the input_comment alert.
		activity.findViewById(R.id.buttonSend).performClick();
		assertEquals(activity.getString(R.string.input_comment), lastAlertMessage());

		((EditText) activity.findViewById(R.id.dialogCommentMessage)).setText("Успели купить куртку сыну");
		activity.findViewById(R.id.buttonSend).performClick();
		// The container is looked up anew on each check and may be null until the details screen
		// is back.
		waitFor(() -> activity.findViewById(R.id.commentsContainer) != null
				&& ((ViewGroup) activity.findViewById(R.id.commentsContainer)).getChildCount() == 1);
		View comment = ((ViewGroup) activity.findViewById(R.id.commentsContainer)).getChildAt(0);
		assertEquals("Иван Петров", ((TextView) comment.findViewById(R.id.commentatorName)).getText());
		assertEquals("Успели купить куртку сыну", ((TextView) comment.findViewById(R.id.commentMessage)).getText());
		// Puts the registration state back so that later tests start unregistered.
		RegistrationManager.getInstance().setProfileIsSend(false);
		RegistrationManager.getInstance().setHash(null);
	}

	@Test
	public void theAppAndANewsItemAreShared() {
		MainActivity activity = launchWithNews();
		// On the news grid, the right header button shares the app itself. sharedText reads the
		// chooser intent the click started.
		activity.findViewById(R.id.rightButton).performClick();
		assertEquals(activity.getString(R.string.share_app), sharedText(activity));

		openTile(activity, 7);
		waitFor(() -> text(activity, R.id.newsTitleText).length() > 0);
		// On a news details screen, the same button shares the title of that news instead.
		activity.findViewById(R.id.rightButton).performClick();
		assertEquals("Читайте в Maller: \"Скидки до 50% на зимнюю обувь\"", sharedText(activity));
	}

	@Test
	public void aFailedNewsRequestComesBackThroughTheRetryAlert() throws Exception {
		MainActivity activity = launchWithNews();
		GridView grid = (GridView) activity.findViewById(R.id.journalsGridView);
		// Makes the server answer the next two get_journal_news calls with HTTP 500.
		failNext("get_journal_news", 2);
		pull(activity.findViewById(R.id.swipe_container));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// While the failure alert is up the grid is empty. Its positive button, labelled Retry,
		// sends the request again, and the first page of 18 comes back.
		assertEquals(0, grid.getCount());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.retry), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid.getCount() > 0);
		assertEquals(18, grid.getCount());
	}

	/** The stand-in server's test switch: the next calls of this procedure answer HTTP 500. */
	static void failNext(String procedure, int times) throws Exception {
		// Opening and closing the stream is enough: only the request matters, and the answer body
		// is never read.
		new URL("http://api.shop.example/stand-in/fail/?path=/func/&proc_name=" + procedure + "&times=" + times)
				.openStream().close();
	}

	static MainActivity launchWithNews() {
		// Returns only once the grid has an adapter and at least one item, so every test starts
		// from loaded news.
		MainActivity activity = AppHost.launch();
		GridView grid = (GridView) activity.findViewById(R.id.journalsGridView);
		waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0);
		return activity;
	}

	static void openTile(MainActivity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.journalsGridView);
		// performItemClick with a null view and id 0 still calls the grid's item click listener
		// with the position.
		grid.performItemClick(null, position, 0);
		waitFor(() -> true);
	}

	static Object current(MainActivity activity) {
		// The screen in view is held by the container fragment in the tab content frame, not by
		// the activity.
		return ((BaseContainerFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent)).getCurrScreen();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String lastAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String sharedText(Activity activity) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each share is
		// read once.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.select_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, which is the form
		// Intent.createChooser builds.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Taps the page in view and returns the link it opens. */
	static String tapPage(Activity activity, ViewPager pager) {
		// The page in view is the child whose left edge equals the pager's scroll offset. Children
		// kept for neighbouring pages are left alone.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		// The link is the data URI of the activity that the click started.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	static int distinctNews(GridView grid) {
		// Counting ids in a set exposes news repeated across pages: the count equals getCount only
		// if every id is unique.
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < grid.getCount(); i++) {
			ids.add(((NewsObject) grid.getItemAtPosition(i)).getId());
		}
		return ids.size();
	}

	/** Pulls the list down from its top edge and lets go. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The gesture runs down the middle, from 5 pixels below the top edge to 800, over 150 ms.
		// That is a drag of 795 pixels.
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 800, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 800, 0));
	}
}
