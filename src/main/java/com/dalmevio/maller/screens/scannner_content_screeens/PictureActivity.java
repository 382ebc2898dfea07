/*
 * Shows one photo id, optionally among a list of ids, in the pager that
 * PictureGalleryActivity.showPhotos builds, and updates the shared counter view as pages change.
 */
package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dalmevio.maller.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scanned photo, full screen: {@code current_item} (a photo id), paged among {@code image_list}
 * (a Serializable list of photo ids that PhotoContent fills with that one photo). Started by
 * PhotoContent.
 */
public class PictureActivity extends Activity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_CURRENT_ITEM = "current_item";
    public static final String EXTRA_IMAGE_LIST = "image_list";

    private final List<String> photos = new ArrayList<>();
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scanner_photo_title);
        Serializable list = getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
        // Any List in the extra is accepted; null elements are dropped and the rest are turned
        // into strings with toString.
        if (list instanceof List) {
            for (Object photo : (List<?>) list) {
                if (photo != null) {
                    photos.add(photo.toString());
                }
            }
        }
        String current = getIntent().getStringExtra(EXTRA_CURRENT_ITEM);
        int first = 0;
        if (current != null) {
            // When the current id is in the list the pager opens on its index; otherwise it is put
            // in front, so list [a, b] with current c becomes [c, a, b], opening at 0.
            first = photos.indexOf(current);
            if (first < 0) {
                photos.add(0, current);
                first = 0;
            }
        }
        // This activity is passed as the page listener; the counter view returned is the one
        // onPageSelected updates.
        counter = PictureGalleryActivity.showPhotos(this, photos, first, this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With a single photo the counter stays hidden.
        PictureGalleryActivity.showCounter(counter, position, photos.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
