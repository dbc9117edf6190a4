/*
 * Collects the analytics event ids the app reports to Umeng, grouped by screen (capture,
 * recognition results, download manager, hot list, about), and sends one through sendEvent. Each
 * constant's string value is the id handed to MobclickAgent.onEvent. Changing a value therefore
 * changes the reported event, while renaming a constant does not.
 */
package org.fenrivex.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计事件
 */
public class UmengEvent {
	// 一、摄像：
	// 1、拍摄按钮被点击
	public final static String CAPTURE_BUTTON = "shoot-1";
	// 2、从滑出的摄像菜单
	public final static String SLIDE_MENU_CAPTURE = "camera-1";
	// a)从摄像进入最热
	public final static String SLIDE_MENU_HOT = "hot-1";
	// b)从摄像进入下载管理
	public final static String SLIDE_DOWNLOAD_MANAGER = "manager-1";
	// c)从拍摄进入关于
	public final static String MENU_MORE = "about-1";
	// 3、从结果列表点击返回到摄像
	public final static String RESULT_LIST_BACK_MENU = "result-list-camera";
	// 二、识别结果：
	// 1、从识别列表到详情
	public final static String RESULT_LIST_APP_DETAIL = "result-list-details";
	// 2、从识别列表到下载
	public final static String RESULT_LIST_DOWNLOAD = "result-list-clickdown";
	// 3、从详情到返回列表
	public final static String RESULT_BACK = "result-details-back";
	// 4、从详情到分享
	public final static String RESULT_DETAIL_SHARE = "result-details-share";
	// 5、详情到下载
	public final static String RESULT_DETAIL_DOWNLOAD = "result-details-clickdown";
	// 6、详情相关资源点击下载
	public final static String RESULT_DETAIL_RESOURCE = "result-details-clickdown-resource";
	// 7、详情猜你喜欢 点击
	public final static String RESULT_DETAIL_GUESS = "result-details-guess";
	// 8、详情 readmore 点击
	public final static String RESULT_DETAIL_READMORE = "result-details-readmore";
	// 三、下载管理：
	// 1、下载完成与下载中切换
	// a)下载完成切换到下载中
	public final static String DOWNLOAD_MANAGER_DOWNLOADING = "manager-downloading";
	// b)下载中切换到下载完成
	public final static String DOWNLOAD_MANAGER_HISTORY = "manager-history";
	// 2、下载完成的点击
	// a)点击菜单
	public final static String DOWNLOAD_MANAGER_MENU = "manager-menu";
	// b)点击删除
	public final static String DOWNLOAD_MANAGER_DELETE = "manager-delete";
	// 3、正在下载的点击
	// 点击暂停
	public final static String DOWNLOAD_MANAGER_PAUSE = "manager-pause";
	// 点击恢复下载
	public final static String DOWNLOAD_MANAGER_CONTINUE = "manager-continue";
	// 四、最热
	// 1、应用
	public final static String HOT_APP_APP = "hot-app";
	// 2、游戏
	public final static String HOT_APP_GAME = "hot-game";
	// 3、点击条目进入详情
	// a)应用
	public final static String HOT_APP_DETAILS = "hot-app-details";
	// b)游戏
	public final static String HOT_APP_GAME_DETAILS = "hot-game-details";
	// 4、下载按钮被点击
	// a)应用
	public final static String HOT_APP_DOWN = "hot-app-clickdown";
	// b)游戏
	public final static String HOT_APP_GAME_DOWN = "hot-game-clickdown";
	// 5、查看更多
	public final static String HOT_APP_MENU = "hot-menu";
	// 五、关于：
	// 1、点击关于
	public final static String MENU_MORE_ABOUT = "about-us";
	// 2、点击分享
	public final static String MENU_MORE_SHARE = "about-sharetofriends";
	// 3、留言
	public final static String MENU_MORE_FB = "about-guestbook";
	// 4、点击关于相关资源
	public final static String MENU_MORE_MENU = "about-menu";

	/**
	 * Does nothing when either the context or the id is null, so a caller whose context may be
	 * gone needs no check of its own. Otherwise the id goes to MobclickAgent.onEvent unchanged,
	 * with no check that it is one of the constants above.
	 */
	public static void sendEvent(Context context, String eventId) {
		if (context != null && eventId != null)
			MobclickAgent.onEvent(context, eventId);
	}
}
