package com.dalmevio.maller.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalmevio.maller.R;
import com.dalmevio.maller.constants.Constants;

import java.util.ArrayList;

/**
 * A news item's photos full screen, one per page, starting at the one tapped. Arguments:
 * "image_urls", the photo ids (despite the name), and "state_position", the page to start on. The
 * header shows which photo of how many is in view; the page is kept when the screen comes back.
 */
public class ImagePagerScreen extends BaseFragmentScreen {

    public static final String IMAGE_URLS = "image_urls";
    public static final String STATE_POSITION = "state_position";

    private ArrayList<String> photos = new ArrayList<String>();
    private int position;
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getStringArrayList(IMAGE_URLS) != null) {
                photos = args.getStringArrayList(IMAGE_URLS);
            }
            position = args.getInt(STATE_POSITION);
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION, position);
        }
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.photo_empty_stub)
                .showImageOnFail(R.drawable.photo_empty_stub).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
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

        View screen = inflater.inflate(R.layout.image_pager_screen, getScreenContainer(), false);
        getScreenContainer().addView(screen);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.imagePager);
        pager.setAdapter(new PhotosAdapter());
        pager.setCurrentItem(position, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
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

    private void showCounter() {
        if (photos.isEmpty()) {
            showHeaderText(getString(R.string.gallery_title));
        } else {
            showHeaderText(getResources().getString(R.string.photo_counter, position + 1, photos.size()));
        }
    }

    private class PhotosAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.imageview_with_progress_bar, container, false);
            final View progressBar = view.findViewById(R.id.progressBar);
            String photo = photos.get(page);
            String imageUri = photo == null || photo.length() == 0 ? null
                    : photo.startsWith("http") ? photo : Constants.API_GET_IMAGE_URL + photo + "/?orig=true";
            ImageLoader.getInstance().displayImage(imageUri, (ImageView) view.findViewById(R.id.imageView), options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String uri, View imageView) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View imageView, FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String uri, View imageView, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
