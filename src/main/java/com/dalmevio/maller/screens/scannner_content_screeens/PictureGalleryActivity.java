package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.constants.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A scanned photo gallery: the photos of {@code image_id_list} (photo ids) in a pager, one per
 * page, with "n из m" below. Started by PhotoGalleryContent.
 */
public class PictureGalleryActivity extends Activity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_IMAGE_ID_LIST = "image_id_list";

    private List<String> photos;
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scanner_gallery_title);
        ArrayList<String> ids = getIntent().getStringArrayListExtra(EXTRA_IMAGE_ID_LIST);
        photos = ids != null ? ids : new ArrayList<String>();
        counter = showPhotos(this, photos, 0, this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showCounter(counter, position, photos.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Sets the activity_pictures layout and pages the photos from {@code first}; returns the
     * counter view (shown when there is more than one photo).
     */
    static TextView showPhotos(Activity activity, List<String> photos, int first, ViewPager.OnPageChangeListener listener) {
        activity.setContentView(R.layout.activity_pictures);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pictures_pager);
        TextView counter = (TextView) activity.findViewById(R.id.pictures_counter);
        if (photos.isEmpty()) {
            pager.setVisibility(View.GONE);
            activity.findViewById(R.id.pictures_empty).setVisibility(View.VISIBLE);
            return counter;
        }
        ensureImageLoader(activity);
        pager.setAdapter(new PhotoPagerAdapter(activity, photos));
        pager.setCurrentItem(first, false);
        pager.setOnPageChangeListener(listener);
        showCounter(counter, pager.getCurrentItem(), photos.size());
        return counter;
    }

    static void showCounter(TextView counter, int position, int count) {
        if (count > 1) {
            counter.setText(counter.getContext().getString(R.string.scanner_gallery_counter, position + 1, count));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    /** The address of a photo: a photo id becomes the shop's /photo/<id>/ URL; a URL stays. */
    static String photoUrl(String photo) {
        if (photo.startsWith("http://") || photo.startsWith("https://")) {
            return photo;
        }
        return String.format(Constants.DOWNLOAD_IMAGE_ID, photo) + "?orig=true";
    }

    /** MainActivity sets up the image loader; a screen started on its own does it here. */
    static void ensureImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /** One page per photo: the photo fitted to the screen, with a spinner while it loads. */
    static class PhotoPagerAdapter extends PagerAdapter {

        private final List<String> photos;
        private final LayoutInflater inflater;
        private final DisplayImageOptions options;

        PhotoPagerAdapter(Context context, List<String> photos) {
            this.photos = photos;
            inflater = LayoutInflater.from(context);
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
            ImageLoader.getInstance().displayImage(photoUrl(photos.get(position)), imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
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
    }
}
