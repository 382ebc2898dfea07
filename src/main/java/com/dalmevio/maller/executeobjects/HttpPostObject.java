/*
 * Sends one HTTP POST built from the ParamsEntity stored in the Bundle under KEY_OBJECT and
 * returns the response body as text inside an AsyncHttpPostResult. The constructor reads that
 * entity and its base URL. execute() then appends the URL parameters as a query string, puts the
 * body parameters into a JSON request body, sends the request through the client from
 * HttpClientFactory and reads the reply line by line. cancel() may be called from another thread;
 * it sets a flag that execute() polls. Every failure is stored in the result instead of being
 * thrown.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpPostObject implements IExecuteObject<AsyncHttpPostResult> {
    private static final String TAG = HttpPostObject.class.getSimpleName();
    private ParamsEntity postParamsEntity;
    private String url;
    private Bundle bundle;
    /**
     * Written by cancel(), possibly on another thread, and polled by execute(); AtomicBoolean
     * makes the write visible to the executing thread.
     */
    private AtomicBoolean doCancel = new AtomicBoolean(false);
    private AsyncHttpPostResult result = null;

    /**
     * Throws IllegalArgumentException when the Bundle has no ParamsEntity under KEY_OBJECT; the
     * Bundle is kept so execute() can pass it to setRequestUid on each result.
     */
    public HttpPostObject(Bundle bundle) {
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
     * Builds one flat JSON object sent as an application/json UTF-8 body, so a=1, b=2 becomes
     * {"a":"1","b":"2"}; a repeated name keeps only its last value. If building fails, the error
     * is only printed and the request is sent with no body.
     */
    private void addParametersToBody(HttpPost request, List<NameValuePair> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        if (params != null) {
            JSONObject json = new JSONObject();
            try {
                for (int i = 0; i < params.size(); i++) {
                    json.put(params.get(i).getName(), params.get(i).getValue());
                }
                Logger.d(TAG, "json: " + json.toString());
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                request.setEntity(se);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public AsyncHttpPostResult execute() {
        result = new AsyncHttpPostResult();
        result.setRequestUid(bundle);

        HttpEntity entity = null;
        InputStream input = null;

        try {
            // A malformed URL makes new URI throw URISyntaxException, which reaches the result
            // through the generic catch.
            url = addParametersToUrl(url, postParamsEntity.getParamsUrl().getNameValuePair());
            URI uri = new URI(url);
            final HttpPost httpRequest = new HttpPost(uri);
            addParametersToBody(httpRequest, postParamsEntity.getParamsBody().getNameValuePair());

            Logger.v(TAG, "POST, ".concat("URI: ").concat(String.valueOf(uri)));
            Logger.v(TAG, "POST, ".concat("getRequestLine: ").concat(String.valueOf(httpRequest.getRequestLine())));
            Logger.v(TAG, "POST, ".concat("getURI(): ").concat(String.valueOf(httpRequest.getURI())));

            HttpResponse response;
            HttpClient client = HttpClientFactory.getThreadSafeClient();
            response = client.execute(httpRequest);
            entity = response.getEntity();

            int code = response.getStatusLine().getStatusCode();
            // Only 200 counts as success, so even a 204 reply yields HttpException "StatusCode:
            // 204" and the body is not read.
            if (HttpStatus.SC_OK != code) {
                Logger.e(TAG, "HttpStatus.SC_OK != " + HttpStatus.SC_OK);
                result.setException(new HttpException("StatusCode: " + code));
                return result;
            }

            // Cancellation is seen only after the response has arrived; a cancel() during
            // client.execute does not interrupt the network call.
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
                // readLine drops line terminators, so a body "a\nb" comes back as "ab"; the flag
                // is checked before each line, so a cancel stops reading at the next one.
                while (!doCancel.get() && (line = reader.readLine()) != null) {
                    data.append(line);
                }

                if (doCancel.get()) {
                    result.setException(new Exception("request canceled"));
                    return result;
                }
                resultString = data.toString();
            }

            // If the entity gives no content stream, the result string stays null rather than
            // empty.
            result.setResult(resultString);
            result.setException(null);
        } catch (UnknownHostException e) {
            // An unresolvable host is reported with a fixed user-facing message in place of the
            // original exception, and is not logged.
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
        // Only raises the flag; a running execute() notices it at its next check.
        doCancel.set(true);
    }

}
