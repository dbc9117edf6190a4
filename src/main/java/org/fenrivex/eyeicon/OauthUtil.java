/*
 * Runs one OAuth request and reports the outcome to an optional handler as OAUTH_SUCCESS or
 * OAUTH_FAIL; the static task field holds the latest request so that cancel can stop it.
 */
package org.fenrivex.eyeicon;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import org.fenrivex.eyeicon.model.OauthModel;
import org.fenrivex.net.OauthRequestTask;
import org.fenrivex.utils.Debug;

public class OauthUtil {
	public static final int OAUTH_SUCCESS = 1;
	public static final int OAUTH_FAIL = 2;
	public static  OauthRequestTask task = null;
	
	public static void doOauthRequest(Context context, final Handler mhandler) {
		task = new OauthRequestTask(context) {
			protected void doPostExecute(Object o) {
				OauthModel om = (OauthModel) o;
				// A nonzero retCode counts as failure: a toast shows the server comment if there
				// is one, and the model is not stored.
				if (om.retCode != 0) {
					if (om.comment != null) {
						Toast.makeText(context.getApplicationContext(), "认证失败 : " + om.comment, Toast.LENGTH_LONG)
								.show();
					}
					if (mhandler != null) {
						mhandler.sendEmptyMessage(OAUTH_FAIL);
					}
					return;
				}
				if (mhandler != null) {
					mhandler.sendEmptyMessage(OAUTH_SUCCESS);
				}
				// Only a successful model replaces the application's shared one.
				AppIconApplication.setOauthModel(om);
			}

			protected void doExecuteError(String error) {
				Debug.v("eservice", "doExecuteError mhandler = "+mhandler);
				Toast.makeText(context.getApplicationContext(), "认证失败", Toast.LENGTH_LONG)
						.show();
				if (mhandler != null) {
					mhandler.sendEmptyMessage(OAUTH_FAIL);
				}
			}

		};
		task.execute();
	}
	
	/**
	 * Cancels the latest request started by any caller, since task is static.
	 */
	public void cancel(){
		if(task != null){
			task.cancel(true);
		}
	}
}
