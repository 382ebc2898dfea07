package com.dalmevio.maller.executeobjects;

import static com.dalmevio.maller.AppHost.lastCodeSentTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.maller.data.CountryList;
import com.dalmevio.maller.data.EmailObject;
import com.dalmevio.maller.data.PhotoObject;
import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.data.RegisterPhone;
import com.dalmevio.maller.data.RegistrationCodeCheck;
import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.managers.FileManager;
import com.dalmevio.maller.utils.UrlParamsHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's requests, each through its own execute object and parser, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerRequestsTest {

	private static final String FUNC = "http://api.shop.example/func/";

	private static List<NameValuePair> pairs(String... namesAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return pairs;
	}

	private static Bundle bundle(Parcelable entity) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", entity);
		return bundle;
	}

	private static String get(String url, String... query) {
		return new HttpGetObject(bundle(new BaseUrlParamsEntity(url, pairs(query)))).execute().getResult();
	}

	private static String post(String url, List<NameValuePair> query, String... body) {
		return new HttpPostObject(bundle(new ParamsEntity(url, query, pairs(body)))).execute().getResult();
	}

	private static String login(String login, String password) {
		return new SessionHash(get(FUNC, "proc_name", "get_hash", "login", login, "password", password)).getHash();
	}

	/**
	 * Registers a new phone with the code the server sent, and finishes with a login and password.
	 *
	 * @return the new account's hash and id
	 */
	private static String[] register(String login, String password) throws Exception {
		String phone = "7916" + (1000000 + new Random().nextInt(8999999));
		RegisterPhone registered = new RegisterPhone(post(FUNC, null, "proc_name", "reg_phone", "phone", phone));
		assertEquals("true", registered.getIsNew());

		RegistrationCodeCheck wrong = new RegistrationCodeCheck(
				post(FUNC, null, "proc_name", "check_reg_code", "phone", phone, "code", "0"));
		assertFalse(wrong.isOK());
		RegistrationCodeCheck check = new RegistrationCodeCheck(
				post(FUNC, null, "proc_name", "check_reg_code", "phone", phone, "code", lastCodeSentTo(phone)));
		assertTrue(check.isOK());

		SessionHash hash = new SessionHash(get(FUNC, "proc_name", "get_hash", "phone", phone,
				"temporary_hash", check.getTemporaryHash(), "login", login, "password", password));
		assertTrue(hash.getHash().length() > 0);
		return new String[] { hash.getHash(), check.getAccountId() };
	}

	@Test
	public void aLoginGivesAHashAndAWrongPasswordTheServersError() {
		assertTrue(login("ivan", "secret1").length() > 0);

		SessionHash wrong = new SessionHash(get(FUNC, "proc_name", "get_hash", "login", "ivan", "password", "nope"));
		assertFalse(wrong.isOK());
		assertNull(wrong.getHash());
		assertTrue(wrong.getErrorMessage().length() > 0);
	}

	@Test
	public void aRegisteredAccountSavesItsProfileAndIsDeleted() throws Exception {
		String login = "user" + System.nanoTime();
		String[] account = register(login, "pass12");
		assertTrue(login(login, "pass12").length() > 0);

		EmailObject email = new EmailObject(post("http://api.shop.example/create/email/", pairs("hash", account[0]),
				"email", login + "@mail.example"));
		String saved = new HttpPutObject(bundle(new ParamsEntity("http://api.shop.example/me/", pairs("hash", account[0]),
				pairs("firstname", "Пётр", "sex", "male", "contact_email", email.getId())))).execute().getResult();
		assertTrue(new ProfileObject(saved).isOK());

		ProfileObject profile = new ProfileObject(get("http://api.shop.example/me/", "proc_name", "get_profile",
				"hash", account[0], "expand", "contact_email,default_city,contact_phone"));
		assertEquals("Пётр", profile.getFirstName());
		assertTrue(profile.isMan());
		assertEquals(login + "@mail.example", profile.getContactEmail().getEmail());

		String deleted = new HttpDeleteObject(bundle(new BaseUrlParamsEntity(
				String.format("http://api.shop.example/%s/", account[1]), pairs("hash", account[0])))).execute().getResult();
		assertTrue(new EmailObject(deleted).isOK());
		assertFalse(new SessionHash(get(FUNC, "proc_name", "get_hash", "login", login, "password", "pass12")).isOK());
	}

	@Test
	public void failedAnswersGiveTheirConnectionsBack() throws Exception {
		// A connection that is never given back makes a later call fail instead of wait for ever.
		HttpClientFactory.getThreadSafeClient().getParams().setLongParameter(ConnManagerPNames.TIMEOUT, 3000);
		String url = "http://api.catalog.example/list/countries/";
		get("http://api.catalog.example/stand-in/fail/", "path", "/list/countries/", "times", "30");
		File file = File.createTempFile("answer", ".txt");
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 3; i++) {
			assertNull(get(url));
			assertNull(post(url, null));
			assertNull(new HttpPutObject(bundle(new ParamsEntity(url, null, null))).execute().getResult());
			assertNull(new HttpDeleteObject(bundle(new BaseUrlParamsEntity(url, null))).execute().getResult());
			assertNull(new HttpGetFile(bundle(new BaseUrlParamsEntity(url, file.getPath(), null))).execute().getResult());
			assertNull(new HttpPostMultipartObject(bundle(new BaseUrlParamsEntity(url, "/sdcard/a.png", bitmap, null)))
					.execute().getResult());
			assertNull(new HttpGetImageListObject(bundle(new BaseUrlParamsListEntity(
					Collections.singletonList(new UrlParamsHolder(url, null))))).execute().getResult());
		}
		assertTrue(new CountryList(get(url)).getList().size() > 0);
	}

	@Test
	public void aFailedListOrImageCallSaysWhy() {
		String url = "http://api.catalog.example/list/countries/", noHost = "http://no-such-host.example/";
		get("http://api.catalog.example/stand-in/fail/", "path", "/list/countries/", "times", "1");
		List<AsyncHttpGetResult> answers = new HttpGetListObject(bundle(new BaseUrlParamsListEntity(Arrays.asList(
				new UrlParamsHolder(url, null), new UrlParamsHolder(noHost, null))))).execute();
		assertNull(answers.get(0).getResult());
		assertEquals("Отсутствует интернет-соединение.", answers.get(1).getException().getMessage());
		assertEquals("Отсутствует интернет-соединение.", new HttpGetImageObject(bundle(new BaseUrlParamsEntity(noHost, null)))
				.execute().getException().getMessage());
	}

	@Test
	public void aCanceledImageListAsksNothing() {
		String url = "http://api.catalog.example/list/countries/";
		get("http://api.catalog.example/stand-in/fail/", "path", "/list/countries/", "times", "1");
		HttpGetImageListObject images = new HttpGetImageListObject(bundle(new BaseUrlParamsListEntity(
				Collections.singletonList(new UrlParamsHolder(url, null)))));
		images.cancel();
		assertTrue(images.execute().getException() instanceof ExceptionHttpGetImageList);
		assertNull(get(url)); // the failure set above is still due
	}

	@Test
	public void aStreamIsReadToItsEnd() {
		assertEquals("ab", FileManager.getFileAsString(new SequenceInputStream(
				new ByteArrayInputStream("a\n".getBytes()), new ByteArrayInputStream("b".getBytes()))));
	}

	@Test
	public void anUploadedPhotoIsDownloaded() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		String answer = new HttpPostMultipartObject(bundle(new BaseUrlParamsEntity("http://shop.example/upload/photo/",
				"/sdcard/photo.png", bitmap, null))).execute().getResult();
		PhotoObject photo = new PhotoObject(answer);
		assertTrue(photo.getId().length() > 0);

		File file = File.createTempFile("photo", ".jpg");
		String path = new HttpGetFile(bundle(new BaseUrlParamsEntity(String.format("http://shop.example/photo/%s/", photo.getId()),
				file.getPath(), pairs("orig", "true")))).execute().getResult();
		Bitmap downloaded = BitmapFactory.decodeFile(path);
		assertEquals(30, downloaded.getWidth());
		assertEquals(Color.BLUE, downloaded.getPixel(5, 5));
	}
}
