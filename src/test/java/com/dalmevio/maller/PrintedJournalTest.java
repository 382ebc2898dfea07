/*
 * Fetches the first printed journal of region 970755 straight from the server with HttpGetObject,
 * then opens it in PrintedVersionActivity through an intent built the way the journals list builds
 * it. The gallery list and the page pager are checked against each other in both directions.
 * PrintedVersionScreen is then given the same extras and added over the activity, to check that
 * its pager reaches the last spread.
 */
package com.dalmevio.maller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmevio.maller.data.JournalList;
import com.dalmevio.maller.data.JournalObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.screens.PrintedVersionScreen;
import com.dalmevio.maller.views.ImageViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reading a printed journal that the server lists, from the intent the journals list sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintedJournalTest {

	@Test
	public void theStripAndThePagerFollowEachOther() {
		Bundle request = new Bundle();
		request.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop.example/970755/journals/", null));
		JournalObject journal = new JournalList(new HttpGetObject(request).execute().getResult()).getList().get(0);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintedVersionActivity.class);
		intent.putExtra("KEY_OBJECT", journal);
		PrintedVersionActivity activity = Robolectric.buildActivity(PrintedVersionActivity.class, intent).setup().get();
		ImageViewPager pager = (ImageViewPager) activity.findViewById(R.id.pager);
		ListView gallery = (ListView) activity.findViewById(R.id.gallery);

		int pages = journal.getPages().size();
		// The cover is a row of its own and the other rows hold two pages each: with 8 pages,
		// there are 1 + 8 / 2 = 5 rows.
		assertEquals(1 + pages / 2, gallery.getAdapter().getCount());
		Pair<?, ?> cover = (Pair<?, ?>) gallery.getAdapter().getItem(0);
		// Row 0, the cover, has no second page, while row 1 has one.
		assertNull(cover.second);
		assertNotNull(((Pair<?, ?>) gallery.getAdapter().getItem(1)).second);

		pager.setCurrentItem(2);
		// Runs the main looper's queued work, so the gallery has caught up with the pager's new
		// position before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		// The row of the current spread has no colour filter, while rows not in view carry one.
		assertNull(rowImage(gallery, 2).getColorFilter());
		assertNotNull(rowImage(gallery, 0).getColorFilter());

		// Clicking row 1 moves the pager back to spread 1 at once, with no looper run needed.
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		assertEquals(1, pager.getCurrentItem());

		// The fragment screen of the same journal pages through the same spreads.
		PrintedVersionScreen screen = new PrintedVersionScreen();
		screen.setArguments(intent.getExtras());
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen, null).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		ImageViewPager spreads = (ImageViewPager) screen.getView().findViewById(R.id.pager);
		// pages / 2 is the index of the last spread, matching the gallery count: with 8 pages,
		// index 4 of 5.
		spreads.setCurrentItem(pages / 2);
		assertEquals(pages / 2, spreads.getCurrentItem());
	}

	private static ImageView rowImage(ListView gallery, int position) {
		// getChildAt counts only the rows drawn, so the position is offset by the first visible
		// one.
		return (ImageView) gallery.getChildAt(position - gallery.getFirstVisiblePosition()).findViewById(R.id.image1);
	}
}
