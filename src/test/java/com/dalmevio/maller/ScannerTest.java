/*
 * Drives the scanner tab through Robolectric. Each test launches MainActivity via AppHost and
 * switches to the scanner tab. It then puts a page in view through TargetFinder.setTargetInView,
 * or types a code, and checks the buttons built in scannerFragment_menuLayout and the intents the
 * activity starts. Every check that follows an asynchronous load sits behind a waitFor on its
 * condition. The @After step clears the page in view and closes the app, so no test inherits state
 * from the one before.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalmevio.maller.screens.scannner_content_screeens.AudioActivity;
import com.dalmevio.maller.screens.scannner_content_screeens.PictureActivity;
import com.dalmevio.maller.screens.scannner_content_screeens.PictureGalleryActivity;
import com.dalmevio.maller.screens.scannner_content_screeens.TextActivity;
import com.dalmevio.maller.screens.scannner_content_screeens.YoutubeVideoActivity;
import com.qualcomm.vuforia.TargetFinder;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The scanner tab: the Vuforia keys, a recognised page or a typed code, the content menu, and each
 * content type's screen (content 8501 holds all nine types, 8502 a phone, 8503 a text and a link).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	/**
	 * Runs after every test, passing or failing. The page in view is set through a static call on
	 * TargetFinder, so it outlasts the test unless it is reset here.
	 */
	@After
	public void nothingInViewAndTheAppClosed() {
		TargetFinder.setTargetInView(null);
		AppHost.close();
	}

	@Test
	public void keysAreFetchedAtStartAndAgainWhenTheScannerOpensWithoutThem() throws Exception {
		// This first launch only waits for the access key, so the shared RegistrationManager holds
		// keys before the session hash is stored in it.
		AppHost.launch();
		RegistrationManager manager = RegistrationManager.getInstance();
		waitFor(() -> manager.getVuforiaAccessKey() != null);
		// ivan is signed in, so the start also asks for his count of new notifications
		try (InputStream in = new URL("http://api.shopapp.example/func/?proc_name=get_hash&login=ivan&password=secret1")
				.openStream()) {
			// The session hash is read straight from the server's get_hash answer and stored, so
			// the next launch starts with a session.
			manager.setHash(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("hash"));
		}
		// A stored hash and profileIsSend together make the second launch start signed in. The
		// finally block resets both, so later tests start signed out.
		manager.setProfileIsSend(true);
		try {
			MainActivity activity = AppHost.launch();
			// The manager is read again from getInstance after the relaunch, and all later checks
			// use this instance rather than the one from the first launch.
			RegistrationManager started = RegistrationManager.getInstance();
			// Tab index 4 holds ProfileTabScreen, as TabsTest shows, and its tabButton_count view
			// is the badge for new notifications.
			TextView badge = (TextView) tabs(activity).getChildTabViewAt(4).findViewById(R.id.tabButton_count);
			// Waits for both loads in one condition, so neither the key check nor the badge check
			// below can race its request.
			waitFor(() -> started.getVuforiaSecretKey() != null && badge.getVisibility() == View.VISIBLE);
			assertEquals("stand-in-access-key-0001", started.getVuforiaAccessKey());
			assertEquals("3", badge.getText().toString());

			// With both keys cleared, the scanner tab has none when it opens and must fetch them
			// again. The asserts right after the tab shows prove that the fetch finished and the
			// progress bar was hidden.
			started.setVuforiaAccessKey(null);
			started.setVuforiaSecretKey(null);
			openScannerTab(activity);
			assertEquals("stand-in-secret-key-0001", started.getVuforiaSecretKey());
			assertEquals(View.GONE, activity.findViewById(R.id.scannerFragment_progressBar).getVisibility());
		} finally {
			manager.setProfileIsSend(false);
			manager.setHash(null);
		}
	}

	@Test
	public void aPageInViewShowsItsMenuAfterReturningToTheTabAndRetryScansAgain() {
		MainActivity activity = openScanner();
		// Leaving for tab 0 and coming back checks that scanning works after a return to the tab,
		// not only on first open.
		clickTab(activity, 0);
		openScannerTab(activity);

		// Content 8501 holds nine types, so the menu gets nine content buttons plus Retry at index
		// 9, ten children in all.
		TargetFinder.setTargetInView("8501");
		LinearLayout menu = menu(activity);
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("О коллекции", "Сайт магазина", "Фото", "Фотогалерея", "Видео с показа", "Все видео",
				"Джингл", "Подкасты", "Позвонить в магазин", "Повторить"), names(menu));

		// Retry empties and hides the menu before performClick returns, as the two asserts without
		// a wait show.
		menu.getChildAt(9).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(0, menu.getChildCount());
		// scanning goes on, and the page still in view is recognised again
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		// Again ten children, not twenty: the menu is rebuilt from empty rather than added to.
		assertEquals(10, menu.getChildCount());
	}

	@Test
	public void aTypedCodeWorksWithTheButtonAndTheKeyboardAction() {
		MainActivity activity = openScanner();
		LinearLayout menu = menu(activity);
		// This first code goes through the manual button. The second code below uses the keyboard
		// action instead.
		submitCode(activity, "8501");
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		assertEquals(10, menu.getChildCount());

		// IME_ACTION_GO on the code field starts the same lookup as the button. Waiting on a count
		// other than ten is enough, because 8503 yields two content buttons and Retry.
		typeCode(activity, "8503").onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor(() -> menu.getChildCount() != 10);
		assertEquals(Arrays.asList("Расписание", "Купить билет", "Повторить"), names(menu));
		// Retry, at index 2, clears the menu before the next code is submitted.
		menu.getChildAt(2).performClick();

		// a single content opens at once, without a menu
		submitCode(activity, "8502");
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+78442987654", dial.getDataString());
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void anUnknownCodeSaysSoAndScanningResumes() {
		MainActivity activity = openScanner();
		// Code 9999 is not on the server, so the lookup ends in a toast instead of a menu.
		submitCode(activity, "9999");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Объект не существует", ShadowToast.getTextOfLatestToast());

		// A page put in view after the toast is still recognised, which proves scanning resumed.
		// Its three buttons are 8503's two contents and Retry.
		TargetFinder.setTargetInView("8503");
		waitFor(() -> menu(activity).getChildCount() == 3);
	}

	@Test
	public void aCodeTypedWhileTheKeysAreMissingIsLookedUp() throws Exception {
		// Opening this URL asks the server to fail the next two get_vuforia_settings requests on
		// /func/, so the app starts without keys.
		new URL("http://api.shopapp.example/stand-in/fail/?path=/func/&proc_name=get_vuforia_settings&times=2")
				.openStream().close();
		MainActivity activity = AppHost.launch();
		// Only clickTab is used, without waiting for the scanner layout to show. The code lookups
		// below must work with no keys loaded.
		clickTab(activity, 2);
		submitCode(activity, "8501");
		waitFor(() -> menu(activity).getVisibility() == View.VISIBLE);
		menu(activity).getChildAt(9).performClick();
		assertEquals(View.GONE, menu(activity).getVisibility());
		// A second code after Retry still reaches the server and gets its toast, so lookups keep
		// working while the keys are missing.
		submitCode(activity, "9999");
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void eachContentOpensAsItsTypeSetsOut() {
		MainActivity activity = openScanner();
		LinearLayout menu = menu(activity);
		submitCode(activity, "8501");
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		List<Intent> opened = new ArrayList<>();
		// Clicks the nine content buttons in order. Each click appends the next started intent, or
		// null if none was started, so each list index matches its menu position.
		for (int i = 0; i < 9; i++) {
			menu.getChildAt(i).performClick();
			opened.add(shadowOf(activity).getNextStartedActivity());
		}
		assertOpens(TextActivity.class, opened.get(0));
		assertEquals("html_text", opened.get(0).getStringExtra("content_type"));
		assertEquals(Intent.ACTION_VIEW, opened.get(1).getAction());
		assertEquals("http://firm1.example", opened.get(1).getDataString());
		assertOpens(PictureActivity.class, opened.get(2));
		assertEquals("9049", opened.get(2).getStringExtra("current_item"));
		assertOpens(PictureGalleryActivity.class, opened.get(3));
		assertEquals(Arrays.asList("9011", "9012", "9013"), opened.get(3).getStringArrayListExtra("image_id_list"));
		assertOpens(YoutubeVideoActivity.class, opened.get(4));
		assertEquals("https://www.youtube.com/watch?v=stand-in-01", opened.get(4).getStringExtra("video_url"));
		// Entries 5 and 7 start no activity from MainActivity, so their slots hold null.
		assertNull(opened.get(5));
		assertOpens(AudioActivity.class, opened.get(6));
		assertNull(opened.get(7));
		// The phone entry of 8501 dials a different number from the single-content code 8502.
		assertEquals("tel:+78442123456", opened.get(8).getDataString());

		// the audio shows its title and plays through the media player
		String link = opened.get(6).getStringExtra("audio_link");
		// Registers the link as a 5000 ms track with a 100 ms preparation delay. ShadowMediaPlayer
		// needs media info for a data source before the player can use it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(5000, 100));
		AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, opened.get(6)).setup().get();
		// Idling 200 ms of main-looper time passes the 100 ms preparation delay, so playback has
		// started when the status is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Джингл журнала", ((TextView) audio.findViewById(R.id.audio_title)).getText().toString());
		assertEquals("Играет", ((TextView) audio.findViewById(R.id.audio_status)).getText().toString());

		// a link that is not external stays in the app
		menu.getChildAt(9).performClick();
		submitCode(activity, "8503");
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		// Index 1 is 8503's link. It opens TextActivity with the address as an extra, rather than
		// an ACTION_VIEW intent like 8501's site link.
		menu.getChildAt(1).performClick();
		Intent link2 = shadowOf(activity).getNextStartedActivity();
		assertOpens(TextActivity.class, link2);
		assertEquals("http://shop.example/cinema/", link2.getStringExtra("link_address"));
	}

	private static MainActivity openScanner() {
		MainActivity activity = AppHost.launch();
		openScannerTab(activity);
		return activity;
	}

	private static void openScannerTab(MainActivity activity) {
		clickTab(activity, 2);
		waitFor(() -> activity.findViewById(R.id.scannerFragment_scannerLayout).getVisibility() == View.VISIBLE);
	}

	private static void clickTab(MainActivity activity, int index) {
		tabs(activity).getChildTabViewAt(index).performClick();
		// Waits through waitFor with a condition that is already true before the tab's screen is
		// checked.
		waitFor(() -> true);
	}

	private static TabWidget tabs(MainActivity activity) {
		return (TabWidget) activity.findViewById(android.R.id.tabs);
	}

	private static LinearLayout menu(MainActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.scannerFragment_menuLayout);
	}

	/**
	 * Only sets the text. Callers choose whether to submit it with the button or with the keyboard
	 * action.
	 */
	private static EditText typeCode(MainActivity activity, String code) {
		EditText text = (EditText) activity.findViewById(R.id.scannerFragment_codeText);
		text.setText(code);
		return text;
	}

	private static void submitCode(MainActivity activity, String code) {
		typeCode(activity, code);
		activity.findViewById(R.id.scannerFragment_manualCodeButton).performClick();
	}

	private static List<String> names(LinearLayout menu) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Each child is cast to Button, so this holds only while the menu contains buttons
			// alone.
			names.add(((Button) menu.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		// Compares class names because a started intent carries a ComponentName, not the class
		// object.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}
}
