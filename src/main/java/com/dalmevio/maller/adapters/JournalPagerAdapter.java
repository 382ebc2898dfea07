/*
 * Feeds a ViewPager from a list of page-id pairs, one spread per pair. instantiateItem inflates
 * item_journal_page and loads the first id into image1. Then it either loads the second id into
 * image2, or, when the second is null, hides page2 and centers image1. Each inflated view is both
 * added to the container and used as the page key, which destroyItem and isViewFromObject rely on.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmevio.maller.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Pager adapter with one page per spread of a printed journal: one page alone, or two side by
 * side.
 */
public class JournalPagerAdapter extends PagerAdapter {

	/**
	 * A format string with one %s, which takes a journal page's id.
	 */
	private static final String PAGE_URL = "http://shop-portal.example/photo/%s/?orig=true";

	private final List<Pair<String, String>> pages;
	private final LayoutInflater inflater;
	private final DisplayImageOptions options;

	public JournalPagerAdapter(Context context, List<Pair<String, String>> pages) {
		this.pages = pages;
		inflater = LayoutInflater.from(context);
		// There is no fade-in or EXIF handling here, unlike the other adapters. One stub covers
		// loading, an empty URI and failure.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_empty_stub)
				.showImageForEmptyUri(R.drawable.photo_empty_stub).showImageOnFail(R.drawable.photo_empty_stub)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.item_journal_page, container, false);
		Pair<String, String> page = pages.get(position);
		ImageView imageView1 = (ImageView) view.findViewById(R.id.image1);
		ImageLoader.getInstance().displayImage(String.format(PAGE_URL, page.first), imageView1, options);
		// A null second id means a single page: the right half is hidden and the left image is
		// centered. The cast needs image1's parent to be a FrameLayout.
		if (page.second == null) {
			view.findViewById(R.id.page2).setVisibility(View.GONE);
			((FrameLayout.LayoutParams) imageView1.getLayoutParams()).gravity = Gravity.CENTER;
		} else {
			ImageView imageView2 = (ImageView) view.findViewById(R.id.image2);
			ImageLoader.getInstance().displayImage(String.format(PAGE_URL, page.second), imageView2, options);
		}
		// The pager only shows what instantiateItem adds to the container, so the view must be
		// added here before it is returned.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
