package com.dalmevio.maller.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a printed journal's page spreads.
 */
public class ImageViewPager extends ViewPager {

	/**
	 * Only the two-argument constructor, the one inflation from a layout uses.
	 */
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
