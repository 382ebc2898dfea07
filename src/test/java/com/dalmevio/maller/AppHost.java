package com.dalmevio.maller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.StandInContactsProvider;
import com.dalmevio.maller.executeobjects.HttpClientFactory;
import com.dalmevio.maller.managers.DialogManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the start and the tests: the device's storage, launching MainActivity against
 * the stand-in server that test.sh starts, waiting on the app's answers, and the SMS it sent.
 */
public final class AppHost {

	private static final Path OUTBOX = Paths.get("target/server/outbox.txt");
	private static ActivityController<MainActivity> running;
	private static Scheme http;
	private static Scheme https;

	/** The phone's network while it is down: no connection can be made. */
	private static final SocketFactory DOWN = new SocketFactory() {
		@Override
		public Socket createSocket() {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket socket, String host, int port, InetAddress local, int localPort,
				HttpParams params) throws IOException {
			// Every connect fails as on an unreachable network; createSocket still hands back an
			// unconnected socket.
			throw new ConnectException("Network is unreachable");
		}

		@Override
		public boolean isSecure(Socket socket) {
			return false;
		}
	};

	private AppHost() {
	}

	/**
	 * Starts the app as a device would, with its external storage mounted and the phone's contacts
	 * (that the app may read). Each start is a new process: the app last started is closed first (its
	 * loaders answer no more), and the app's singletons start empty; what the app stored stays.
	 */
	public static MainActivity launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(StandInContactsProvider.class).create(ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The last app closes before the singletons are cleared, so whatever it does while closing
		// does not land in the new, empty instances.
		close();
		for (Class<?> singleton : new Class<?>[] { RegistrationManager.class, LoaderCommandManager.class,
				DialogManager.class }) {
			try {
				Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				// Clearing the static "instance" field makes the class start empty. A class
				// without that field fails the launch with an AssertionError.
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		running = Robolectric.buildActivity(MainActivity.class).setup();
		return running.get();
	}

	/**
	 * Closes the app last started, so that nothing it still had under way (a loader's answer, a
	 * photo) reaches the main looper of the next test.
	 */
	public static void close() {
		if (running != null) {
			running.pause().stop().destroy();
			running = null;
		}
	}

	/**
	 * Takes the phone's network down or brings it back: while it is down, the app's requests fail
	 * to connect, and the connections it kept open are gone.
	 */
	public static void network(boolean up) {
		ClientConnectionManager manager = HttpClientFactory.getThreadSafeClient().getConnectionManager();
		SchemeRegistry schemes = manager.getSchemeRegistry();
		// The registry's own schemes are kept only on the first call. Bringing the network up then
		// restores them even after several calls that took it down.
		if (http == null) {
			http = schemes.getScheme("http");
			https = schemes.getScheme("https");
		}
		// An idle time of 0 closes every kept-alive connection, so a request cannot slip past a
		// down network on a reused socket.
		manager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
		schemes.register(up ? http : new Scheme("http", DOWN, 80));
		schemes.register(up ? https : new Scheme("https", DOWN, 443));
	}

	/**
	 * Runs the main looper until the condition holds; the loaders answer from background threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock limit of 60 s; past it the test fails with "timed out".
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the main looper's clock 50 ms, one VuforiaGLView frame. It also
			// sleeps 20 ms of real time so background threads can post their answers.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what the last round posted. waitFor(() -> true) is therefore a single drain of the
		// main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * @return the digits of the last code the server sent by SMS to this phone
	 */
	public static String lastCodeSentTo(String phone) throws IOException {
		List<String> lines = Files.readAllLines(OUTBOX, StandardCharsets.UTF_8);
		// Reads from the end, so the most recent SMS wins. Lines are matched by prefix, so "+7900"
		// also matches lines for "+79001".
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith(phone)) {
				// Only the text after the phone is searched, so the phone's own digits are never
				// taken as the code. A longer run is cut: in "1234567" the code is "123456".
				Matcher code = Pattern.compile("\\d{4,6}").matcher(lines.get(i).substring(phone.length()));
				if (code.find()) {
					return code.group();
				}
			}
		}
		throw new AssertionError("no SMS to " + phone);
	}
}
