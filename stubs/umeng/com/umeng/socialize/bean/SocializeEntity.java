// Stand-in for the Umeng social SDK: the text and image of one share, which a platform's click
// listener may change before it is sent.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {
	private String mShareContent;
	private UMImage mMedia;

	public SocializeEntity(String content, UMImage media) {
		mShareContent = content;
		mMedia = media;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public UMImage getMedia() {
		return mMedia;
	}

	public void setMedia(UMImage media) {
		mMedia = media;
	}

	public String toString() {
		return "SocializeEntity[" + mShareContent + ", " + mMedia + "]";
	}
}
