/*
 * Sets up a social sharing service with the WeChat and WeChat Moments platforms and with Sina and
 * Tencent Weibo single sign-on. It then pushes text or images into the service and opens the share
 * panel. The constructors register this object as a platform click listener, and onClick adjusts
 * the shared entity when that platform is clicked. The image overloads of setShareContent also
 * open the panel, so they need a Context that is an Activity.
 */
package org.fenrivex.eyeicon.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.net.URLEncoder;

import org.fenrivex.eyeicon.R;

public class Share implements SocializeListeners.OnCustomPlatformClickListener{
	
	/**
	 * Key under which both constructors request the social service.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";
	//新浪微博
	public static boolean SUPPORT_SINA 	  	= true;
	//人人网
	public static boolean SUPPORT_RENR 	  	= false;	
	//豆瓣
	public static boolean SUPPORT_DOUBAN  	= false;
	//QQ空间
	public static boolean SUPPORT_QZONE  	= true;	
	//腾讯微博
	public static boolean SUPPORT_TENC  	= true;	
	//facebook
	public static boolean SUPPORT_FACEBOOK	= false;
	//twitter
	public static boolean SUPPORT_TWITTER	= false;	
	//google+
	public static boolean SUPPORT_GOOGLE	= false;	

	UMSocialService controller = null;
	private Context mContext = null;
	private UMImage mUMImage;
	/**
	 * Registers this object as the listener on both WeChat platforms. mUMImage stays null here, so
	 * a plain WeChat share from this instance carries no image.
	 */
	public Share(Context context){
		controller = UMServiceFactory.getUMSocialService(DESCRIPTOR,RequestType.SOCIAL);
		
		String appId = "YOUR_WECHAT_APP_ID";
		String contentUrl = "http://snapp.example";
		controller.getConfig().supportWXPlatform(context, appId, contentUrl).setListener(this);
		controller.getConfig().supportWXCirclePlatform(context, appId, contentUrl).setListener(this);
		
		// Sina and Tencent Weibo SSO authorization
		controller.getConfig().setSsoHandler(new SinaSsoHandler());
		controller.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
		mContext = context;
		
	}
	
	public Share(Context context, boolean needDistinguish, String appName){
		controller = UMServiceFactory.getUMSocialService(DESCRIPTOR,RequestType.SOCIAL);
		
		String appId = "YOUR_WECHAT_APP_ID";
		String contentUrl = "http://snapp.example";
		if (appName != null){
			appName = URLEncoder.encode(appName);
		}
		 
		// needDistinguish decides whether plain WeChat gets this listener. Moments always gets it,
		// so when the flag is false only Moments is adjusted in onClick.
		if(needDistinguish){
			controller.getConfig().supportWXPlatform(context, appId, contentUrl).setListener(this);
		}else{
			controller.getConfig().supportWXPlatform(context, appId, contentUrl);
		}
		controller.getConfig().supportWXCirclePlatform(context, appId, contentUrl).setListener(this);
		
		controller.getConfig().setSsoHandler(new SinaSsoHandler());
		controller.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
		// Fixed image that onClick attaches to plain WeChat shares.
		mUMImage = new UMImage(context,R.drawable.share02);
		mContext = context;
	}

	public UMSsoHandler getSsoHandler(int code)
	{
		// Looks up the SSO handler registered in the config for the given code.
		return controller.getConfig().getSsoHandler(code);
	}
	public void setShareContent(String content) {
		controller.setShareContent(content);
	}
	
	public void setShareContent(String content, int id) {
		controller.setShareContent(content);
		controller.setShareMedia(new UMImage(mContext, id));
		// mContext must be an Activity, or the cast throws ClassCastException.
		controller.openShare((Activity) mContext,false);
	}
	public void setShareContent(String content, Bitmap shareimageBitmap) {
		controller.setShareContent(content);
		// A null bitmap skips setShareMedia, and the panel still opens with the text.
		if(shareimageBitmap!=null)
		controller.setShareMedia(new UMImage(mContext, shareimageBitmap));
		controller.openShare((Activity) mContext,false);
	}

	//设置分享平台的一些公共信息
	@Override
	public void onClick(CustomPlatform cp, SocializeEntity se,	SocializeListeners.SnsPostListener listener) {
		// Plain WeChat gets the fixed image with empty text and Moments gets no media. The entity
		// for any other platform is left untouched.
		if("weixin".equals(cp.mKeyword)){
			se.setMedia(mUMImage);
			se.setShareContent("");
		}else if("weixin_circle".equals(cp.mKeyword)){
			se.setMedia(null);
		}
		
		Log.i("xx", "cp "+cp.toString()+" ,  se = "+se);
		
	}

}
