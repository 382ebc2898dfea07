package com.dalmevio.maller.views;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scroller whose smooth scrolls all last the same time, whatever the distance. BannerPagerFragment
 * puts it into its ViewPager by reflection so that banners slide at a steady, unhurried pace.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * In milliseconds: one page or five, every slide takes 800 ms.
     */
    private static final int DURATION = 800;

    public FixedSpeedScroller(Context context) {
        // Slides slow down toward their end.
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration passed in is ignored, so a computed length cannot change the pace.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
