/*
 * Gives the app's HTTP tasks a shared base: the Context they were made with, the request they
 * send, and an Apache HttpClient with fixed timeouts and any JVM-configured proxy. Results come
 * back through two abstract callbacks, one for success and one with an error message.
 */
package org.fenrivex.framework.net;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base of the app's HTTP tasks. Subclasses run the request in doInBackground, keeping it in
 * httpRequest while it runs, and report on the UI thread through doPostExecute or doExecuteError.
 */
public abstract class HttpTask<T> extends AsyncTask<Object, Integer, T> {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 30000;

	protected Context context;
	protected HttpUriRequest httpRequest;

	public HttpTask(Context ctx) {
		context = ctx;
	}

	/**
	 * A client with 30 s timeouts. DefaultHttpClient ignores the JVM proxy settings, so a proxy
	 * named by http.proxyHost/http.proxyPort is set as its default proxy, as the system proxy is
	 * on a device.
	 */
	protected DefaultHttpClient getHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		setSystemProxy(params);
		return new DefaultHttpClient(params);
	}

	/** Sets the proxy named by http.proxyHost/http.proxyPort as the default proxy of params. */
	public static void setSystemProxy(HttpParams params) {
		String host = System.getProperty("http.proxyHost");
		// An unset or empty host leaves params with no proxy.
		if (host != null && host.length() > 0) {
			// A host with no port property falls back to 80; a non-numeric port makes parseInt
			// throw NumberFormatException out of getHttpClient.
			int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			ConnRouteParams.setDefaultProxy(params, new HttpHost(host, port));
		}
	}

	// call on UI thread
	protected abstract void doPostExecute(T result);

	// call on UI thread
	protected abstract void doExecuteError(String error);
}
