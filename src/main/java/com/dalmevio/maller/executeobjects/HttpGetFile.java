/*
 * Downloads the body of an HTTP GET into a local file and returns that file's path. The
 * constructor takes url, target path and parameters from the BaseUrlParamsEntity in the Bundle;
 * execute appends the parameters as a query, sends the request through the shared client from
 * HttpClientFactory and, on a 200 response, copies the body with FileManager.copyStream into the
 * target file. Errors are stored in the returned AsyncHttpGetResult rather than thrown. cancel
 * sets a flag that is checked only once, before copying starts.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.maller.managers.FileManager;
import com.dalmevio.maller.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpGetFile implements IExecuteObject<AsyncHttpGetResult> {

    private static final String TAG = HttpGetFile.class.getSimpleName();

    private List<NameValuePair> params;
    private String url;
    private String targetPath;
    private Bundle bundle;
    private AtomicBoolean doCancel = new AtomicBoolean(false);

    public HttpGetFile(Bundle bundle) {
        this.bundle = bundle;

        // A bundle without the entity under KEY_OBJECT fails here, before any request is made.
        BaseUrlParamsEntity entity = bundle.getParcelable(KEY_OBJECT);
        if (entity == null) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }

        this.url = entity.getUrl();
        // A null path in the entity has already become "", so targetPath is never null but can be
        // empty.
        this.targetPath = entity.getPath();
        this.params = entity.getNameValuePair();

        Logger.v(TAG, "url: "+ url);
        Logger.v(TAG, "targetPath: "+ targetPath);
    }

    @Override
    public void release() {// nothing to IMPL
    }

    @Override
    public void cancel() {
        doCancel.set(true);
    }

    @Override
    public void setContext(Context context) {

    }



    /**
     * Same parameter encoding as in the DELETE request: a "?" is added unless the URL already ends
     * with one, or "&" when the URL already has a query.
     */
    private String addParametersToUrl(List<NameValuePair> params, String url) {
        if (params == null || params.size() == 0)
            return url;

        if (!url.endsWith("?"))
            url += url.contains("?") ? "&" : "?";

        String paramString;
        if (params != null) {
            paramString = URLEncodedUtils.format(params, "utf-8");
            url += paramString;
        }

        return url;
    }

    @Override
    public AsyncHttpGetResult execute() {
        Logger.v(TAG, "url " + url);
        AsyncHttpGetResult result = new AsyncHttpGetResult();
        if (url == null) {
            Exception e = new Exception("wrong url");
            result.setException(e);
            return result;
        }
        // Set only after the URL check, so a "wrong url" result carries no request id.
        result.setRequestUid(bundle);

        HttpEntity entity = null;
        try {


            Logger.v(TAG, "try " + params);

            if (params != null) {
                url = addParametersToUrl(params, url);
            }
            Logger.v(TAG, "final url: " + url);
            HttpGet httpRequest = new HttpGet(url);
            HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(httpRequest);
            entity = response.getEntity();
            int code = response.getStatusLine().getStatusCode();
            // Only status 200 leads to a download; every other code becomes an HttpException
            // naming the code.
            if (HttpStatus.SC_OK != code) {
                Logger.e(TAG, "HttpStatus.SC_OK != " + HttpStatus.SC_OK);
                HttpException e = new HttpException("StatusCode: " + code);
                result.setException(e);
                return result;
            }

            // Last point where cancel takes effect; the flag is not passed to the copy, so a copy
            // in progress is not interrupted.
            if (doCancel.get()) {
                Logger.e(TAG, "doCancel");
                Exception e = new Exception("request canceled");
                result.setException(e);
                return result;
            }


            // An empty or unwritable targetPath makes this constructor throw, and the error is
            // reported through the generic catch below.
            FileOutputStream fos = new FileOutputStream(new File(targetPath));
            // copyStream reports failure by returning false, which is turned into an IOException
            // naming the target path.
            boolean resultCopy = FileManager.copyStream(entity.getContent(), fos);

            if (!resultCopy) {
                IOException e = new IOException("write error: "+targetPath);
                result.setException(e);
            } else {
                // On success the result value is the path of the written file, not its contents.
                result.setResult(targetPath);
            }





        } catch (UnknownHostException e) {

            // An unresolved host is reported with a user-facing message about a missing internet
            // connection.
            Exception e1 = new Exception("Отсутствует интернет-соединение.");
            result.setException(e1);
        } catch (Exception e) {
            // Exceptions with no message are replaced so consumers always get a message to show.
            if (e.getMessage() == null)
                result.setException(new Exception("connection error"));
            else
                result.setException(e);
            Logger.e(TAG, e);

        }
        finally {
            // Runs on every return path; consuming the entity releases the connection held by the
            // shared client even after an early return.
            try {
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }

        return result;
    }
}
