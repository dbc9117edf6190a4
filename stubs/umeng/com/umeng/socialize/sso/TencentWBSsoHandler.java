// Stand-in for the Umeng social SDK: the Tencent Weibo single-sign-on handler.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class TencentWBSsoHandler extends UMSsoHandler {
	public static final int REQUEST_CODE = 0x5302;

	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
