// Stand-in for the afinal library: the callbacks of a FinalHttp download, run on the UI thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** count: total bytes of the file (0 when unknown), current: bytes in the file so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}

	/** After HttpHandler.pause(): the partial file is kept for a later resume. */
	public void onPause(long count, long current) {
	}
}
