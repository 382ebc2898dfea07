/*
 * Works the profile tab, tab 4 of MainActivity, as a user would. The helpers under the first
 * divider launch the app, tap views of the screen in view, type key by key and pick dates, cities
 * and photos. The helpers under the second divider read the current screen, field errors, the tab
 * badge and alerts. Every lookup goes through screen(), the current screen of the container
 * fragment, so each helper acts on whatever screen the last step left. GraphicsMode NATIVE gives
 * bitmaps real pixels, which centre reads back as colours, and get() asks the server directly what
 * it has stored.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalmevio.maller.data.NotificationObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.screens.AreaScreen;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.LoginScreen;
import com.dalmevio.maller.screens.ProfilePersonalDataScreen;
import com.dalmevio.maller.screens.ProfileTabScreen;
import com.dalmevio.maller.screens.PromoScreen;
import com.dalmevio.maller.screens.RegisterCodeScreen;
import com.dalmevio.maller.screens.SmsScreen;
import com.dalmevio.maller.screens.containers.BaseContainerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile tab's jobs, run from MainActivity against the stand-in server: registration, login,
 * profile, notifications, free SMS, promo codes and the repair of a session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTabTest {

	@After
	public void closeTheApp() {
		AppHost.close();
	}

	/**
	 * The error that every required field shows while empty.
	 */
	private static final String FILL = "Поле должно быть заполнено";
	private MainActivity activity;

	@Test
	public void registrationOfANewPhone() throws IOException {
		String phone = toPersonalData();
		// Registering with an empty login marks the login field.
		tap(R.id.btnRegistration);
		assertEquals(FILL, error(R.id.txtLogin));
		type(R.id.txtLogin, "u" + phone);
		type(R.id.txtPassword1, "pass1");
		type(R.id.txtPassword2, "pass2");
		// The passwords differ, so the mismatch error sits on the second field, the screen stays
		// and no hash is stored.
		tap(R.id.btnRegistration);
		assertEquals("Пароли должны совпадать", error(R.id.txtPassword2));
		assertTrue(screen() instanceof ProfilePersonalDataScreen);
		assertNull(RegistrationManager.getInstance().getHash());

		((EditText) view(R.id.txtPassword2)).setText("pass1");
		// With the passwords matching, the rest of the form is filled in and sent. The profile
		// then shows the name, birthday, phone and the red photo.
		finishRegistration(phone, Color.RED);
		assertEquals("Пётр", text(R.id.txtName));
		assertEquals("15.05.1991", text(R.id.txtBirthday));
		assertEquals(phone, text(R.id.txtPhone));
		assertEquals(Color.RED, centre((ImageView) view(R.id.userImage)));
		RegistrationManager stored = RegistrationManager.getInstance();
		// A finished registration keeps the permanent hash and drops the temporary one.
		assertTrue(stored.isProfileSend() && stored.getHash() != null && stored.getTemporaryHash() == null);
		// The server's own profile holds the name, female sex, the city and a logo, checked with
		// one regex over the JSON text.
		assertTrue(get("/me/?expand=logo_profile,default_city&hash=" + stored.getHash())
				.matches(".*\"firstname\": \"Пётр\".*\"sex\": \"female\".*\"name\": \"Волгоград\".*\"logo_profile\": \\{\"id\".*"));

		// A new launch reads the stored registration, and the sex must still be female.
		AppHost.launch();
		assertFalse("the sex stays female after a restart", RegistrationManager.getInstance().getIsMan());
	}

	@Test
	public void codeAgainAndAWrongCode() throws IOException {
		start();
		tap(R.id.btnRegistration);
		String phone = newPhone();
		// newPhone gives 79 plus nine digits. Typed as "+9…", the number is shown by the field
		// behind +7, as in the registered-phone test.
		type(R.id.txtPhone, "+" + phone.substring(1));
		tap(R.id.btnSend);
		waitFor(() -> screen() instanceof RegisterCodeScreen);
		String first = AppHost.lastCodeSentTo(phone);
		tap(R.id.btnGetCodeAgain);
		waitFor(() -> "Вам отправлен новый регистрационный код".equals(alertText()));
		String again = AppHost.lastCodeSentTo(phone);
		// The wrong code is certain to differ from the new one: 00000, or 11111 when the new code
		// is 00000.
		type(R.id.txtCode, again.equals("00000") ? "11111" : "00000");
		tap(R.id.btnSend);
		waitFor(() -> "Неверный код подтверждения".equals(alertText()));
		// A wrong code leaves the code-check flag off. The right one sets it and opens the
		// personal data screen.
		assertFalse(RegistrationManager.getInstance().isCheckCodeSend());

		((EditText) view(R.id.txtCode)).setText(again);
		tap(R.id.btnSend);
		waitFor(() -> screen() instanceof ProfilePersonalDataScreen);
		assertTrue(RegistrationManager.getInstance().isCheckCodeSend());
		assertTrue(first.matches("\\d{5}") && again.matches("\\d{5}"));
	}

	@Test
	public void aRegisteredPhoneOffersToLogIn() {
		start();
		tap(R.id.btnRegistration);
		type(R.id.txtPhone, "+9161234567");
		// Typed key by key, the field formats the number as +7-(916)-123-45-67.
		assertEquals("+7-(916)-123-45-67", text(R.id.txtPhone));
		tap(R.id.btnSend);
		// This number is already registered. The alert's item 0 leads to the login screen, and
		// item 1 offers entering the SMS code.
		waitFor(() -> alert() != null && "Номер телефона уже зарегистрирован.".equals(shadowOf(alert()).getTitle()));
		ShadowAlertDialog choice = shadowOf(alert());
		assertEquals("Ввести код из СМС", choice.getItems()[1].toString());
		choice.clickOnItem(0);
		waitFor(() -> screen() instanceof LoginScreen);
		// The phone is kept for the login screen as digits only, with its leading 7.
		assertEquals("79161234567", RegistrationManager.getInstance().getPhoneNumber());
	}

	@Test
	public void loginShowsTheProfile() {
		// A wrong password shows the alert and stays on the login screen.
		login("ivan", "wrong");
		waitFor(() -> "Неверный логин или пароль".equals(alertText()));
		assertTrue(screen() instanceof LoginScreen);

		((EditText) view(R.id.txtCode)).setText("secret1");
		tap(R.id.btnEnter);
		waitFor(() -> screen() instanceof ProfileTabScreen && view(R.id.notifications).isShown());
		assertEquals("Иван", text(R.id.txtName));
		assertEquals("12.04.1985", text(R.id.txtBirthday));
		assertEquals("79161234567", text(R.id.txtPhone));
		assertEquals(0xFF95A5A6, centre((ImageView) view(R.id.userImage)));
		assertEquals("ivan@example.com", RegistrationManager.getInstance().getEmail());
	}

	@Test
	public void editTheProfile() throws IOException {
		// Starts from a new registration, then opens the edit screen with the right header button.
		finishRegistration(toPersonalData(), Color.RED);
		tap(R.id.rightButton);
		waitFor(() -> screen() instanceof ProfilePersonalDataScreen && text(R.id.txtCity).equals("Волгоград"));
		assertEquals("Сидоров", text(R.id.txtLastName));
		((EditText) view(R.id.txtFirstName)).setText("Павел");
		// DatePickerDialog months count from 0, so 0 is January and the birthday reads 02.01.1980.
		date(1980, 0, 2);
		tap(R.id.rbMan);
		// Country, region and city by prefix. The empty region prefix leaves the list unfiltered,
		// so its first region is taken.
		city("Каз", "", "Ал");
		photo(Color.BLUE);
		tap(R.id.btnEdit);
		waitFor(() -> screen() instanceof ProfileTabScreen);
		assertEquals("Павел", text(R.id.txtName));
		assertEquals("02.01.1980", text(R.id.txtBirthday));
		assertEquals(Color.BLUE, centre((ImageView) view(R.id.userImage)));
		assertEquals("Алматы", RegistrationManager.getInstance().getCityName());
		// The server now holds the new name, male sex and city id 200.
		assertTrue(get("/me/?hash=" + RegistrationManager.getInstance().getHash())
				.matches(".*\"firstname\": \"Павел\".*\"sex\": \"male\", \"default_city\": 200,.*"));
	}

	@Test
	public void deleteTheAccountAndAPhone() throws IOException {
		String phone = toPersonalData();
		finishRegistration(phone, Color.RED);
		tap(R.id.rightButton);
		waitFor(() -> screen() instanceof ProfilePersonalDataScreen);
		// Deleting the account clears the form; after going back, the registration button shows
		// again and the old login no longer gets a hash.
		tap(R.id.btnDelete);
		waitFor(() -> "Aкаунт успешно удален".equals(alertText()));
		assertEquals("", text(R.id.txtFirstName));
		activity.onBackPressed();
		waitFor(() -> true);
		assertTrue(view(R.id.btnRegistration).isShown());
		assertTrue(get("/func/?proc_name=get_hash&login=u" + phone + "&password=pass1").contains("Неверный логин"));

		// A second phone is only sent for a code, then left by going back twice. The registration
		// screen still shows it in the phone field, formatted like +7-(916)-123-45-67 for
		// 79161234567.
		tap(R.id.btnRegistration);
		String other = newPhone();
		type(R.id.txtPhone, "+" + other.substring(1));
		tap(R.id.btnSend);
		waitFor(() -> screen() instanceof RegisterCodeScreen);
		activity.onBackPressed();
		activity.onBackPressed();
		tap(R.id.btnRegistration);
		assertEquals("+7-(" + other.substring(1, 4) + ")-" + other.substring(4, 7) + "-" + other.substring(7, 9) + "-"
				+ other.substring(9), text(R.id.txtPhone));
		// Delete on this screen removes the pending phone: the stored number is cleared and the
		// server no longer knows it.
		tap(R.id.btnDelete);
		waitFor(() -> "Телефон успешно удален".equals(alertText()));
		assertNull(RegistrationManager.getInstance().getPhoneNumber());
		assertTrue(get("/func/?proc_name=reg_phone_resend_sms&phone=" + other).contains("не зарегистрирован"));
	}

	@Test
	public void notifications() {
		ivan();
		ListView list = (ListView) view(R.id.notificationsListView);
		waitFor(() -> list.getCount() > 0);
		// 20 notifications per page. Selecting the last row loads the rest, for 22 in all.
		assertEquals(20, list.getCount());
		list.setSelection(19);
		waitFor(() -> list.getCount() == 22);
		int unread = 0;
		for (int i = 0; i < list.getCount(); i++) {
			unread += ((NotificationObject) list.getItemAtPosition(i)).isNew() ? 1 : 0;
		}
		int all = list.getCount();
		// Opening one unread notification later must leave one fewer on the badge.
		String left = String.valueOf(unread - 1);
		assertEquals(String.valueOf(unread), badge());
		// Waits a second so that the loads started by the scroll end before the action button
		// reloads the list.
		settle();
		// After btnAction, the list holds only notifications of type discount, and fewer of them
		// than before.
		tap(R.id.btnAction);
		waitFor(() -> list.getCount() > 0);
		assertTrue(list.getCount() < all);
		int promo = -1;
		for (int i = 0; i < list.getCount(); i++) {
			NotificationObject n = (NotificationObject) list.getItemAtPosition(i);
			assertEquals("discount", n.getType());
			// Keeps the position of the last unread promocode notification, starting from -1.
			promo = "promocode".equals(n.getResourceType()) && n.isNew() ? i : promo;
		}
		settle();
		pull(view(R.id.swipe_container));
		waitFor(() -> list.getCount() > 0);
		// Opening that notification shows PromoScreen with its code already filled in.
		list.performItemClick(null, promo, 0);
		waitFor(() -> screen() instanceof PromoScreen);
		assertEquals("SKIDKA200", text(R.id.promoEditText));

		// After a new launch the badge shows one unread fewer, so opening the notification marked
		// it as read.
		activity = AppHost.launch();
		waitFor(() -> left.equals(badge()));
	}

	@Test
	public void freeSms() throws IOException {
		ivan();
		tap(R.id.btnSendSms);
		tap(R.id.sendButton);
		// An empty number and an empty message both get the required-field error.
		assertEquals(FILL, error(R.id.numberEditText));
		assertEquals(FILL, error(R.id.message));
		tap(R.id.numberFromContacts);
		ListView contacts = (ListView) view(R.id.contactsList);
		// Four contacts are listed. Typing narrows them to one, whose number then fills the field
		// as 916-700-11-22.
		waitFor(() -> contacts.getCount() == 4);
		type(R.id.contactsSearch, "андр");
		assertEquals(1, contacts.getCount());
		contacts.performItemClick(null, 0, 0);
		waitFor(() -> screen() instanceof SmsScreen);
		assertEquals("916-700-11-22", text(R.id.numberEditText));
		type(R.id.message, "Встречаемся в 19:00");
		tap(R.id.sendButton);
		waitFor(() -> activity.getString(R.string.message_is_sent).equals(alertText()));
		assertTrue(screen() instanceof ProfileTabScreen);
		// The server writes each sent SMS to an outbox file as number, tab, text. The last line
		// must be this message, with the number as ten digits.
		List<String> outbox = Files.readAllLines(Paths.get("target/server/outbox.txt"), StandardCharsets.UTF_8);
		assertEquals("9167001122\tВстречаемся в 19:00", outbox.get(outbox.size() - 1));
	}

	@Test
	public void promoCodes() {
		ivan();
		tap(R.id.btnSendPromo);
		waitFor(() -> text(R.id.balance).length() > 0);
		// The balance before any code, against which the increase is compared.
		int balance = Integer.parseInt(text(R.id.balance));
		type(R.id.promoEditText, "NOSUCHCODE");
		tap(R.id.sendButton);
		waitFor(() -> "Промокод NOSUCHCODE не найден".equals(alertText()));

		((EditText) view(R.id.promoEditText)).setText("PROMO100");
		tap(R.id.sendButton);
		// PROMO100 adds 100 to the balance.
		waitFor(() -> text(R.id.balance).equals(String.valueOf(balance + 100)));
		assertEquals(activity.getString(R.string.promo_activated), alertText());
	}

	@Test
	public void anExpiredSessionIsRenewed() {
		ivan();
		String hash = RegistrationManager.getInstance().getHash();
		get("/stand-in/expire_hash/?hash=" + hash);
		tap(R.id.btnSendPromo);
		waitFor(() -> text(R.id.balance).length() > 0);
		String renewed = RegistrationManager.getInstance().getHash();
		assertNotEquals(hash, renewed);

		int balance = Integer.parseInt(text(R.id.balance));
		get("/stand-in/expire_hash/?hash=" + renewed);
		type(R.id.promoEditText, "SKIDKA200");
		tap(R.id.sendButton);
		waitFor(() -> text(R.id.balance).equals(String.valueOf(balance + 200)));
		assertNotEquals(renewed, RegistrationManager.getInstance().getHash());
	}

	@Test
	public void aFailedTransportOffersRetry() {
		start();
		tap(R.id.btnRegistration);
		type(R.id.txtPhone, "+" + newPhone().substring(1));
		// With the network off, sending fails and the alert shows a negative button beside Retry.
		// The finally block turns the network back on even when an assertion fails.
		AppHost.network(false);
		try {
			tap(R.id.btnSend);
			waitFor(() -> alert() != null && alert().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
			assertEquals(activity.getString(R.string.retry), alert().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		} finally {
			AppHost.network(true);
		}
		// Retry, with the network back, sends the phone and opens the code screen.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> screen() instanceof RegisterCodeScreen);
	}

	// ------------------------------------------------------------------ as a user does it

	private void start() {
		activity = AppHost.launch();
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		waitFor(() -> true);
	}

	private void login(String login, String password) {
		start();
		tap(R.id.btnEnter);
		type(R.id.txtLogin, login);
		type(R.id.txtCode, password);
		tap(R.id.btnEnter);
	}

	private void ivan() {
		login("ivan", "secret1");
		// Logged in once the profile screen shows its notifications.
		waitFor(() -> screen() instanceof ProfileTabScreen && view(R.id.notifications).isShown());
	}

	/** A second of looking at the screen: the loads it started end. */
	private static void settle() {
		// Waits by wall-clock time, until one second from now has passed.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Pulls the list down, as far as a thumb does. */
	private static void pull(View swipe) {
		long now = android.os.SystemClock.uptimeMillis();
		// Straight down at x 100, from 10 to 500 pixels, over 150 ms.
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	/** Profile → registration → a new phone → the code from the SMS: the personal data screen. */
	private String toPersonalData() throws IOException {
		start();
		tap(R.id.btnRegistration);
		String phone = newPhone();
		// Typed as "+9…", the number is shown by the field behind +7.
		type(R.id.txtPhone, "+" + phone.substring(1));
		tap(R.id.btnSend);
		waitFor(() -> screen() instanceof RegisterCodeScreen);
		type(R.id.txtCode, AppHost.lastCodeSentTo(phone));
		tap(R.id.btnSend);
		waitFor(() -> screen() instanceof ProfilePersonalDataScreen);
		return phone;
	}

	private void finishRegistration(String phone, int colour) {
		((EditText) view(R.id.txtFirstName)).setText("Пётр");
		((EditText) view(R.id.txtLastName)).setText("Сидоров");
		// Month 4 is May, so the birthday reads 15.05.1991.
		date(1991, 4, 15);
		tap(R.id.rbWoman);
		// Country, region and city by prefix. The empty region prefix takes the first region
		// listed.
		city("Рос", "", "Волг");
		((EditText) view(R.id.txtLogin)).setText("u" + phone);
		((EditText) view(R.id.txtPassword1)).setText("pass1");
		((EditText) view(R.id.txtPassword2)).setText("pass1");
		((EditText) view(R.id.txtEmail)).setText("u" + phone + "@example.com");
		photo(colour);
		// On the personal data screen this button sends the whole form.
		tap(R.id.btnRegistration);
		waitFor(() -> screen() instanceof ProfileTabScreen);
	}

	private void date(int year, int month, int day) {
		tap(R.id.txtBirthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		// Confirming the dialog writes the date into the birthday field.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** Country, region and city, each chosen as the first one whose name starts so. */
	private void city(String... prefixes) {
		tap(R.id.txtCity);
		for (String prefix : prefixes) {
			// Each level waits for the AreaScreen list to fill before typing its filter.
			waitFor(() -> screen() instanceof AreaScreen && ((ListView) view(R.id.regions_list)).getCount() > 0);
			type(R.id.search_edit, prefix);
			waitFor(() -> true);
			((ListView) view(R.id.regions_list)).performItemClick(null, 0, 0);
			waitFor(() -> true);
		}
	}

	/** The photo picked from the gallery: a picture of one colour. */
	private void photo(int colour) {
		tap(R.id.userImage);
		// Keeps the intent the image tap started, so that a result can be sent back to it.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		File file = new File(activity.getCacheDir(), "photo" + colour + ".png");
		// A 60 by 40 bitmap of one colour, saved as PNG to the cache dir. Its centre pixel, at
		// (30, 20), later identifies the photo.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// Answers the picker with RESULT_OK and the file's URI. The wait ends when the profile
		// image shows that colour.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor(() -> centre((ImageView) view(R.id.userImage)) == colour);
	}

	// ------------------------------------------------------------------ what the screen shows

	private BaseFragmentScreen screen() {
		return ((BaseContainerFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent)).getCurrScreen();
	}

	private View view(int id) {
		// Looks only inside the current screen's view, not the whole activity.
		return screen().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String error(int id) {
		CharSequence error = ((TextView) view(id)).getError();
		// Returns null when the field has no error set.
		return error == null ? null : error.toString();
	}

	private void tap(int id) {
		view(id).performClick();
		waitFor(() -> true);
	}

	/** Types key by key, as the formatted fields see it. */
	private void type(int id, String text) {
		// Appending one character at a time makes the field see each key, which the phone
		// formatting depends on. Plain setText is used elsewhere for fields without formatting.
		for (char c : text.toCharArray()) {
			((EditText) view(id)).append(String.valueOf(c));
		}
	}

	private String badge() {
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		TextView count = (TextView) tabs.getChildTabViewAt(4).findViewById(R.id.tabButton_count);
		// Returns an empty string while the count is hidden, so a cleared badge compares as "".
		return count.isShown() ? count.getText().toString() : "";
	}

	private static AlertDialog alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still showing counts; a dismissed one reads as none.
		return alert != null && alert.isShowing() ? alert : null;
	}

	private static String alertText() {
		return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
	}

	private static int centre(ImageView image) {
		// Returns 0 when no bitmap is shown, a value that no opaque colour has.
		if (!(image.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static String newPhone() {
		// 79 followed by nine zero-padded random digits: nextInt giving 12345 yields 79000012345.
		return String.format("79%09d", new Random().nextInt(1000000000));
	}

	/** Asks the stand-in server directly, for what it keeps. */
	private static String get(String pathAndQuery) {
		Bundle request = new Bundle();
		request.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop.example" + pathAndQuery, null));
		// execute is called directly, outside any loader, and its result string is returned.
		return new HttpGetObject(request).execute().getResult();
	}
}
