/*
 * Checks the hot-apps and More screens against StandInServer, used as the HTTP proxy. Before each
 * test, setUp runs the app's OAuth request and waits until the application holds an OAuth model,
 * so the screens start with it in place. The tests check paging until the total is reached, the
 * tools tab, opening details, the counter and version, the update check, feedback, sharing and the
 * about page. Every wait goes through await, which idles the main looper and polls a condition
 * until it holds or times out. Server checks read either its request log or the bodies it received
 * per endpoint.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.HotAppActivity;
import org.fenrivex.eyeicon.activity.MoreActivity;
import org.fenrivex.eyeicon.activity.WebViewActivity;
import org.fenrivex.eyeicon.model.Recoapp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The hot apps and more screens against the stand-in server, OAuth answered as the app asks it. */
@RunWith(RobolectricTestRunner.class)
public class HotAndMoreScreensTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		server.useAsProxy();
		// Cleared first, so the wait below sees this request's answer and not an earlier test's.
		AppIconApplication.oauthModel = null;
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
	public void hotAppsPageUntilTotalSwitchToToolsAndOpenDetails() throws Exception {
		ActivityController<HotAppActivity> c = Robolectric.buildActivity(HotAppActivity.class).setup();
		HotAppActivity a = c.get();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		awaitRows(a, 10);
		// The lookaheads use [^,]*, so both parameters must sit in one entry of the request list's
		// toString, whose entries are separated by commas.
		assertTrue(server.requests().toString().matches(".*GET /hot\\?(?=[^,]*start=0)(?=[^,]*category=1).*"));
		// BOTH allows pulling up from the end to load the next page.
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
		pullUp(ptr);
		// 11 rows after the second page: the second page added one row and the total is reached.
		awaitRows(a, 11);
		assertTrue(server.requests().toString().matches(".*GET /hot\\?(?=[^,]*start=10)(?=[^,]*category=1).*"));
		pullUp(ptr);
		idle();
		// Once every row is loaded, the list only refreshes from the start. The last pull
		// therefore sent no request: splitting on "GET /hot" gives count plus one pieces, here 3.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
		assertEquals(2, server.requests().toString().split("GET /hot").length - 1);
		// Position 1 yields the first app, 101.
		shadowOf(ptr.getRefreshableView()).performItemClick(1);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("101", ((Recoapp) it.getSerializableExtra("data")).id);
		// Tab 1 asks for category 2, which has 5 rows.
		a.getSupportActionBar().getTabAt(1).select();
		awaitRows(a, 5);
		assertTrue(server.requests().toString().matches(".*GET /hot\\?(?=[^,]*start=0)(?=[^,]*category=2).*"));

		// recreated, as after the process was gone: the games show again, the old screen is off the stack
		c.recreate();
		awaitRows(c.get(), 10);
		// activitys holds the live screens; the destroyed one must have left it.
		assertFalse(AppIconApplication.activitys.contains(a));
	}

	@Test
	public void moreShowsVersionAndCounterRaisedBySearches() throws Exception {
		// Raises the stored counter before the screen is built, so the first digit shows num1.
		PreferenceManager.addNum(RuntimeEnvironment.getApplication());
		ActivityController<MoreActivity> c = Robolectric.buildActivity(MoreActivity.class).setup();
		assertEquals("1.0", text(c.get(), R.id.version));
		ViewGroup num = (ViewGroup) c.get().findViewById(R.id.digitalNum);
		assertEquals(R.drawable.num1, shadowOf(((ImageView) num.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// Raised while paused; resuming must read it again and show num2.
		c.pause();
		PreferenceManager.addNum(RuntimeEnvironment.getApplication());
		c.resume();
		assertEquals(R.drawable.num2, shadowOf(((ImageView) num.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// recreated, as after the process was gone: the screen shows again, the old one is off the stack
		MoreActivity old = c.get();
		c.recreate();
		assertEquals("1.0", text(c.get(), R.id.version));
		assertFalse(AppIconApplication.activitys.contains(old));
	}

	@Test
	public void updateCheckShowsNewVersionDialog() throws Exception {
		more().findViewById(R.id.more5_btn).performClick();
		await(new Until() {
			boolean met() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(server.requests().toString().contains("GET /update?appkey=eyeicon_umeng_key&versionCode=1"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void updateCheckToastsNoUpdateThenNoAnswer() throws Exception {
		((Map<String, Object>) server.catalog().get("latest")).put("versionCode", 1);
		View update = more().findViewById(R.id.more5_btn);
		update.performClick();
		awaitToast("没有更新");
		// With the server gone, the second check ends in the timeout toast, and no dialog appears
		// at any point.
		server.stop();
		update.performClick();
		awaitToast("超时");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackIsPostedToServer() throws Exception {
		more().findViewById(R.id.more2_btn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("识别很准");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server records the form-encoded body under the endpoint name.
		assertEquals("content=识别很准", awaitReceived("feedback"));
		awaitToast("已收到您的反馈");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void moreShareToWeChatGoesThroughShareOnClick() throws Exception {
		more().findViewById(R.id.more4_btn).performClick();
		pick(ShadowAlertDialog.getLatestAlertDialog(), 0);
		// Share.onClick gives WeChat the fixed picture (share02, 64x64) and an empty text
		assertTrue(awaitReceived("share").startsWith("platform=weixin&text=&image="));
		awaitToast("已分享到weixin：，图片 64×64");
	}

	@Test
	public void aboutOpensWebPage() throws Exception {
		MoreActivity a = more();
		a.findViewById(R.id.more1_btn).performClick();
		Activity w = Robolectric.buildActivity(WebViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://m.vendor.example", shadowOf(web).getLastLoadedUrl());
		assertEquals("关于我们", text(w, com.example.umenglib.R.id.title));
	}

	/** Scrolls to the last row, drags the list up beyond it and lets go. */
	private static void pullUp(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		lv.setSelection(lv.getCount() - 2);
		idle();
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int i = 1; i <= 30; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200 - i * 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -100, 0));
	}

	/**
	 * A condition check that may throw, polled by await.
	 */
	private abstract static class Until {
		abstract boolean met() throws Exception;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * 300 tries 20 ms apart, idling the main looper before each check; it fails with "timed out".
	 */
	private static void await(Until u) throws Exception {
		for (int i = 0; i < 300; i++) {
			idle();
			if (u.met())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Matches by prefix, since toasts can carry more text after the part checked.
	 */
	private static void awaitToast(final String prefix) throws Exception {
		await(new Until() {
			boolean met() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && t.startsWith(prefix);
			}
		});
	}

	/**
	 * Returns the first body the server received at that endpoint.
	 */
	private String awaitReceived(final String endpoint) throws Exception {
		await(new Until() {
			boolean met() {
				return server.received(endpoint).size() > 0;
			}
		});
		return server.received(endpoint).get(0);
	}

	private static void awaitRows(final Activity a, final int n) throws Exception {
		await(new Until() {
			boolean met() {
				ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
				// Counts only data rows, leaving out the list's header and footer views.
				return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n;
			}
		});
	}

	/**
	 * A new More screen for each call, so tests do not share one.
	 */
	private static MoreActivity more() {
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	private static void pick(AlertDialog d, int item) {
		// The child view, position and id are all the item index; idle then runs what the click
		// posted.
		d.getListView().performItemClick(d.getListView().getChildAt(item), item, item);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
