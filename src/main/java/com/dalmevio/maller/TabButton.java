package com.dalmevio.maller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A tab's indicator: its icon, and a badge with a count that shows while the count is above zero.
 */
public class TabButton extends FrameLayout {

	private final ImageView image;
	private final TextView count;

	public TabButton(Context context) {
		super(context);
		View.inflate(context, R.layout.tab_button, this);
		image = (ImageView) findViewById(R.id.tabButton_image);
		count = (TextView) findViewById(R.id.tabButton_count);
	}

	public void setImage(int resourceId) {
		image.setImageResource(resourceId);
	}

	public void setCount(int value) {
		count.setText(String.valueOf(value));
		// GONE rather than INVISIBLE, so a hidden badge takes no room. Zero and negative counts
		// hide it, though the text is still set.
		count.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
	}
}
