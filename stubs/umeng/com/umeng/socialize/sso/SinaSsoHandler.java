// Stand-in for the Umeng social SDK: the Sina Weibo single-sign-on handler.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
	public static final int REQUEST_CODE = 0x5301;

	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
