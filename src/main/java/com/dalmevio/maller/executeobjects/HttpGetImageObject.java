/*
 * Fetches one image over HTTP GET and returns it as a bitmap in an AsyncHttpGetImageResult. The
 * constructor reads a URL and optional name-value parameters from the bundle entity; execute()
 * appends the encoded parameters, sends the request on a fresh client with 5 s connect and 10 s
 * read timeouts, and decodes the body. Failures are not thrown: a null URL, a non-200 status, a
 * cancel or any exception ends up as the result's exception. cancel() only sets a flag that is
 * checked after the response arrives and again before decoding.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpGetImageResult;
import com.dalmevio.maller.utils.Logger;

import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetImageObject implements IExecuteObject<AsyncHttpGetImageResult> {

    private static final String TAG = HttpGetImageObject.class.getSimpleName();

    private String url;

    /**
     * May be null or empty, in which case the URL is requested unchanged.
     */
    private List<NameValuePair> params;

    private AtomicBoolean doCancel = new AtomicBoolean(false);

    public HttpGetImageObject(Bundle extras) {
        BaseUrlParamsEntity object = extras.getParcelable(KEY_OBJECT);
        if (object == null) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }
        this.url = object.getUrl();
        this.params = object.getNameValuePair();
    }

    private String addParametersToUrl(List<NameValuePair> parameters, String url) {
        if (parameters == null || parameters.size() == 0) {
            return url;
        }
        // Avoids a doubled "??" when the stored URL already ends with "?"; a URL that already has
        // a query string gets "&".
        if (!url.endsWith("?")) {
            url += url.contains("?") ? "&" : "?";
        }
        if (parameters != null) {
            String paramString = URLEncodedUtils.format(parameters, "utf-8");
            url += paramString;
        }
        return url;
    }

    @Override
    public AsyncHttpGetImageResult execute() {
        Logger.v(TAG, "1");
        AsyncHttpGetImageResult result = new AsyncHttpGetImageResult();
        if (url == null) {
            result.setException(new Exception("wrong url"));
            return result;
        }

        HttpParams httpParams = new BasicHttpParams();
        // Both values are in milliseconds: 5 s to open the connection and 10 s of waiting for
        // data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        // Set before the parameters are appended, so the request uid is the URL as read from the
        // bundle.
        result.setRequestUid(url);

        // A new client for each call; its connection manager is shut down in finally, so no
        // connection outlives the call.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        InputStream inputStream = null;
        HttpEntity httpEntity = null;
        try {
            Logger.v(TAG, "try " + this.params);
            if (this.params != null) {
                // The field itself is replaced by the URL with its query, and that form is what is
                // requested and logged.
                this.url = addParametersToUrl(this.params, this.url);
            }
            HttpRequestBase request = new HttpGet();
            // A URL with characters URI does not accept throws here and ends in the generic catch.
            request.setURI(new URI(url));

            Logger.v(TAG, "final url " + url);
            HttpResponse httpResponse = httpClient.execute(request);
            // Any status other than 200 is reported as an HttpException and the body is not decoded.
            int code = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != code) {
                result.setException(new HttpException("StatusCode: " + code));
                return result;
            }
            if (doCancel.get()) {
                Logger.v(TAG, "doCancel");
                result.setException(new Exception("request canceled"));
                return result;
            }

            httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();

            Bitmap bitmap = null;
            if (inputStream != null) {
                if (doCancel.get()) {
                    result.setException(new Exception("request canceled"));
                    return result;
                }
                // decodeStream gives null for a body that is not an image; this object then
                // returns a null bitmap with no exception, so callers must check the result for
                // null.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            result.setResult(bitmap);
            result.setException(null);
            return result;
        } catch (UnknownHostException e) {
            result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
        } catch (Exception e) {
            Logger.v(TAG, "exception 1");
            // The caught exception is replaced by a generic message, so callers see only "simple
            // exception"; the original goes to the stack trace print.
            result.setException(new Exception("simple exception"));
            e.printStackTrace();
        } finally {
            try {
                if (httpEntity != null) {
                    httpEntity.consumeContent();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // Runs on every path, including the early returns inside try.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Logger.v(TAG, "exception 2");
                e.printStackTrace();
            }
        }
        // Reached only after one of the catch blocks, and keeps the exception set there.
        if (result.getException() == null) {
            result.setException(new Exception("unknown exception"));
        }
        return result;
    }

    @Override
    public void release() {
    }

    @Override
    public void cancel() {
        doCancel.set(true);
    }

    @Override
    public void setContext(Context appContext) {
    }

}
