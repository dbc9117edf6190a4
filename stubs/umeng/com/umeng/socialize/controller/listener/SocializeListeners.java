// Stand-in for the Umeng social SDK: the listener types of the share panel.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
	}

	public interface OnCustomPlatformClickListener {
		void onClick(CustomPlatform cp, SocializeEntity se, SnsPostListener listener);
	}
}
