/*
 * A Universal Image Loader displayer that wraps each loaded bitmap in a RoundedDrawable, which
 * paints the image as a rounded rectangle with an optional outline. The drawable fills its rounded
 * rect with a shader that paints the bitmap; onBoundsChange recomputes that rect, inset from the
 * bounds by the border width, together with the shader matrix that stretches the bitmap into it.
 * draw then paints the fill and, when the border width is positive, a stroke along the same rect.
 * Left unset, the border width is 0 and the border color is red.
 */
package com.dalmevio.maller.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedBorderBitmapDisplayer implements BitmapDisplayer {

    protected final int cornerRadius;
    protected final int borderWidth;
    protected final int borderColor;

    public RoundedBorderBitmapDisplayer(int cornerRadiusPixels) {
        this(cornerRadiusPixels, 0);
    }

    public RoundedBorderBitmapDisplayer(int cornerRadiusPixels, int marginPixels) {
        this(cornerRadiusPixels, marginPixels, Color.RED);
    }

    public RoundedBorderBitmapDisplayer(int cornerRadiusPixels, int marginPixels, int _borderColor) {
        this.cornerRadius = cornerRadiusPixels;
        this.borderWidth = marginPixels;
        this.borderColor = _borderColor;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageViewAware targets are accepted; anything else makes display throw.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, borderWidth, borderColor));
    }

    public static class RoundedDrawable extends Drawable {

        protected final float cornerRadius;
        protected final int borderWidth;

        protected final RectF mRect = new RectF();
        protected final RectF mBitmapRect;
        protected final BitmapShader bitmapShader;
        protected final Paint paint;
        protected final Paint strokePaint;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int borderSize, int borderColor) {
            this.cornerRadius = cornerRadius;
            borderWidth = borderSize;

            // CLAMP repeats the edge pixels wherever the shader samples outside the bitmap.
            bitmapShader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
            // Source region is the bitmap inset by the border size on each side, so its outer
            // pixels are cropped; a 100x100 bitmap with border 4 gives (4,4,96,96).
            mBitmapRect = new RectF(borderSize, borderSize, bitmap.getWidth() - borderSize, bitmap.getHeight() - borderSize);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);


            strokePaint = new Paint();
            strokePaint.setStyle(Style.STROKE);
            // The stroke is centered on the rect's edge, so half of it lies in the inset margin;
            // with border 4 and 200x200 bounds the rect is (4,4,196,196) and the stroke spans 2 to
            // 6 from each edge, staying inside the bounds.
            strokePaint.setStrokeWidth(borderSize);
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(borderColor);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Coordinates start from (0,0) and come from the bounds' width and height, not their
            // left and top.
            mRect.set(borderWidth, borderWidth, bounds.width() - borderWidth, bounds.height() - borderWidth);

            // Resize the original bitmap to fit the new bound
            Matrix shaderMatrix = new Matrix();
            // FILL scales x and y independently, so a 92x92 source stretched into a 192x96 rect
            // loses its aspect ratio.
            shaderMatrix.setRectToRect(mBitmapRect, mRect, ScaleToFit.FILL);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
            // The stroke is drawn after the fill, so it covers the image's outer edge.
            if (borderWidth > 0)
                canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, strokePaint);
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable reports itself
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha here and the color filter below touch only the image paint, never the border
            // stroke.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}
