// Stand-in for the Umeng social SDK: keeps the share text and image; openShare lists the
// platforms, runs the picked one's click listener and posts the share to the share back end:
// the platform, the text and, when the listener left an image, that image as a base64 PNG.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import com.umeng.common.BackEnd;
import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private static final String SHARE_URL = "http://umeng.example/share";
	private SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;
	private UMImage mShareMedia;

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage media) {
		mShareMedia = media;
	}

	/**
	 * This stub ignores forceLogin, and its panel lists only the platforms added through
	 * getConfig. The Umeng share board also offers its built-in platforms, such as Sina Weibo.
	 */
	public void openShare(final Activity activity, boolean forceLogin) {
		final List<CustomPlatform> platforms = mConfig.getPlatforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = platforms.get(i).mShowWord;
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CustomPlatform cp = platforms.get(which);
						SocializeEntity entity = new SocializeEntity(mShareContent, mShareMedia);
						if (cp.mClickListener != null)
							cp.mClickListener.onClick(cp, entity, null);
						post(activity, cp.mKeyword, entity.getShareContent(), entity.getMedia());
					}
				})
				.show();
	}

	private void post(final Activity activity, final String platform, final String text,
			final UMImage media) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				String result;
				try {
					String body = "platform=" + URLEncoder.encode(platform, "UTF-8")
							+ "&text=" + URLEncoder.encode(text, "UTF-8");
					if (media != null && media.getBitmap() != null) {
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						media.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
						body += "&image=" + URLEncoder.encode(
								Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "UTF-8");
					}
					result = new JSONObject(BackEnd.request(SHARE_URL, body)).getString("result");
				} catch (Exception e) {
					result = "分享失败";
				}
				final String msg = result;
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
