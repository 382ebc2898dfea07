/*
 * Gives a ViewPager one page per photo string, each either a full URL or an id. instantiateItem
 * inflates imageview_with_progress_bar and turns the entry into an address with photoUrl. It hands
 * that address to Universal Image Loader with a listener that hides the progress bar when loading
 * completes, fails or is cancelled. The inflated page is added to the container and returned as
 * its own key.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalmevio.maller.R;
import com.dalmevio.maller.constants.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Photos full screen, one per page: the photo fitted to the page, with a spinner while it loads.
 * Used by a news item's photos and a scanned gallery.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private final List<String> photos;
    private final LayoutInflater inflater;
    private final DisplayImageOptions options;

    public PhotoPagerAdapter(Context context, List<String> photos) {
        this.photos = photos;
        inflater = LayoutInflater.from(context);
        // There is no loading stub, so the progress bar is what shows until the image arrives. An
        // empty URI or a failed load shows photo_empty_stub.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.photo_empty_stub)
                .showImageOnFail(R.drawable.photo_empty_stub).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.imageview_with_progress_bar, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) page.findViewById(R.id.progressBar);
        // Each listener callback calls super first and then hides this page's own progress bar,
        // which the anonymous class captures.
        ImageLoader.getInstance().displayImage(photoUrl(photos.get(position)), imageView, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The bar is hidden on completion, failure and cancellation alike, so the
                        // spinner stops whatever the outcome.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        progressBar.setVisibility(View.GONE);
                    }
                });
        // The page must be added to the container before it is returned, because it doubles as the
        // key for isViewFromObject and destroyItem.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** The address of a photo: a photo id becomes the shop's /photo/<id>/ URL; a URL stays. */
    private static String photoUrl(String photo) {
        // A null or empty entry gives null, which the loader treats as an empty URI.
        if (photo == null || photo.length() == 0) {
            return null;
        }
        if (photo.startsWith("http://") || photo.startsWith("https://")) {
            return photo;
        }
        // Anything else is taken as an id and put into DOWNLOAD_IMAGE_ID's format, with
        // "?orig=true" added. For example, "15" becomes that format filled with 15, plus the
        // suffix.
        return String.format(Constants.DOWNLOAD_IMAGE_ID, photo) + "?orig=true";
    }
}
