package com.dalmevio.async.asyncresults;

import android.os.Bundle;

/**
 * The body of an HTTP DELETE answer, or why it failed; the request's Bundle identifies it.
 */
public class AsyncHttpDeleteResult extends AsyncBaseResult<String, Bundle, Exception> {
}
