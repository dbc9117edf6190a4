/*
 * Drives whole screens against the test server with the app signed in: the side menu, the search
 * result list, app details with recommendations, choosing a download source, and sharing. setUp
 * clears the static icon cache and the download history, because both outlive a test, then
 * requests OAuth and waits until AppIconApplication.oauthModel is set. Every wait uses await,
 * which checks an Until condition after each run of the main looper, sleeps 20 ms between rounds
 * and fails after 300. Expected app data comes from hot(), which reads the server's first page
 * itself, so ids and sizes match what the screens receive.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.HotAppActivity;
import org.fenrivex.eyeicon.activity.MoreActivity;
import org.fenrivex.eyeicon.activity.SearchResultListActivity;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.HotAppData;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.model.RecommendApps;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.image.ImageCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.soltazo.slidingmenu.lib.SlidingMenu;

import standin.StandInServer;

/** Side menu, result list and app details against the stand-in server, OAuth answered as the app asks it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// Routes both the app's HTTP and hot()'s URL reads through the server.
		server.useAsProxy();
		AppIconApplication.oauthModel = null;
		// icons and download history outlive a test: start without them
		Field caches = ImageCache.class.getDeclaredField("caches");
		caches.setAccessible(true);
		((Map<?, ?>) caches.get(null)).clear();
		// With no history rows left, downloadAsksWhichSourceWhenThereAreSeveral can assert that
		// app 101 has none before its download.
		for (HistoryAppModel m : AppIconApplication.getHistory())
			AppIconApplication.deleteHistory(m);
		// A null handler: the wait below polls oauthModel instead of waiting for a message.
		OauthUtil.doOauthRequest(RuntimeEnvironment.getApplication(), null);
		await(new Until() {
			boolean met() {
				return AppIconApplication.oauthModel != null;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sideMenuOpensFromHomeAndSwitchesScreens() throws Exception {
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		SlidingMenu sm = a.getSlidingMenu();
		ListView menu = (ListView) a.findViewById(R.id.menu_content_list);
		// The menu stays hidden until the home button is clicked; click climbs to the first
		// clickable ancestor of the home view.
		assertFalse(menu.isShown());
		click(a.findViewById(android.R.id.home));
		idle();
		assertTrue(sm.isMenuShowing() && menu.isShown());
		// Opening the menu shifts the content frame's parent to the right, so its translationX is
		// positive.
		assertTrue(((View) a.findViewById(R.id.content_frame).getParent()).getTranslationX() > 0);
		assertEquals("拍图标找应用 下载管理 热门应用 更多", texts(menu, R.id.listitem_content));
		// Item 3 starts no activity, while item 2 opens HotAppActivity with canexit true and
		// finishes this screen.
		shadowOf(menu).performItemClick(3);
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(menu).performItemClick(2);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(HotAppActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("canexit", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void resultListShowsRowsAndOpensDetails() throws Exception {
		// The first four games, ids 101 to 104, passed as the serializable "data" extra.
		ArrayList<Recoapp> apps = new ArrayList<Recoapp>(hot().subList(0, 4));
		ActivityController<SearchResultListActivity> c = Robolectric.buildActivity(SearchResultListActivity.class,
				new Intent().putExtra("data", apps)).setup();
		Activity a = c.get();
		final ListView lv = (ListView) a.findViewById(R.id.list);
		idle();
		assertEquals("方块消除 极速赛车 星际防线 数独达人", texts(lv, R.id.app_item_info1));
		// The second line is a fixed label, four spaces, then the size exactly as the server gave
		// it.
		assertEquals("游戏    " + apps.get(0).size, text(lv.getChildAt(0), R.id.app_item_info2));
		// Row 0 hides its third line; row 3 shows the waring text and disables its download
		// button, the state the recycling check below starts from.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.app_item_info3).getVisibility());
		assertEquals(a.getString(R.string.waring), text(lv.getChildAt(3), R.id.app_item_info3));
		ImageView button = (ImageView) lv.getChildAt(0).findViewById(R.id.app_state_icon);
		assertEquals(R.drawable.icon_btn_list_download, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertTrue(button.isEnabled());
		assertFalse(lv.getChildAt(3).findViewById(R.id.app_state_icon).isEnabled());
		// Icons load in the background; once row 0's image has a drawable, the server must have
		// logged app 101's icon request.
		await(new Until() {
			boolean met() {
				return ((ImageView) lv.getChildAt(0).findViewById(R.id.app_icon_view)).getDrawable() != null;
			}
		});
		assertTrue(server.requests().contains("GET /icon/101.png"));
		shadowOf(lv).performItemClick(1);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("102", ((Recoapp) it.getSerializableExtra("data")).id);

		// the iOS app's row, recycled for an Android app, can download again
		View reused = lv.getAdapter().getView(0, lv.getChildAt(3), lv);
		assertTrue(reused.findViewById(R.id.app_state_icon).isEnabled());

		// recreated, as after the process was gone: the list shows again
		c.recreate();
		idle();
		assertEquals("方块消除 极速赛车 星际防线 数独达人",
				texts((ListView) c.get().findViewById(R.id.list), R.id.app_item_info1));
	}

	@Test
	public void appDetailsShowAppIconIntroAndRecommendations() throws Exception {
		Recoapp app = app(0);
		AppActivity a = details(app);
		assertEquals("方块消除", text(a, R.id.app_name));
		// Date and version are fixed in the expected text; only the size is taken from the app as
		// hot() read it.
		assertEquals("更新: 2013-05-12 |版本: 1.2.0 |大小: " + app.size, text(a, R.id.app_info));
		TextView intro = (TextView) a.findViewById(R.id.app_detail);
		assertTrue(intro.getText().toString().startsWith("把三个相同颜色的方块"));
		// The collapsed intro shows 4 lines, and each click toggles between 4 and 100.
		assertEquals(4, intro.getMaxLines());
		intro.performClick();
		assertEquals(100, intro.getMaxLines());
		intro.performClick();
		assertEquals(4, intro.getMaxLines());
		awaitIcon(a);
		assertTrue(server.requests().contains("GET /icon/101.png"));
		GridView grid = (GridView) a.findViewById(R.id.recommen_gallery);
		// 10 recommendations for app 101; the first carries the same name as row 1 of the result
		// list test.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("极速赛车", text(grid.getChildAt(0), R.id.itemtext));
	}

	@Test
	public void recommendationOpensDetailsFetchedById() throws Exception {
		AppActivity a = details(app(0));
		GridView grid = (GridView) a.findViewById(R.id.recommen_gallery);
		// Grid item 2 is app 104, handed on as a RecommendApps extra; the new screen must fetch
		// its details, so the test waits for the name before checking the /appdetail request.
		shadowOf(grid).performItemClick(2);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("104", ((RecommendApps) it.getSerializableExtra("recAppData")).id);
		final Activity b = Robolectric.buildActivity(AppActivity.class, it).setup().get();
		await(new Until() {
			boolean met() {
				return "数独达人".equals(text(b, R.id.app_name));
			}
		});
		// requests().toString() joins the log with ", ", so [^,]* keeps id=104 inside the same
		// /appdetail request line.
		assertTrue(server.requests().toString().matches(".*GET /appdetail\\?[^,]*id=104.*"));
		// 104 is the fourth hot game, whose result row was disabled as well.
		assertFalse(b.findViewById(R.id.download).isEnabled());
	}

	@Test
	public void downloadAsksWhichSourceWhenThereAreSeveral() throws Exception {
		details(app(0)).findViewById(R.id.download).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Two sources are offered for app 101, and history has no row for it before one is chosen.
		ListView src = (ListView) d.findViewById(R.id.src_list);
		idle();
		assertEquals("应用市场 开发者官网", texts(src, R.id.src_name));
		assertNull(AppIconApplication.getHistory("101"));
		// Choosing the second source closes the dialog and downloads from /apk/101/2.apk;
		// awaitDownloaded also waits for the history row to reach APPSTATE_DOWNED.
		shadowOf(src).performItemClick(1);
		assertFalse(d.isShowing());
		awaitDownloaded("GET /apk/101/2.apk");
	}

	@Test
	public void shareBuildsPictureAndPostsToServer() throws Exception {
		AppActivity a = details(app(0));
		awaitIcon(a);
		// Menu item 1 prepares the share; the current fragment's private shareBmp must then hold
		// the built picture.
		shadowOf(a).clickMenuItem(1);
		Object fragment = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Field f = fragment.getClass().getDeclaredField("shareBmp");
		f.setAccessible(true);
		assertNotNull(f.get(fragment));
		// AppActivity's Share leaves WeChat as it is; Moments (item 1) runs Share.onClick
		pick(ShadowAlertDialog.getLatestAlertDialog(), 1);
		// The first body the server received on the share endpoint, as a string.
		String got = awaitReceived("share");
		assertTrue(got, got.startsWith("platform=weixin_circle&text=发现个不错的应用分享下：方块消除"));
		// Share.onClick sets Moments' media to null: no picture is posted
		assertFalse(got, got.contains("&image="));
	}

	// ---- helpers

	private abstract static class Until {
		/**
		 * A condition await keeps checking; an exception thrown here fails the test at once.
		 */
		abstract boolean met() throws Exception;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Until u) throws Exception {
		// The condition is checked right after each idle, so one met by queued main-thread work
		// returns without sleeping.
		for (int i = 0; i < 300; i++) {
			idle();
			if (u.met())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the server got the request and the download's history row says done. */
	private void awaitDownloaded(final String request) throws Exception {
		// The id comes from the request line: "GET /apk/101/2.apk".split("/") gives "GET ", "apk",
		// "101", "2.apk", so index 2 is 101.
		final String id = request.split("/")[2];
		await(new Until() {
			boolean met() {
				// The request check comes first, so getHistory(id), which is null before the
				// download starts, is read only once the request has arrived.
				return server.requests().toString().contains(request)
						&& AppIconApplication.getHistory(id).downstate == ApkUtil.APPSTATE_DOWNED;
			}
		});
	}

	private String awaitReceived(final String endpoint) throws Exception {
		await(new Until() {
			boolean met() {
				return server.received(endpoint).size() > 0;
			}
		});
		// Only the first body is returned; later posts to the endpoint are ignored.
		return server.received(endpoint).get(0);
	}

	private static void awaitIcon(final Activity a) throws Exception {
		await(new Until() {
			boolean met() {
				return ((ImageView) a.findViewById(R.id.app_icon)).getDrawable() != null;
			}
		});
	}

	/** The server's first page of games, read as HotAppFragment reads it: 101, 102, ... */
	private static List<Recoapp> hot() throws Exception {
		ObjectMapper m = new ObjectMapper();
		// Extra JSON properties are ignored, so only fields HotAppData declares are read.
		m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Reading through java.net.URL also goes through the proxy, so the server logs this /hot
		// request too, and every call fetches the page again.
		return m.readValue(new URL("http://open.auth-service.example/hot?start=0&category=1"),
				HotAppData.class).recoapps;
	}

	private static Recoapp app(int i) throws Exception {
		return hot().get(i);
	}

	private static AppActivity details(Recoapp app) {
		// The app goes in as the serializable "data" extra; one idle lets posted UI work run
		// before the caller looks.
		AppActivity a = Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("data", app))
				.setup().get();
		idle();
		return a;
	}

	private static void click(View v) {
		// Views such as the home icon may not be clickable themselves; the click goes to the
		// nearest clickable ancestor.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	private static void pick(AlertDialog d, int item) {
		// Passes the row view and its position, with the position used as the row id too.
		d.getListView().performItemClick(d.getListView().getChildAt(item), item, item);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String texts(ViewGroup list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(id);
			// Children without the view are skipped, so they add no empty entries; texts are
			// joined by single spaces.
			if (t != null)
				sb.append(sb.length() > 0 ? " " : "").append(((TextView) t).getText());
		}
		return sb.toString();
	}
}
