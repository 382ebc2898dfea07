/*
 * Gives a ViewPager one full-page ImageView per banner in the list, loaded through Universal Image
 * Loader. Each page is built in instantiateItem, added to the container, and returned as its own
 * key, so isViewFromObject compares by identity and destroyItem removes that same view. A null
 * banner list gives zero pages.
 */
package com.dalmevio.maller.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalmevio.maller.R;
import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.data.BannerObject;
import com.dalmevio.maller.utils.Logger;

import java.util.List;

/**
 * One page per banner: its picture across the whole page. A banner with a link opens it in the
 * browser when tapped. The picture is a full URL, or a photo id on the image server.
 */
public class BannersPagerAdapter extends PagerAdapter {

    private static final String TAG = BannersPagerAdapter.class.getSimpleName();

    private final Context context;
    private final List<BannerObject> banners;
    private final DisplayImageOptions options;

    public BannersPagerAdapter(Context context, List<BannerObject> banners) {
        this.context = context;
        this.banners = banners;
        // The same stub stands in while loading, for a null URI and on failure. Pictures are
        // cached in memory and on disk, faded in over 500 ms, and decoded as RGB_565.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_empty_stub)
                .showImageForEmptyUri(R.drawable.photo_empty_stub).showImageOnFail(R.drawable.photo_empty_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return banners == null ? 0 : banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerObject banner = banners.get(position);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String photo = banner.getPhoto();
        // A null or empty photo gives a null URI, so the loader shows the stub. A value that
        // starts with "http" is used as it is. Anything else is treated as a photo id, so id 42
        // becomes API_GET_IMAGE_URL + "42/?orig=true".
        String imageUri = photo == null || photo.length() == 0 ? null
                : photo.startsWith("http") ? photo : Constants.API_GET_IMAGE_URL + photo + "/?orig=true";
        ImageLoader.getInstance().displayImage(imageUri, image, options);

        final String link = banner.getLink();
        // The literal string "null" counts as no link, just as null and "" do. Such a banner gets
        // no click listener, so tapping it does nothing.
        if (link != null && link.length() > 0 && !"null".equals(link)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If no app handles the ACTION_VIEW intent for the link, the exception is
                        // caught and logged, and the tap has no other effect.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException e) {
                        Logger.e(TAG, e);
                    }
                }
            });
        }
        // The view matches its parent in both directions, so the center-cropped picture fills the
        // whole page.
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The view itself is the page key that isViewFromObject and destroyItem expect.
        return image;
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
