/*
 * Shows a list of photo ids full screen in a ViewPager whose pages come from PhotoPagerAdapter,
 * opening on a chosen page. onCreate reads the list and the start page from the arguments, and a
 * saved page takes precedence. onCreateView builds the header and the pager, and the page listener
 * keeps the position field and the header counter in step. onSaveInstanceState writes that same
 * field back under the same key, so the page in view is kept when the screen is recreated.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevio.maller.R;
import com.dalmevio.maller.adapters.PhotoPagerAdapter;

import java.util.ArrayList;

/**
 * A news item's photos full screen, one per page, starting at the one tapped. Arguments:
 * "image_urls", the photo ids (despite the name), and "state_position", the page to start on. The
 * header shows which photo of how many is in view; the page is kept when the screen comes back.
 */
public class ImagePagerScreen extends BaseFragmentScreen {

    public static final String IMAGE_URLS = "image_urls";
    public static final String STATE_POSITION = "state_position";

    /**
     * Starts empty, so the adapter and the counter always have a list even when no ids are passed.
     */
    private ArrayList<String> photos = new ArrayList<String>();
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The default list is replaced only when the key holds a list; a missing key leaves
            // the empty one.
            if (args.getStringArrayList(IMAGE_URLS) != null) {
                photos = args.getStringArrayList(IMAGE_URLS);
            }
            // A missing key yields 0, the first page.
            position = args.getInt(STATE_POSITION);
        }
        if (savedInstanceState != null) {
            // The saved page wins over the argument; the argument value is only the fallback when
            // the saved bundle lacks the key.
            position = savedInstanceState.getInt(STATE_POSITION, position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Inflated with attachToRoot false and added by hand, because the view returned is the
        // base container, not this layout.
        View screen = inflater.inflate(R.layout.image_pager_screen, getScreenContainer(), false);
        getScreenContainer().addView(screen);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.imagePager);
        pager.setAdapter(new PhotoPagerAdapter(getActivity(), photos));
        // Passing false jumps straight to the page without a slide animation.
        pager.setCurrentItem(position, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Stored so that onSaveInstanceState and showCounter read the page now in view.
                position = page;
                showCounter();
            }

            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Called once here for the start page, since setCurrentItem ran before the listener was
        // attached.
        showCounter();
        return baseContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    @Override
    public void setData(Bundle bundle) {
    }

    /**
     * With 3 photos and position 0 the header gets photo_counter filled with 1 and 3; with no
     * photos it falls back to the gallery title.
     */
    private void showCounter() {
        if (photos.isEmpty()) {
            showHeaderText(getString(R.string.gallery_title));
        } else {
            showHeaderText(getResources().getString(R.string.photo_counter, position + 1, photos.size()));
        }
    }
}
