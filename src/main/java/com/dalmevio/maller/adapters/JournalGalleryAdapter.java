/*
 * Builds the thumbnail strip for the printed journal, one row per spread of one or two page ids.
 * Each row is sized from the parent width and a fixed cover aspect ratio. Both page images load
 * asynchronously through the shared ImageLoader, with placeholder, caching and fade-in options. A
 * lone page is centred; in a pair the first page is pinned to the right and the second is shown
 * beside it. The index set by setSelected is drawn normally and every other row is darkened, so
 * callers must redraw the list after changing it.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalmevio.maller.R;
import com.dalmevio.maller.utils.Logger;

import java.util.List;

public class JournalGalleryAdapter extends ArrayAdapter<Pair<String, String>> {

	public static final String TAG = JournalGalleryAdapter.class.getSimpleName();

	/**
	 * Reference page size in pixels; only its width-to-height ratio is used to size the rows.
	 */
	private static final int[] COVER_SIZE = new int[] { 1200, 1572 };
	private static final int FADE_TIME = 1000;

	private int selected;
	private List<Pair<String, String>> pages;
	private LayoutInflater inflater;

	private DisplayImageOptions options;

	public JournalGalleryAdapter(Context context, List<Pair<String, String>> pages) {
		super(context, 0, pages);
		this.pages = pages;
		inflater = LayoutInflater.from(context);

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_empty_stub)
				.showImageForEmptyUri(R.drawable.photo_empty_stub).showImageOnFail(R.drawable.photo_empty_stub).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(FADE_TIME))
				.build();
	}

	static class ViewHolder {
		View page1;
		ImageView imageView1;

		View page2;
		ImageView imageView2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// each item holds a spread of two pages scaled from the cover size
		float width = parent.getWidth() / 2;
		// Example: a 600 px parent gives width 300, scale 0.25 and height 393, so each row is 600
		// by 393.
		float widthScale = width / COVER_SIZE[0];
		float height = widthScale * COVER_SIZE[1];

		int imageWidth = (int) width * 2;
		int imageHeight = (int) height;

		final ViewHolder holder;
		// A view with zero width is inflated afresh instead of reused, so it receives the layout
		// size computed here.
		if (convertView == null || convertView.getWidth() == 0) {
			convertView = inflater.inflate(R.layout.item_journal_page, parent, false);
			convertView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
			Logger.d(TAG, "Width = " + imageWidth + " Height = " + imageHeight);
			holder = new ViewHolder();
			holder.page1 = convertView.findViewById(R.id.page1);
			holder.imageView1 = (ImageView) holder.page1.findViewById(R.id.image1);
			holder.page2 = convertView.findViewById(R.id.page2);
			holder.imageView2 = (ImageView) holder.page2.findViewById(R.id.image2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Pair<String, String> page = pages.get(position);
		// Both image requests carry the row height as the size parameter.
		String uri1 = "http://shop-portal.example/photo/" + page.first + "/?orig=true&size=" + (int) height;
		String uri2 = "http://shop-portal.example/photo/" + page.second + "/?orig=true&size=" + (int) height;

		// The image stays hidden while loading and comes back on success or failure, so the
		// failure stub still shows when a load fails.
		ImageLoader.getInstance().displayImage(uri1, holder.imageView1, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				holder.imageView1.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				holder.imageView1.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				holder.imageView1.setVisibility(View.VISIBLE);
			}
		});
		// With no second page, the second half is hidden and the single page is centred. Otherwise
		// the first page is pinned to the right, next to the second.
		if (page.second == null) {
			holder.page2.setVisibility(View.GONE);
			((FrameLayout.LayoutParams) holder.imageView1.getLayoutParams()).gravity = Gravity.CENTER;
		} else {
			holder.page2.setVisibility(View.VISIBLE);
			((FrameLayout.LayoutParams) holder.imageView1.getLayoutParams()).gravity = Gravity.RIGHT;
			ImageLoader.getInstance().displayImage(uri2, holder.imageView2, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.imageView2.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.imageView2.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.imageView2.setVisibility(View.VISIBLE);
				}
			});
		}

		// Both images are updated even when the second one is hidden, so a reused row never keeps
		// the tint from its previous state.
		if (position != selected) {
			holder.imageView1.setColorFilter(Color.parseColor("#888888"), PorterDuff.Mode.DARKEN);
			holder.imageView2.setColorFilter(Color.parseColor("#888888"), PorterDuff.Mode.DARKEN);
		} else {
			holder.imageView1.clearColorFilter();
			holder.imageView2.clearColorFilter();
		}
		return convertView;
	}

	public void setSelected(int position) {
		// Only records the index; no change notification is sent, so the list must be redrawn
		// before the new highlight shows.
		this.selected = position;
	}

}
