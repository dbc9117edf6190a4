/*
 * Runs one OAuth-signed GET against the auth endpoint on a background thread and hands the raw
 * response text to the application. One lazily created instance holds the appKey and appSecret
 * fields, and run() passes them to startAuthWithAppKey. That method builds a query string from
 * fixed client descriptors plus the current network type, signs the connection with signpost,
 * reads the whole body and stores it through AppIconApplication.setOauthModel. Every failure is
 * printed and swallowed, so callers get neither a result nor an error signal.
 */
package org.fenrivex.net;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.utils.Debug;

public class HSOuth extends Thread {

    final String AUTH_URL = "https://open.auth-service.example/auth/oauth.2.0.appicon";
    final String version = "0.1.0";
    final String client = "sdk";
    final String clientVersion = "1.0";
    final String os = "android";
    private static HSOuth instance = null;

    final int deviceVersion = Build.VERSION.SDK_INT;
    public String appKey = "YOUR_APP_KEY";
    public String appSecret = "YOUR_APP_SECRET";

    private HSOuth() {
    }

    /**
     * Returns the shared instance, creating it on the first call, so every caller gets the same
     * Thread object and the same credential fields. A Thread may be started only once, so a second
     * start() on this instance throws IllegalThreadStateException.
     */
    public static HSOuth getHSOuth() {

	if (instance == null) {
	    instance = new HSOuth();
	}
	return instance;

    }

    private String urlEncode(String str) {
	// The single-argument URLEncoder.encode encodes with the platform default charset.
	return URLEncoder.encode(str);
    }

    public void startAuthWithAppKey(String appKey, String appSecret) {
	// Example: with netType "wifi" the query ends in "&os=android&netType=wifi". Only these five
	// fields go into the URL; the credentials are used only for the signature applied below.
	String urlStr = AUTH_URL + "?version=" + urlEncode(version) + "&client=" + urlEncode(client) + "&clientVersion="
		+ urlEncode(clientVersion) + "&os=" + urlEncode(os) + "&netType=" + urlEncode(AppIconApplication.netType);

	Log.e("urlstr---------->", urlStr);
	try {
	    URL url = new URL(urlStr);
	    HttpURLConnection request = (HttpURLConnection) url.openConnection();

	    request.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
	    request.setRequestProperty("Accept", "*/*");

	    OAuthConsumer consumer = new DefaultOAuthConsumer(appKey, appSecret);
	    // Signing must come after the headers are set and before connect(), because the signature
	    // is added as a request header and headers cannot be changed once the connection is open.
	    consumer.sign(request);

	    request.connect();
	    BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
	    Debug.i("oauth", "=============================");
	    Debug.i("oauth", "Contents of get request");
	    Debug.i("oauth", "=============================");

	    String lines;
	    StringBuilder sb = new StringBuilder();
	    // readLine drops line breaks, so a multi-line body reaches setOauthModel as a single
	    // joined string.
	    while ((lines = in.readLine()) != null) {
		sb.append(lines);
	    }

	    Debug.i("oauth", sb.toString());
	    AppIconApplication.setOauthModel(sb.toString());
	    in.close();

	    request.disconnect();

	} catch (MalformedURLException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (OAuthMessageSignerException e) {
	    e.printStackTrace();
	} catch (OAuthExpectationFailedException e) {
	    e.printStackTrace();
	} catch (OAuthCommunicationException e) {
	    e.printStackTrace();
	}
    }

    public void run() {

	// Holds this object's monitor for the whole request, so other code that synchronizes on the
	// instance waits until the response is stored or the error is printed.
	synchronized (this) {

	    startAuthWithAppKey(appKey, appSecret);
	}
    }

}
