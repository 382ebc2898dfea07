package com.dalmevio.async.asyncresults;

import android.os.Bundle;

/**
 * The body of an HTTP GET answer, or why it failed; the request's Bundle identifies it.
 */
public class AsyncHttpGetResult extends AsyncBaseResult<String, Bundle, Exception> {
}
