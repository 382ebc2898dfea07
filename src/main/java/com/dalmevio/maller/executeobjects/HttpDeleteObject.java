/*
 * Sends an HTTP DELETE built from a BaseUrlParamsEntity found in a Bundle and returns the response
 * body as a string. The constructor reads the entity, and execute appends its parameters as a
 * query string, sends the request through the shared client from HttpClientFactory and reads the
 * body on a 200 response. Failures are not thrown; they are stored in the returned
 * AsyncHttpDeleteResult as an exception. cancel sets a flag that execute checks after the status
 * check and between body lines, so it can be called from another thread.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpDeleteResult;
import com.dalmevio.maller.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpDeleteObject implements IExecuteObject<AsyncHttpDeleteResult> {


	private String url;
	private List<NameValuePair> params;
	private AtomicBoolean doCancel = new AtomicBoolean(false);
    private static final String TAG = HttpDeleteObject.class.getSimpleName();
    private Bundle bundle;

	public HttpDeleteObject(Bundle bundle) {
        // A bundle without the entity under KEY_OBJECT is rejected here, so execute can assume url
        // and params came from an entity.
        BaseUrlParamsEntity entity = bundle.getParcelable(KEY_OBJECT);
        if (entity == null) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }
        url = entity.getUrl();

        params = entity.getNameValuePair();


        this.bundle = bundle;

        Logger.v(TAG, "constructor url " + url);

	}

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
	public AsyncHttpDeleteResult execute() {
        Logger.v(TAG, "url " + url);
		AsyncHttpDeleteResult result = new AsyncHttpDeleteResult();
        if (url == null) {
            Exception e = new Exception("wrong url");
            result.setException(e);
            return result;
        }

        // Set only after the URL check, so a "wrong url" result carries no request id.
        result.setRequestUid(bundle);

		HttpEntity entity = null;
		InputStream input = null;
		try {


            Logger.v(TAG, "try " + params);

			if (params != null) {
                url = addParametersToUrl(params, url);
            }
            Logger.v(TAG, "final url: " + url);
			HttpDelete httpRequest = new HttpDelete(url);
			HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(httpRequest);
			entity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is reported as an
			// HttpException with the code in its message.
			if (HttpStatus.SC_OK != code) {
                Logger.e(TAG, "HttpStatus.SC_OK != " + HttpStatus.SC_OK);
				HttpException e = new HttpException("StatusCode: " + code);
				result.setException(e);
				return result;
			}

			// Cancellation does not abort the request already sent; it only stops the body from
			// being read and returned.
			if (doCancel.get()) {
                Logger.e(TAG, "doCancel");
				Exception e = new Exception("request canceled");
				result.setException(e);
				return result;
			}

			String tmp = null;
			input = entity.getContent();
			if (input != null) {

                Logger.v(TAG, "input!=null");
				InputStreamReader isr = new InputStreamReader(input, "utf-8");

				BufferedReader bis = new BufferedReader(isr);
				StringBuilder data = new StringBuilder();
                // readLine drops line terminators, so the lines are joined with no separator; the
                // cancel flag is checked before each line.
                while (!doCancel.get() && (tmp = bis.readLine()) != null) {
					data.append(tmp);
				}


                if (doCancel.get()) {
                    Logger.e(TAG, "doCancel");
                    Exception e = new Exception("request canceled");
                    result.setException(e);
                    return result;
                }

				tmp = data.toString();

			}
			// tmp stays null when the entity has no content stream, so the result is null in that
			// case.
			result.setResult(tmp);

            } catch (UnknownHostException e) {

                // An unresolved host is reported with a user-facing message about a missing
                // internet connection.
                Exception e1 = new Exception("Отсутствует интернет-соединение.");
                result.setException(e1);
            } catch (Exception e) {
                // Exceptions with no message are replaced so consumers always get a message to
                // show.
                if (e.getMessage() == null)
                    result.setException(new Exception("connection error"));
                else
                    result.setException(e);
                Logger.e(TAG, e);
			return result;
		}
		finally {
			// Runs on every return path; consuming the entity releases the connection held by the
			// shared client before the stream is closed.
			try {
				if (entity != null)
					entity.consumeContent();
				if (input != null)
					input.close();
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
	public void cancel() {
		// AtomicBoolean makes the flag set here visible to the thread running execute.
		doCancel.set(true);
	}



	@Override
	public void setContext(Context context) {
	}
	
	


}
