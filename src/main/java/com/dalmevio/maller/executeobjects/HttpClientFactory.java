/*
 * Builds one Apache HTTP client on the first call and returns that same instance on every later
 * call. Its thread-safe connection manager serves both http on port 80 and https on port 443, and
 * connect and read timeouts are both 30 seconds.
 */
package com.dalmevio.maller.executeobjects;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client that every request of the app shares, for http and https, safe to use from
 * several loaders at once.
 */
public class HttpClientFactory {

	/**
	 * Used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT_MS = 30000;

	private static DefaultHttpClient client;

	/**
	 * Synchronized so that two threads calling at the same time cannot each build a client.
	 */
	public static synchronized HttpClient getThreadSafeClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// ThreadSafeClientConnManager pools connections so that several threads can run
			// requests on the one client at once.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			client = new DefaultHttpClient(manager, params);
		}
		return client;
	}
}
