/*
 * Sends one HTTP PUT built from the ParamsEntity held in the Bundle under KEY_OBJECT and returns
 * the response body as text in an AsyncHttpPutResult. The steps mirror the POST variant: query
 * parameters go onto the URL, body parameters become a JSON entity, the request is sent through
 * the client from HttpClientFactory, and the reply is read line by line. A cancel() from another
 * thread sets a flag that execute() checks after the status check and between lines. Errors are
 * returned inside the result, never thrown.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpPutResult;
import com.dalmevio.maller.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpPutObject implements IExecuteObject<AsyncHttpPutResult> {
    private static final String TAG = HttpPutObject.class.getSimpleName();
    private ParamsEntity postParamsEntity;
    private String url;
    private Bundle bundle;
    /**
     * Shared between cancel() and execute(), which may run on different threads; the atomic flag
     * keeps the update visible.
     */
    private AtomicBoolean doCancel = new AtomicBoolean(false);
    private AsyncHttpPutResult result = null;

    /**
     * A Bundle without a ParamsEntity under KEY_OBJECT is rejected with IllegalArgumentException;
     * the Bundle is kept for setRequestUid in execute().
     */
    public HttpPutObject(Bundle bundle) {
        postParamsEntity = bundle.getParcelable(KEY_OBJECT);
        if (null == postParamsEntity) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }
        this.bundle = bundle;
        url = postParamsEntity.getUrl();
    }

    private String addParametersToUrl(String url, List<NameValuePair> params) {
        if (params == null || params.size() == 0) {
            return url;
        }
        if (!url.endsWith("?")) {
            url += url.contains("?") ? "&" : "?";
        }
        if (params != null) {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            url += paramString;
        }
        return url;
    }

    /**
     * Each pair becomes a string field of one JSON object sent as application/json in UTF-8, and a
     * later duplicate name overwrites an earlier one. A failure while building is printed, and the
     * PUT then goes out without a body.
     */
    private void addParametersToBody(HttpPut request, List<NameValuePair> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        if (params != null) {
            JSONObject json = new JSONObject();
            try {
                for (int i = 0; i < params.size(); i++) {
                    json.put(params.get(i).getName(), params.get(i).getValue());
                }
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                request.setEntity(se);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public AsyncHttpPutResult execute() {
        // A new result for each call, so every return path below hands back this object with a
        // result or an exception set.
        result = new AsyncHttpPutResult();
        result.setRequestUid(bundle);

        HttpEntity entity = null;
        InputStream input = null;

        try {
            url = addParametersToUrl(url, postParamsEntity.getParamsUrl().getNameValuePair());
            URI uri = new URI(url);
            final HttpPut httpRequest = new HttpPut(uri);
            addParametersToBody(httpRequest, postParamsEntity.getParamsBody().getNameValuePair());

            Logger.v(TAG, "PUT, ".concat("URI: ").concat(String.valueOf(uri)));
            Logger.v(TAG, "PUT, ".concat("getRequestLine: ").concat(String.valueOf(httpRequest.getRequestLine())));
            Logger.v(TAG, "PUT, ".concat("getURI(): ").concat(String.valueOf(httpRequest.getURI())));

            HttpResponse response;
            HttpClient client = HttpClientFactory.getThreadSafeClient();
            response = client.execute(httpRequest);
            entity = response.getEntity();

            int code = response.getStatusLine().getStatusCode();
            // Any code other than 200 is a failure: a 201 reply gives HttpException "StatusCode:
            // 201" and the body is skipped.
            if (HttpStatus.SC_OK != code) {
                Logger.e(TAG, "HttpStatus.SC_OK != " + HttpStatus.SC_OK);
                result.setException(new HttpException("StatusCode: " + code));
                return result;
            }

            // The flag is not checked while client.execute is waiting, only once a response is in
            // hand.
            if (doCancel.get()) {
                result.setException(new Exception("request canceled"));
                return result;
            }

            input = entity.getContent();
            String resultString = null;

            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input, "utf-8");
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder data = new StringBuilder();
                String line;
                // Line terminators are dropped, so "x\ny" arrives as "xy"; checking the flag
                // before each readLine lets a cancel stop a long body between lines.
                while (!doCancel.get() && (line = reader.readLine()) != null) {
                    data.append(line);
                }

                if (doCancel.get()) {
                    result.setException(new Exception("request canceled"));
                    return result;
                }
                resultString = data.toString();
            }

            result.setResult(resultString);
            result.setException(null);
        } catch (UnknownHostException e) {
            // A host that cannot be resolved yields a fixed user-facing message, replacing the
            // original exception without logging it.
            result.setException(new Exception("Отсутствует интернет-соединение."));
        } catch (Exception e) {
            Logger.e(TAG, e);
            result.setException(e);
        } finally {
            try {
                if (null != entity) {
                    entity.consumeContent();
                }
                if (null != input) {
                    input.close();
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
        return result;
    }

    @Override
    public void release() {
    }

    @Override
    public void setContext(Context context) {
    }

    @Override
    public void cancel() {
        // Does not abort I/O; it only sets the flag that execute() polls.
        doCancel.set(true);
    }

}
