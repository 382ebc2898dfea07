/*
 * Performs one blocking HTTP GET described by a parcelable entity taken from a Bundle, and packs
 * the outcome into an AsyncHttpGetResult. The constructor reads the URL and the name/value pairs.
 * execute() then appends the pairs as a UTF-8 encoded query string, sends the request through the
 * shared thread-safe client and reads the body as text. cancel() may be called from another
 * thread; execute() checks that flag after the response arrives and before each line is read, and
 * reports a cancel as an exception on the result.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.HiddenException;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpGetObject implements IExecuteObject<AsyncHttpGetResult> {
	
	private static final String TAG = HttpGetObject.class.getSimpleName();
	
	private String url;
	private List<NameValuePair> params;
	/**
	 * Written by cancel() and read by execute(), possibly on different threads, which is why it is
	 * atomic.
	 */
	private AtomicBoolean doCancel = new AtomicBoolean(false);
	/**
	 * Kept so that execute() can tag the result with the request id through setRequestUid.
	 */
	private Bundle bundle;
	
	public HttpGetObject(Bundle bundle) {
		// A Bundle without the KEY_OBJECT parcelable fails here, at construction, rather than
		// later in execute().
		BaseUrlParamsEntity executeObject = bundle.getParcelable(KEY_OBJECT);
		if (executeObject == null) {
			throw new IllegalArgumentException(
					ERR_EMPTY_OBJECT);
		}
		this.url = executeObject.getUrl();
		this.params = executeObject.getNameValuePair();
		
		this.bundle = bundle;
		Logger.v(TAG, "constructor url " + this.url);
	}
	
	private String addParametersToUrl(List<NameValuePair> nameValuePair,
			String url) {
		if (nameValuePair != null && nameValuePair.size() != 0) {
			if (!url.endsWith("?")) {
				url += url.contains("?") ? "&" : "?";
			}
			if (nameValuePair != null) {
				String paramString = URLEncodedUtils.format(nameValuePair,
						"utf-8");
				url += paramString;
			}
		}
		return url;
	}
	
	@Override
	public AsyncHttpGetResult execute() {
		Logger.v(TAG, "url " + this.url);
		AsyncHttpGetResult result = new AsyncHttpGetResult();
		// A null URL is reported on the result instead of being thrown, and no request id is set
		// on this path.
		if (this.url == null) {
			result.setException(new Exception("wrong url"));
			return result;
		}
		result.setRequestUid(bundle);
		InputStream input = null;
		HttpEntity entity = null;
		StringBuilder sb = null;
		try {
			Logger.v(TAG, "try " + params);
			if (params != null) {
				// The joined URL replaces the field, so the request and the log line below use the
				// full query.
				this.url = addParametersToUrl(params, this.url);
			}
			Logger.v(TAG, "final url: " + url);
			HttpGet httpRequest = new HttpGet(url);
			
			HttpClient client = HttpClientFactory.getThreadSafeClient();
			
			HttpResponse response = client.execute(httpRequest);
			int code = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
			// Any status other than 200 is an error and the body is not read, but the finally
			// block still consumes the entity.
			if (HttpStatus.SC_OK != code) {
				Logger.e(TAG, "HttpStatus.SC_OK != 200");
				result.setException(new HttpException("StatusCode: " + code));
				return result;
			}
			// if canceled then report it as an exception
			if (doCancel.get()) {
				Logger.e(TAG, "doCancel");
				result.setException(new Exception("request canceled"));
				return result;
			}

			input = entity.getContent();
			if(input != null) {
				Logger.v(TAG, "input!=null");
				InputStreamReader isr = new InputStreamReader(input, "utf-8");				
				BufferedReader reader = new BufferedReader(isr);
				sb = new StringBuilder();
				// Lines are appended with no separator, so line breaks in the body are lost; the
				// cancel flag is tested before each readLine.
				String line = null;
				// Read Server Response
				while (!doCancel.get() && ((line = reader.readLine()) != null)) {
					// Append server response in string
					sb.append(line);
				}

				// if canceled while reading then report it as an exception
				if (doCancel.get()) {
					Logger.e(TAG, "doCancel");
					result.setException(new Exception("request canceled"));
					return result;
				}
			}

			// sb stays null when the entity has no content stream, which gives a null result and
			// no exception.
			result.setResult(sb != null ? sb.toString() : null);
		} catch (UnknownHostException e) {
			result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
		} catch (Exception e) {
			// Any other failure is wrapped in HiddenException with the original exception as its
			// cause.
			result.setException(new HiddenException(e));
			Logger.e(TAG, e);
		} finally {
			try {
				// Consuming the entity releases the connection held by the shared client. Errors
				// here are only logged, so they never replace the result.
				if (entity != null) {
					entity.consumeContent();
				}
				if (input != null) {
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
	public void cancel() {
		doCancel.set(true);
	}

	@Override
	public void setContext(Context context) {

	}
}
