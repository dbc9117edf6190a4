// Stand-in for the Umeng social SDK: the share panel's platforms and the SSO handlers by request
// code.
package com.umeng.socialize.bean;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import com.umeng.socialize.controller.UMSsoHandler;

public class SocializeConfig {
	private List<CustomPlatform> mPlatforms = new ArrayList<CustomPlatform>();
	private SparseArray<UMSsoHandler> mSsoHandlers = new SparseArray<UMSsoHandler>();

	/**
	 * This stub ignores context, appId and contentUrl and only adds a panel entry. The Umeng SDK
	 * uses the appId to register with WeChat.
	 */
	public CustomPlatform supportWXPlatform(Context context, String appId, String contentUrl) {
		return addPlatform(new CustomPlatform("weixin", "微信"));
	}

	public CustomPlatform supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		return addPlatform(new CustomPlatform("weixin_circle", "微信朋友圈"));
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mSsoHandlers.put(handler.getRequestCode(), handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return mSsoHandlers.get(requestCode);
	}

	public List<CustomPlatform> getPlatforms() {
		return mPlatforms;
	}

	private CustomPlatform addPlatform(CustomPlatform platform) {
		mPlatforms.add(platform);
		return platform;
	}
}
