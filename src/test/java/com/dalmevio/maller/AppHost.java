package com.dalmevio.maller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the start and the tests: the device's storage, launching MainActivity against
 * the stand-in server that test.sh starts, waiting on the app's answers, and the SMS it sent.
 */
public final class AppHost {

	private static final Path OUTBOX = Paths.get("target/server/outbox.txt");

	private AppHost() {
	}

	/**
	 * Starts the app as a device would, with its external storage mounted.
	 */
	public static MainActivity launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Runs the main looper until the condition holds; the loaders answer from background threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * @return the digits of the last code the server sent by SMS to this phone
	 */
	public static String lastCodeSentTo(String phone) throws IOException {
		List<String> lines = Files.readAllLines(OUTBOX, StandardCharsets.UTF_8);
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith(phone)) {
				Matcher code = Pattern.compile("\\d{4,6}").matcher(lines.get(i).substring(phone.length()));
				if (code.find()) {
					return code.group();
				}
			}
		}
		throw new AssertionError("no SMS to " + phone);
	}
}
