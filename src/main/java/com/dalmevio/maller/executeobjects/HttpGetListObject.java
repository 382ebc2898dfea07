/*
 * Downloads each URL from the bundle's list entity in turn as UTF-8 text and collects one
 * AsyncHttpGetResult per URL. execute() runs download(), which calls getData() for the URLs one
 * after another and appends each result to resultsList in URL order, then returns that list. Each
 * getData() call builds its own client with 5 s and 10 s timeouts and shuts it down afterwards. A
 * failure does not stop the loop, since each URL's error is stored in its own result. cancel()
 * stops a body read between lines, and every later request still goes out but, on a 200 status,
 * returns "request canceled".
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.maller.utils.UrlParamsHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetListObject implements IExecuteObject<List<AsyncHttpGetResult>> {

    private static final String TAG = HttpGetListObject.class.getSimpleName();

    private String url;

    private AtomicBoolean doCancel = new AtomicBoolean(false);

    /**
     * The whole bundle is kept and used as the request uid of every result, so results can be told
     * apart only by their position in the list.
     */
    private Bundle bundle;

    private List<String> urls = new ArrayList<String>();

    /**
     * One entry per URL in urls, in the same order, failures included.
     */
    private List<AsyncHttpGetResult> resultsList = new ArrayList<AsyncHttpGetResult>();

    public HttpGetListObject(Bundle extras) {
        this.bundle = extras;
        BaseUrlParamsListEntity imageJournalsList = extras.getParcelable(KEY_OBJECT);
        if (imageJournalsList == null) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }
        for (UrlParamsHolder urlParamsHolder : imageJournalsList.getUrls()) {
            // Only each holder's URL is taken.
            urls.add(urlParamsHolder.getUrl());
        }
    }

    private void download() {
        // No URLs leaves resultsList empty, and execute() returns that empty list.
        if (urls == null || urls.isEmpty())
            return;

        for (String url : urls) {
            resultsList.add(getData(url));
        }
    }

    private AsyncHttpGetResult getData(String url) {
        AsyncHttpGetResult result = new AsyncHttpGetResult();

        // A null URL gives a "wrong url" result in its slot, and the loop carries on with the next
        // URL.
        if (url == null) {
            result.setException(new Exception("wrong url"));
            return result;
        }

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        // Every result gets the same bundle as its uid, whatever URL it came from.
        result.setRequestUid(bundle);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        InputStream inputStream = null;
        HttpEntity httpEntity = null;
        try {
            HttpRequestBase request = new HttpGet();
            request.setURI(new URI(url));

            HttpResponse httpResponse = httpClient.execute(request);
            // Any status other than 200 is reported as an HttpException and the body is not read.
            int code = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != code) {
                result.setException(new HttpException("StatusCode: " + code));
                return result;
            }
            if (doCancel.get()) {
                result.setException(new Exception("request canceled"));
                return result;
            }

            httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();

            String serverResponse = null;
            if (inputStream != null) {
                InputStreamReader inputReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader reader = new BufferedReader(inputReader);
                StringBuilder message = new StringBuilder();
                String line = "";
                // Cancel is checked before each line; readLine drops line breaks, so a body "a\nb"
                // is stored as "ab".
                while (!doCancel.get() && ((line = reader.readLine()) != null)) {
                    message.append(line);
                }
                if (doCancel.get()) {
                    result.setException(new Exception("request canceled"));
                    return result;
                }
                serverResponse = message.toString();
            }
            // An entity without content gives a null result with no exception.
            result.setResult(serverResponse);
            result.setException(null);
            return result;
        } catch (UnknownHostException e) {
            result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
        } catch (Exception e) {
            // Any other exception, including a bad URI or an I/O error while reading, becomes a
            // generic message in this URL's result.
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
                // Runs for every URL, including those that returned early, so no client is left
                // open between iterations.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs only when a catch block ran, and keeps the message set there.
        if (result.getException() == null) {
            result.setException(new Exception("unknown exception"));
        }
        return result;
    }

    @Override
    public List<AsyncHttpGetResult> execute() {
        download();
        return resultsList;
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
