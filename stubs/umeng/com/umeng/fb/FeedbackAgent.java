// Stand-in for the Umeng feedback SDK: a dialog with a text field; Send posts the text to the
// feedback back end and shows its reply.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.umeng.common.BackEnd;

public class FeedbackAgent {
	private static final String FEEDBACK_URL = "http://umeng.example/feedback";
	private Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/**
	 * In this stub, Send shows a plain dialog with one text field and posts its text once. The
	 * Umeng SDK's startFeedbackActivity instead starts a feedback activity.
	 */
	public void startFeedbackActivity() {
		final EditText input = new EditText(mContext);
		input.setHint("请输入您的意见或建议");
		new AlertDialog.Builder(mContext)
				.setTitle("意见反馈")
				.setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(input.getText().toString());
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void send(final String content) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				String reply;
				try {
					String body = "content=" + URLEncoder.encode(content, "UTF-8");
					reply = new JSONObject(BackEnd.request(FEEDBACK_URL, body)).getString("reply");
				} catch (Exception e) {
					reply = "反馈发送失败";
				}
				final String text = reply;
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
