/*
 * Launches the app and waits until a shown GridView has at least one item, then two more seconds
 * of wall-clock time. It then writes the texts of all shown views, one per line, to screen.txt and
 * draws the decor view into screen.png under target/start.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, the app's host here, launches MainActivity against the running stand-in
 * server, runs its main looper until the home screen's news have loaded, and writes what the screen
 * shows (target/start/screen.txt, and a picture in target/start/screen.png). start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws IOException {
		MainActivity activity = AppHost.launch();
		View screen = activity.getWindow().getDecorView();
		// loadedGrid searches the whole view tree, so any shown grid that loads first ends the
		// wait.
		waitFor(() -> loadedGrid(screen));
		long end = System.currentTimeMillis() + 2000;
		// The extra two seconds are spent inside waitFor, so queued work keeps running and later
		// loads can land before the capture.
		waitFor(() -> System.currentTimeMillis() > end);

		Path folder = Files.createDirectories(Paths.get("target/start"));
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		Files.write(folder.resolve("screen.txt"), texts.toString().getBytes(StandardCharsets.UTF_8));

		// The qualifiers give 360x640 dp at xhdpi, twice the density, so the bitmap is 720x1280
		// pixels. Native graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream(folder.resolve("screen.png").toFile())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static boolean loadedGrid(View view) {
		// isShown excludes grids in hidden tabs, so only a grid on screen can end the wait.
		if (view instanceof GridView && view.isShown()) {
			return ((GridView) view).getAdapter() != null && ((GridView) view).getAdapter().getCount() > 0;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loadedGrid(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so every line of screen.txt holds one visible text, in tree
		// order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
