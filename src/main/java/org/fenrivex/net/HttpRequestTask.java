/*
 * Base class for JSON GET tasks. In the background, a RequestTask holding a service and parameters
 * becomes a full URL and is fetched with the client from HttpTask; a 200 body goes to the
 * subclass's parseResponse with a Jackson mapper that ignores unknown properties. On the UI
 * thread, a non-null successful result goes to doPostExecute. Anything else goes to doExecuteError
 * with a message from the server-code table, the result's own message, or a generic network error.
 * A progress indicator is shown in onPreExecute and hidden on completion or cancel: the supplied
 * ProgressBar if there is one, otherwise a dialog this class creates.
 */
package org.fenrivex.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HSResultData;
import org.fenrivex.framework.net.HttpTask;
import org.fenrivex.utils.Debug;
import org.fenrivex.utils.Utils;

public abstract class HttpRequestTask<T extends HSResultData> extends HttpTask<T> {

	private ProgressDialog dialog;
	
	//at the beginning of task, it shows a progress dialog, if this field is true, the progress dialog will be hide. if this field is false progress dialog will show at the beginning of task. default is false.
	private boolean notipMode = false;
	
	/**
	 * When set, progress is shown on this bar instead of a ProgressDialog; showProgressDialog and
	 * hideDialog both branch on it.
	 */
	private ProgressBar pb;
	
	public HttpRequestTask(Context ctx) {
		super(ctx);
	}
	
	public HttpRequestTask(Context ctx, ProgressBar pb) {
        super(ctx);
        this.pb = pb;
    }
	
	
	public void setTipMode( boolean notipMode ){
		this.notipMode = notipMode;
	}
	
	private String generateFullUrl(RequestTask rTask) throws Exception {
		
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(rTask.service);
		
		if ( rTask.isNeedToken ){
			sBuffer.append("?token=").append(Utils.getToken(this.context));
		} else {
			if ( sBuffer.charAt(sBuffer.length()-1) != '?'){
				sBuffer.append('?');
			}
		}
		
		if ( rTask.parameters != null ){
			Set<String> paKey = rTask.parameters.keySet();
			for (String key : paKey) {
				sBuffer.append("&").append(key).append("=").
				append( URLEncoder.encode(rTask.parameters.get(key),"UTF-8") );
			}
		}
		
		return sBuffer.toString();
	}
	
	@Override
	protected T doInBackground(Object... params) {
		T rt = null;
		HttpClient client = getHttpClient();
		// params[0] must be a RequestTask. Any other type throws ClassCastException here, before
		// the try, so it is not caught below.
		RequestTask rTask = (RequestTask)params[0];
		
		try {
			//构造完整的请求地址
			String fullUrl = generateFullUrl(rTask);
			Log.d("appicon", "request service: " + rTask.service );

			ObjectMapper m = new ObjectMapper();
			//配置返回内容不匹配部分不处理
			m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			httpRequest = new HttpGet(fullUrl);
			//发送HTTP请求
			HttpResponse h = client.execute(httpRequest);
			httpRequest = null;
	        // A non-200 status leaves rt null, which onPostExecute reports as the generic network
	        // error rather than a server error.
	        if (h.getStatusLine().getStatusCode() == 200) {	//Response返回码为200，表示成功
	        	String response = EntityUtils.toString(h.getEntity(), "UTF-8");
	    		Debug.v("appicon", "response: " + response);
	    		//解析Response
	    		rt = parseResponse(m, response);
	        }
	        return rt;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return rt;
	}
	
	/**
	 * Maps known server return codes to string resources. Any other code yields null, so the
	 * caller falls back to the result's own error message. Example: 2002 gives the text of
	 * erro_srv_2002, while 3000 gives null.
	 */
	private String getErrorMessageFromCode( int code  ) {
		int strRes = -1;
		switch (code) {
		case 1001:  strRes = R.string.erro_srv_1001;break;
		case 1002:  strRes = R.string.erro_srv_1002;break;
		case 1003:  strRes = R.string.erro_srv_1003;break;
		case 1004:  strRes = R.string.erro_srv_1004;break;
		case 1005:  strRes = R.string.erro_srv_1005;break;
		case 1006:  strRes = R.string.erro_srv_1006;break;
		case 1007:  strRes = R.string.erro_srv_1007;break;
		case 2001:  strRes = R.string.erro_srv_2001;break;
		case 2002:  strRes = R.string.erro_srv_2002;break;
		case 2003:  strRes = R.string.erro_srv_2003;break;
		default:
			break;
		}
		return strRes != -1 ? context.getString(strRes) : null;
	}
	
	@Override
	protected final void onPostExecute(final T result) {
		hideDialog();
		if ( result != null && result.isSuccess() ){
			doPostExecute( result );
		} else {
			Log.i("appicon", "clasynctask error" );
			if ( result != null ){
				String strMessage = this.getErrorMessageFromCode(result.getRetCode());
				doExecuteError( strMessage != null ? strMessage : result.getErrorMessage());
			} else {
				doExecuteError( context.getString(R.string.network_error_hint) );
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// In no-tip mode nothing is shown, and onCancelled likewise skips hiding. onPostExecute
		// calls hideDialog regardless, which then only hides the bar or finds no showing dialog.
		if ( !notipMode ){
			showProgressDialog();
		}
	}
	
	private void showProgressDialog() {
		if ( pb != null ) {
		    pb.setIndeterminate(true);
		    pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.rotate_loading));
		    pb.setVisibility(View.VISIBLE);
		} else {
		    // Dismisses any dialog still showing from an earlier call before the field is
		    // replaced, so the field never loses track of a visible dialog.
		    hideDialog();
		    dialog = new ProgressDialog(context);
		    dialog.setMessage(context.getString(R.string.loading));
		    dialog.setIndeterminate(true);
		    dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.rotate_loading));
		    // Not cancelable, so the back key cannot dismiss the dialog; it goes away only through
		    // hideDialog.
		    dialog.setCancelable(false);
		    dialog.show();
		}
	}
	private void hideDialog() {
		if ( pb != null ) {
		    pb.setVisibility(View.GONE);
		} else {
		    if ( dialog != null && dialog.isShowing() ) {
		        dialog.dismiss();
		    }
		}
	}
	
	//call on UI thread
	protected void doPostExecute(final T result ){
	}
	
	//call on UI thread
	protected void doExecuteError( String error ){
		// Default error handling is a toast; subclasses override this to report errors
		// differently.
		Utils.showToast(error, context);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if ( !notipMode ){
			hideDialog();
		}
	}
	
	/**
	 * Called on the background thread with the raw body of a 200 response. A thrown exception
	 * makes the task's result null.
	 */
	protected abstract T parseResponse(ObjectMapper m, String response) throws Exception;
}
