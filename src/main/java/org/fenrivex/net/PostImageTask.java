/*
 * Uploads a bitmap as a multipart POST and parses the JSON reply into RecogateData. doInBackground
 * expects exactly a URL and a bitmap. It writes the bitmap to a cache file with Utils.write2Cache
 * and posts it, with platform and network-type fields, through a client from getHttpClient. A 200
 * reply with a non-empty body is mapped by Jackson. An optional progress dialog shown in
 * onPreExecute is dismissed in onPostExecute, and cancelling it cancels the task through onCancel.
 * Every failure yields a null result.
 */
package org.fenrivex.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.RecogateData;
import org.fenrivex.framework.net.HttpTask;
import org.fenrivex.utils.Utils;

public class PostImageTask extends AsyncTask<Object, Integer, RecogateData> implements DialogInterface.OnCancelListener {

	public static final String TAG = "appicon";

	/**
	 * Holds the POST while it is being executed and is reset to null once a response arrives.
	 */
	protected HttpPost httpRequest;
	protected ProgressDialog dialog = null;

	private Context context = null;
	/**
	 * The one-argument constructor turns the dialog on; the two-argument one lets the caller turn
	 * it off.
	 */
	private boolean useDialogFlag = false;

	public PostImageTask(Context ctx) {
		context = ctx;
		useDialogFlag = true;
	}
	public PostImageTask(Context ctx, boolean useDialogFlag) {
		context = ctx;
		this.useDialogFlag = useDialogFlag;
	}
	
	@Override
	protected void onPreExecute() {
		if ( useDialogFlag ) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.porting));
			dialog.setIndeterminate(false);
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}
	
	/**
	 * Builds a new client on every call, with 30-second connect and read timeouts, a fixed
	 * desktop-browser user agent, and whatever proxy HttpTask.setSystemProxy applies to the
	 * params.
	 */
	public static DefaultHttpClient getHttpClient() {
		BasicHttpParams httpParameters = new BasicHttpParams();   
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParameters, userAgent);
		HttpTask.setSystemProxy(httpParameters);
		return new DefaultHttpClient(httpParameters);
		
	}
	
	@Override
	protected RecogateData doInBackground(Object... objs) {
		RecogateData rt = null;
		Log.d(TAG, objs[0] + ";" +objs[1]);
		// objs[0]--url
		// objs[1]--bmp
		if (objs.length == 2) {
			String url = (String) objs[0];
			Bitmap bitmap = (Bitmap) objs[1];
			Log.d(TAG, "url: " + url);
			HttpResponse h;
			if ( bitmap == null ){
				return rt;
			}

			try {
				File bmpfile = Utils.write2Cache(context, bitmap, 50);
				// A null file from write2Cache skips the upload and yields null.
				if (bmpfile != null) {
					Log.d(TAG, "post url = " + url);
					h = httpPostBmp(getHttpClient(), url, bmpfile);
					if (h == null) {
						return rt;
					}else {
					    int res = h.getStatusLine().getStatusCode();
					    Log.d(TAG, "execute response res = " + res);
					    // Only status 200 is parsed; any other status is logged and yields null.
					    if ( res == 200 ){
					    	rt = getStringContent(h);
					    }
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rt;
	}

	/**
	 * Builds a three-part form: phonePlatform fixed to "android", netType from AppIconApplication,
	 * and imagedata carrying the cached file. If execute throws, httpRequest is not cleared and
	 * the exception propagates to doInBackground.
	 */
	public HttpResponse httpPostBmp(HttpClient mHttpClient, String url,
			File bmpfile) throws ClientProtocolException, IOException {

		HttpResponse mHttpResponse = null;
		httpRequest = new HttpPost(url);
		MultipartEntity mMultipartEntity = new MultipartEntity();
		mMultipartEntity.addPart("phonePlatform", new StringBody("android"));
        mMultipartEntity.addPart("netType", new StringBody(AppIconApplication.netType));
		mMultipartEntity.addPart("imagedata", new FileBody(bmpfile));
		httpRequest.setEntity(mMultipartEntity);
		mHttpResponse = mHttpClient.execute(httpRequest);
		httpRequest = null;
		return mHttpResponse;
	}
	
	/**
	 * Returns null for a null response, an empty body, or a read or mapping failure. Unknown JSON
	 * properties are ignored, so extra server fields do not make the mapping fail.
	 */
	public RecogateData getStringContent(HttpResponse h) {
		RecogateData rd = null;
		if (h == null) {
			return rd;
		} else {
			ObjectMapper m = new ObjectMapper();
			// 配置返回内容不匹配部分不处理
			m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				String response = EntityUtils.toString(h.getEntity(), "UTF-8");
				Log.d(TAG, "response: " + response);
				if (response != null && !response.equals("")) {
					rd = m.readValue(response, RecogateData.class);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rd;
	}

	@Override
	protected void onPostExecute(final RecogateData result) {

		// Subclasses that override this to use the result must call super, or the dialog stays on
		// screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPostExecute(result);
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Cancels with interruption, so the background thread is interrupted; AsyncTask then calls
		// onCancelled instead of onPostExecute.
		this.cancel(true);
	}
}
