/*
 * Uploads an image to a server in chunks of at most 1 MiB and then sends a JSON finish request
 * that names the upload. execute() passes the Bitmap from the parcelable entity to send(). That
 * method posts the first chunk without an upload id and parses the reply into a SessionHash. While
 * that hash is OK, it posts each following chunk with its offset, its size and the latest hash.
 * When no data is left, sendFinishRequest posts the hash and a file name as JSON to the same URL.
 * One cancel flag covers every request, so a cancel turns whichever reply is pending into a
 * "request canceled" exception.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.managers.FileManager;
import com.dalmevio.maller.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpPostMultipartObject implements IExecuteObject<AsyncHttpPostResult> {

	private static final String TAG = HttpPostMultipartObject.class
			.getSimpleName();

	/**
	 * Shared by every chunk request and the finish request, so one cancel() stops whichever
	 * request is in flight.
	 */
	private AtomicBoolean doCancel = new AtomicBoolean(false);
	/**
	 * Holds the outcome of send(); execute() creates an empty result if none was produced, so that
	 * the request id can still be attached.
	 */
	private AsyncHttpPostResult result = null;
	private Bundle bundle;
	/**
	 * 1 MiB, or 1048576 bytes, is the largest body a single chunk carries.
	 */
	private final static int MAX_BUFFER_SIZE = 1 * 1024 * 1024;
	
	private String url;
	/**
	 * The Bitmap send() reads this field to derive the file name sent in the finish request.
	 */
	private String path;
	private Bitmap image;

	public HttpPostMultipartObject(Bundle bundle) {
		BaseUrlParamsEntity executeObject = bundle
				.getParcelable(KEY_OBJECT);
		if (executeObject == null) {
			throw new IllegalArgumentException(
					ERR_EMPTY_OBJECT);
		}
		this.bundle = bundle;
		url = executeObject.getUrl();
		path =executeObject.getPath();
		image = executeObject.getImage();
		Logger.d(TAG, "url: " + url);
		Logger.d(TAG, "path: " + path);
	}
	
	/**
	 * Serialises the pairs into one flat JSON object with string values and sets it as an
	 * application/json body; a later pair with the same name overwrites an earlier one. JSON or
	 * encoding errors are only printed, which leaves the request without a body.
	 */
	private void addParametersToBody(HttpPost request,
			List<NameValuePair> nameValuePair) {
		if (nameValuePair != null && nameValuePair.size() != 0) {
			if (nameValuePair != null) {
			
			JSONObject json = new JSONObject();
			try {
			for(int iter = 0;iter<nameValuePair.size();iter++) {
				json.put(nameValuePair.get(iter).getName(),nameValuePair.get(iter).getValue());
			}
			Logger.d(TAG, "json: " + json.toString());
			
			
			StringEntity se = new StringEntity(json.toString(),"UTF-8");
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			
			request.setEntity(se);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			}
		}
	}

	@Override
	public AsyncHttpPostResult execute() {
		// send() catches request errors itself and returns them on its result, so only an
		// IOException from preparing the data reaches this catch.
		try {
			result = send(url, image);
		} catch (IOException e) {
			if (result == null) {
				result = new AsyncHttpPostResult();
			}
			result.setException(e);
		} finally {
			if (result == null) {
				result = new AsyncHttpPostResult();
			}
			// The finally block attaches the request id from the bundle whether send() returned
			// normally or threw an IOException.
			result.setRequestUid(bundle);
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

	/**
	 * Follows the same chunk sequence as the Bitmap overload but reads each part from the file at
	 * the given path, reopening the file for every chunk. The finish request is named from this
	 * parameter.
	 */
	private AsyncHttpPostResult send(String urlS, String path)
			throws IOException {
		File file = new File(path);
		byte[] data = getPart(file, 0, MAX_BUFFER_SIZE);
		long from = 0;
		AsyncHttpPostResult partResult = sendChunk(urlS, from, data, null);
		if (partResult.getException() == null) {
			SessionHash sessionHash = new SessionHash(partResult.getResult());
			if (sessionHash.isOK()) {
				boolean bExit = false;
				while (!bExit) {
					from += data.length;
					data = getPart(file, from, MAX_BUFFER_SIZE);
					if (data == null) {
						bExit = true;
						continue;
					} else {
						partResult = sendChunk(urlS, from, data,
								sessionHash.getHash());
						if (partResult.getException() != null) {
							break;
						} else {
							sessionHash = new SessionHash(
									partResult.getResult());
							if (!sessionHash.isOK()) {
								break;
							}
						}
					}
				}
				if (bExit) {
					String fileName = FileManager.getFileName(path);
					Logger.d(TAG, "fileName: " + fileName);
					List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
					nameValuePairList.add(new BasicNameValuePair("hash", sessionHash.getHash()));
					nameValuePairList.add(new BasicNameValuePair("name", fileName));
					partResult = sendFinishRequest(nameValuePairList);
				}
			}
		}
		return partResult;
	}
	
	/**
	 * Example with a 2621440-byte PNG: chunks of 1048576 bytes are sent at from 0 and at 1048576,
	 * then 524288 bytes at 2097152. At 2621440 getPart returns null, bExit becomes true, and the
	 * finish request is sent with the last hash. If a chunk fails or its hash is not OK, the loop
	 * breaks with bExit false and that chunk's result is returned.
	 */
	private AsyncHttpPostResult send(String urlS, Bitmap bmp)
			throws IOException {
		byte[] data = getPart(bmp, 0, MAX_BUFFER_SIZE);
		long from = 0;
		// The first chunk carries no Upload-Id. Each later chunk sends the hash from the previous
		// reply, and that hash is replaced after every chunk.
		AsyncHttpPostResult partResult = sendChunk(urlS, from, data, null);
		if (partResult.getException() == null) {
			SessionHash sessionHash = new SessionHash(partResult.getResult());
			if (sessionHash.isOK()) {
				boolean bExit = false;
				while (!bExit) {
					// from advances by the number of bytes actually sent, which is the offset
					// where the next part is cut.
					from += data.length;
					data = getPart(bmp, from, MAX_BUFFER_SIZE);
					if (data == null) {
						bExit = true;
						continue;
					} else {
						partResult = sendChunk(urlS, from, data,
								sessionHash.getHash());
						if (partResult.getException() != null) {
							break;
						} else {
							sessionHash = new SessionHash(
									partResult.getResult());
							if (!sessionHash.isOK()) {
								break;
							}
						}
					}
				}
				if (bExit) {
					String fileName = FileManager.getFileName(path);
					Logger.d(TAG, "fileName: " + fileName);
					List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
					nameValuePairList.add(new BasicNameValuePair("hash", sessionHash.getHash()));
					nameValuePairList.add(new BasicNameValuePair("name", fileName));
					partResult = sendFinishRequest(nameValuePairList);
				}
			}
		}
		return partResult;
	}

	/**
	 * Posts one raw byte chunk. Portion-From and Portion-Size tell the server where the bytes
	 * belong, and Upload-Id is sent only once a hash exists. Errors and a cancel are returned on
	 * the result rather than thrown.
	 */
	private AsyncHttpPostResult sendChunk(String segmentUrl, long from,
			byte[] data, String uploadId) {
		AsyncHttpPostResult result = new AsyncHttpPostResult();
		InputStream input = null;
		HttpEntity rEntity = null;
		StringBuilder sb = null;
		try {
			URI uri = new URI(segmentUrl);
			HttpPost httpRequest = new HttpPost(uri);
			
			// The header values go through URLEncoder, so this content type is sent as
			// "application%2Fx-binary%3B+charset%3Dx-user-defined".
			httpRequest.setHeader(HTTP.CONTENT_TYPE, URLEncoder.encode(
					"application/x-binary; charset=x-user-defined",
					"utf-8"));
			
			// Plain digits pass through URLEncoder unchanged, so 524288 is sent as 524288.
			httpRequest.setHeader("Portion-Size",
					URLEncoder.encode(String.valueOf(data.length),
							"utf-8"));
			httpRequest.setHeader("Portion-From",
					URLEncoder.encode(String.valueOf(from), "utf-8"));
			if (uploadId != null) {
				httpRequest.setHeader("Upload-Id", uploadId);
			}

			Logger.d(TAG, "Portion-Size" + data.length);
			Logger.d(TAG, "Portion-From" + from);

			HttpEntity httpEntity = new ByteArrayEntity(data);
			httpRequest.setEntity(httpEntity);
			
			HttpClient client = HttpClientFactory.getThreadSafeClient();
			HttpResponse response = client.execute(httpRequest);
			rEntity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			// A non-200 reply ends the whole upload, because send() breaks on any exception
			// returned here.
			if (HttpStatus.SC_OK != code) {
				Logger.e(TAG, "HttpStatus.SC_OK != 200");
				result.setException(new HttpException("StatusCode: " + code));
				return result;
			}
			// if canceled then report it as an exception
			if (doCancel.get()) {
				result.setException(new Exception("request canceled"));
				return result;
			}
			input = rEntity.getContent();
			if (input != null) {
				InputStreamReader isr = new InputStreamReader(input, "utf-8");
				BufferedReader reader = new BufferedReader(isr);
				sb = new StringBuilder();
				String line = null;
				// Read Server Response
				while (!doCancel.get() && ((line = reader.readLine()) != null)) {
					// Append server response in string
					sb.append(line);
				}
				// if canceled while reading then report it as an exception
				if (doCancel.get()) {
					result.setException(new Exception("request canceled"));
					return result;
				}
			}
			// This body text is what send() parses into the next SessionHash.
			result.setResult(sb != null ? sb.toString() : null);
			result.setException(null);
		} catch (UnknownHostException e) {
			result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
		} catch (Exception e) {
			Logger.e(TAG, e);
			result.setException(e);
		} finally {
			try {
				if (rEntity != null) {
					rEntity.consumeContent();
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

	/**
	 * Opens the file anew, skips to from and reads at most bufferSize bytes; the part size is
	 * capped by available(). It returns null when nothing is left after from, which is how send()
	 * detects the end. The stream is closed in finally.
	 */
	private static byte[] getPart(File file, long from, int bufferSize)
			throws IOException {
		FileInputStream fileInputStream = null;
		byte[] buffer = null;
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.skip(from);
			int bytesAvailable = fileInputStream.available();
			if (bytesAvailable == 0) {
				return null;
			}
			bufferSize = Math.min(bytesAvailable, bufferSize);
			Logger.d(TAG, "bufferSize = " + bufferSize);
			buffer = new byte[bufferSize];
			fileInputStream.read(buffer);
		} finally {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}
	
	/**
	 * Re-encodes the whole bitmap to PNG on every call and cuts the part out of that byte array;
	 * PNG ignores the quality value 0. For a ByteArrayInputStream, available() is the exact count
	 * left after skip, so a null return marks the end of the data.
	 */
	private static byte[] getPart(Bitmap bmp, long from, int bufferSize)
			throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapdata = bos.toByteArray();
		ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
		byte[] buffer = null;
		try {
			bs.skip(from);
			int bytesAvailable = bs.available();
			if (bytesAvailable == 0) {
				return null;
			}
			bufferSize = Math.min(bytesAvailable, bufferSize);
			Logger.d(TAG, "bufferSize = " + bufferSize);
			buffer = new byte[bufferSize];
			bs.read(buffer);
		} finally {
			try {
				bs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	/**
	 * Posts the collected pairs as a JSON body to the same upload URL. Its parsed reply becomes
	 * the final result of the whole upload.
	 */
	private AsyncHttpPostResult sendFinishRequest(List<NameValuePair> nameValuePairList) {
		AsyncHttpPostResult result = new AsyncHttpPostResult();
		InputStream input = null;
		HttpEntity rEntity = null;
		StringBuilder sb = null;

		try {
			URI uri = new URI(url);
			HttpPost httpRequest = new HttpPost(uri);
			addParametersToBody(httpRequest, nameValuePairList);

			Logger.v(TAG, "POST, URI: " + uri);
			Logger.v(TAG,
					"POST, getRequestLine: " + httpRequest.getRequestLine());
			Logger.v(TAG, "POST, getURI(): " + httpRequest.getURI());

			HttpClient client = HttpClientFactory.getThreadSafeClient();
			HttpResponse response = client.execute(httpRequest);
			rEntity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != code) {
				Logger.e(TAG, "HttpStatus.SC_OK != 200");
				result.setException(new HttpException("StatusCode: " + code));
				return result;
			}
			// if canceled then report it as an exception
			if (doCancel.get()) {
				result.setException(new Exception("request canceled"));
				return result;
			}
			input = rEntity.getContent();
			if (input != null) {
				InputStreamReader isr = new InputStreamReader(input, "utf-8");
				BufferedReader reader = new BufferedReader(isr);
				sb = new StringBuilder();
				String line = null;
				// Read Server Response
				while (!doCancel.get() && ((line = reader.readLine()) != null)) {
					// Append server response in string
					sb.append(line);
				}
				// if canceled while reading then report it as an exception
				if (doCancel.get()) {
					result.setException(new Exception("request canceled"));
					return result;
				}
			}
			// As with the chunks, lines are joined without separators, and a response with no
			// content stream gives a null result.
			result.setResult(sb != null ? sb.toString() : null);
			result.setException(null);
		} catch (UnknownHostException e) {
			result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
		} catch (Exception e) {
			Logger.e(TAG, e);
			result.setException(e);
		} finally {
			try {
				if (rEntity != null) {
					rEntity.consumeContent();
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

}
