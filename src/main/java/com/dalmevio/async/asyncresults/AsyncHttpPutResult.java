package com.dalmevio.async.asyncresults;

import android.os.Bundle;

/**
 * The body of an HTTP PUT answer, or why it failed; the request's Bundle identifies it.
 */
public class AsyncHttpPutResult extends AsyncBaseResult<String, Bundle, Exception> {
}
