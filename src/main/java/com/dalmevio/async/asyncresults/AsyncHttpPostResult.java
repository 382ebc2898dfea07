package com.dalmevio.async.asyncresults;

import android.os.Bundle;

/**
 * The body of an HTTP POST answer, or why it failed; the request's Bundle identifies it.
 */
public class AsyncHttpPostResult extends AsyncBaseResult<String, Bundle, Exception> {
}
