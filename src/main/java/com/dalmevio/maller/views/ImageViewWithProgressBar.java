/*
 * Shows an image view and a progress bar from an inflated layout, wrapped in a frame that can be
 * resized. It starts with the progress bar visible and no image. The showImage overloads swap the
 * progress bar for the image, and hideImage clears the image and brings the progress bar back.
 * hideAll hides both views, and scaleAndShow resizes a bitmap proportionally to a target width
 * before showing it.
 */
package com.dalmevio.maller.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalmevio.maller.R;
import com.dalmevio.maller.utils.Logger;

/**
 * Class for displaying image with progresss bar.
 * 
 */

public class ImageViewWithProgressBar extends RelativeLayout {

	/**
	 * Class tag to log
	 */
	private static final String TAG = ImageViewWithProgressBar.class
			.getSimpleName();

	private FrameLayout frameLayout;
	private ImageView imageView;
	private ProgressBar progressBar;

	public ImageViewWithProgressBar(Context context) {
		super(context);
		initViews(context);
	}

	public ImageViewWithProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/**
	 * Width and height go straight into the frame's layout params, in pixels or the standard
	 * match/wrap constants; the method returns this so calls can be chained.
	 */
	public ImageViewWithProgressBar setBorderSize(int width,int height){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( width,height );		
		frameLayout.setLayoutParams( lp );		
		return this;
	}

	public void showImage(Bitmap bm) {
		Logger.v(TAG, "image width " + bm.getWidth());
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(bm);
	}
	public void showImage(Drawable dr) {
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageDrawable(dr);
	}

	public void hideAll(){
		Logger.v(TAG, "hideAll() called");
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
	}
	
	/**
	 * The image view keeps its visibility here but is emptied, so only the progress bar shows
	 * content.
	 */
	public void hideImage() {
		imageView.setImageBitmap(null);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * show scaled bitmap image
	 * 
	 * @param image
	 * @param newWidth
	 */
	public void scaleAndShow(Bitmap image, int newWidth) {
		Logger.v(TAG, "width " + newWidth + " image width " + image.getWidth());
		
		// The same factor scales both axes to keep the aspect ratio; for example, a 600×400 image
		// with newWidth 300 gives 0.5 and a 300×200 result.
		float scaleParam = (float)newWidth / image.getWidth();
		Logger.v(TAG, "scaleParam " + scaleParam);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleParam, scaleParam);
		
		// A new bitmap is built from the whole source through the matrix, with filtering turned
		// off.
		Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
		
		Logger.v(TAG, "new inage w " + bitmap.getWidth());
		
		showImage(bitmap);
	}

	private void initViews(Context context) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.imageview_with_progress_bar, null);
		frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout);
		imageView = (ImageView) view.findViewById(R.id.imageView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		addView(view);
		// Starting in the loading state means the progress bar shows until an image arrives.
		hideImage();
	}
	public ImageView getImageView() {
		return imageView;
	}
}
