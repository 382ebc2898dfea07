package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.adapters.PhotoPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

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
        // A missing extra gives an empty list, so the empty message shows.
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
        // No adapter or listener is set here, so the pager never calls onPageSelected.
        if (photos.isEmpty()) {
            pager.setVisibility(View.GONE);
            activity.findViewById(R.id.pictures_empty).setVisibility(View.VISIBLE);
            return counter;
        }
        // The loader is set up before the adapter is set, so pages built at once find it ready.
        ensureImageLoader(activity);
        pager.setAdapter(new PhotoPagerAdapter(activity, photos));
        // ViewPager clamps a first page out of range to a valid one, so the counter below reads
        // the page it really took.
        pager.setCurrentItem(first, false);
        // Set after the jump, so the first page is counted by the call below rather than by the
        // listener.
        pager.setOnPageChangeListener(listener);
        showCounter(counter, pager.getCurrentItem(), photos.size());
        return counter;
    }

    static void showCounter(TextView counter, int position, int count) {
        // A single photo shows no counter. Position 2 of count 5 shows 3 and 5.
        if (count > 1) {
            counter.setText(counter.getContext().getString(R.string.scanner_gallery_counter, position + 1, count));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    /** MainActivity sets up the image loader; a screen started on its own does it here. */
    static void ensureImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Checked so the loader is set up only once, whichever screen comes first.
        if (!imageLoader.isInited()) {
            // The application context, since the loader is a process-wide singleton and must hold
            // no activity.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
