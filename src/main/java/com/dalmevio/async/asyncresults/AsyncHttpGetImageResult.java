package com.dalmevio.async.asyncresults;

import android.graphics.Bitmap;

/**
 * A downloaded image, or why it failed; the image's url identifies it.
 */
public class AsyncHttpGetImageResult extends AsyncBaseResult<Bitmap, String, Exception> {
}
