// Stand-in for the Umeng social SDK: a platform of the share panel, its keyword, label and click
// listener.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

public class CustomPlatform {
	public String mKeyword;
	public String mShowWord;
	public SocializeListeners.OnCustomPlatformClickListener mClickListener;

	public CustomPlatform(String keyword, String showWord) {
		mKeyword = keyword;
		mShowWord = showWord;
	}

	public void setListener(SocializeListeners.OnCustomPlatformClickListener listener) {
		mClickListener = listener;
	}
}
