// Stand-in for the afinal library: FinalHttp, downloading a URL into a file through an HttpHandler.
package net.tsz.afinal;

import android.os.AsyncTask;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class FinalHttp {
	private String userAgent;

	public void configUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HttpHandler<File> download(String url, String target, AjaxCallBack<File> callback) {
		return download(url, target, false, callback);
	}

	/** isResume: an existing partial target is completed with a Range request and appended to. */
	public HttpHandler<File> download(String url, String target, boolean isResume, AjaxCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, isResume, userAgent, callback);
		handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return handler;
	}
}
