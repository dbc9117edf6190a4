// Stand-in for the afinal library: one download running as an AsyncTask, so the callbacks reach the UI thread.
package net.tsz.afinal.http;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> extends AsyncTask<Object, Long, Object> {
	private static final long RATE = 1000;
	private static final Object PAUSED = new Object();

	private final String url;
	private final String target;
	private final boolean resume;
	private final String userAgent;
	private final AjaxCallBack<T> callback;
	private volatile boolean paused;
	private long count;
	private long current;

	public HttpHandler(String url, String target, boolean resume, String userAgent, AjaxCallBack<T> callback) {
		this.url = url;
		this.target = target;
		this.resume = resume;
		this.userAgent = userAgent;
		this.callback = callback;
	}

	/** Stops the transfer; the partial file stays and onPause is reported. */
	public void pause() {
		paused = true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(target);
			long have = resume && file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (userAgent != null)
				conn.setRequestProperty("User-Agent", userAgent);
			if (have > 0)
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			int code = conn.getResponseCode();
			if (have > 0 && code == 416) {
				// nothing left to fetch: the file is already whole
				count = current = have;
				return file;
			}
			if (code >= 300)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			boolean append = have > 0 && code == 206;
			current = append ? have : 0;
			long len = conn.getContentLengthLong();
			count = len >= 0 ? current + len : 0;
			in = conn.getInputStream();
			out = new FileOutputStream(file, append);
			byte[] buf = new byte[8192];
			long last = -RATE;
			int n;
			while (!paused && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				current += n;
				long now = SystemClock.uptimeMillis();
				if (now - last >= RATE) {
					last = now;
					publishProgress(count, current);
				}
			}
			if (paused)
				return PAUSED;
			out.flush();
			publishProgress(count, current);
			return file;
		} catch (Throwable e) {
			return e;
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		callback.onLoading(values[0], values[1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		if (result == PAUSED)
			callback.onPause(count, current);
		else if (result instanceof Throwable)
			callback.onFailure((Throwable) result, ((Throwable) result).getMessage());
		else
			callback.onSuccess((T) result);
	}
}
