/*
 * Exercises the app against the test server that StandInServer routes requests to. It covers how
 * OAuth failures are handled, the error text HttpRequestTask hands to doExecuteError,
 * pull-to-refresh paging on the hot apps screen, Back on a two-button dialog, and DigitalNum's
 * digit images. Asynchronous work is driven by polling: idle() runs the main looper's queued
 * messages and then sleeps 20 ms so background threads can progress, and each wait gives up after
 * 300 rounds, about six seconds. Every test gets a fresh server and a cleared
 * AppIconApplication.oauthModel, so no test sees another's sign-in.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.fenrivex.eyeicon.activity.HotAppActivity;
import org.fenrivex.eyeicon.activity.MoreActivity;
import org.fenrivex.eyeicon.model.HotAppData;
import org.fenrivex.eyeicon.model.OauthModel;
import org.fenrivex.eyeicon.ui.DialogManager;
import org.fenrivex.eyeicon.ui.DigitalNum;
import org.fenrivex.net.HttpRequestTask;
import org.fenrivex.net.OauthRequestTask;
import org.fenrivex.net.RequestTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The rules the screens rest on: OauthUtil's answer, HttpRequestTask's errors, HotAppFragment's
 * paging, DialogManager's Back, DigitalNum's grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Service URL of the hot apps list; the server logs its requests as lines like "GET /hot?...",
	 * which the assertions and hotRequests match.
	 */
	static final String HOT = "http://open.auth-service.example/hot";
	StandInServer server;
	Context ctx;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// Routes the app's HTTP through the server; failedPullUpAsksForTheSamePageAgain depends on
		// http.proxyPort being what points there.
		server.useAsProxy();
		ctx = RuntimeEnvironment.getApplication();
		// oauthModel is static and outlives a test; clearing it makes each test start signed out,
		// which withoutOauthNoPageIsRequested relies on.
		AppIconApplication.oauthModel = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- OauthUtil: an answer with an error code

	@Test
	public void oauthErrorCodeWithoutCommentIsAFailure() throws Exception {
		// the request is held back and its answer handed in as the task gets it
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// Records the what of every message the OAuth handler gets; a Handler built without a
		// Looper binds to the test thread's main looper, so idle() delivers them.
		final List<Integer> got = new ArrayList<Integer>();
		OauthUtil.doOauthRequest(ctx, new Handler() {
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		});
		// Restoring the default executor only after doOauthRequest leaves this one task held and
		// never run, while tasks started later run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		OauthModel answer = new OauthModel();
		answer.retCode = 1004;
		// Hands a made-up answer, retCode 1004 with no comment set, straight to the held task's
		// post-execute step, as if the server had sent it.
		Method post = OauthRequestTask.class.getDeclaredMethod("onPostExecute", Object.class);
		post.setAccessible(true);
		post.invoke(OauthUtil.task, answer);
		idle();
		// Exactly one message, OAUTH_FAIL, and no model stored: an error code alone counts as a
		// failure.
		assertEquals(Arrays.asList(OauthUtil.OAUTH_FAIL), got);
		assertNull(AppIconApplication.oauthModel);
	}

	// ---- HttpRequestTask: what reaches doExecuteError

	@Test
	public void serverRetCodeBecomesItsErroSrvString() throws Exception {
		// the stand-in answers retCode 1001 (with its own comment) to the unknown category
		assertEquals(ctx.getString(R.string.erro_srv_1001), error(HOT, null));
		// The task sends a GET whose query carries netType in addition to the parameters it was
		// given.
		assertTrue(server.requests().get(0).matches("GET /hot\\?.*netType=.*"));
	}

	@Test
	public void unlistedRetCodeFallsBackToServerComment() throws Exception {
		// The canned answer is returned by doInBackground without any request, so only the retCode
		// handling runs; 3000 has no erro_srv string, so the server's comment text passes through
		// unchanged.
		HotAppData answer = new HotAppData();
		answer.retCode = 3000;
		answer.comment = "维护中";
		assertEquals("维护中", error(HOT, answer));
	}

	@Test
	public void non200OrNoAnswerGivesNetworkErrorHint() throws Exception {
		String hint = ctx.getString(R.string.network_error_hint);
		// A path the server doesn't serve: a non-200 reply gives the same hint as no connection at
		// all, which is checked next with the server stopped.
		assertEquals(hint, error("http://open.auth-service.example/nosuch", null));
		server.stop();
		assertEquals(hint, error(HOT, null));
	}

	/** Asks service for category 9 as the fragments ask and returns the text doExecuteError got. */
	private String error(String service, final HotAppData canned) throws Exception {
		// One-element array so the anonymous task can hand its text out; it stays null if no error
		// arrives in time, and the caller's assertEquals then fails.
		final String[] got = new String[1];
		HttpRequestTask<HotAppData> t = new HttpRequestTask<HotAppData>(ctx) {
			protected HotAppData doInBackground(Object... params) {
				// A non-null canned answer skips the request entirely; null runs the real request.
				return canned != null ? canned : super.doInBackground(params);
			}

			protected HotAppData parseResponse(ObjectMapper m, String json) throws Exception {
				return m.readValue(json, HotAppData.class);
			}

			protected void doPostExecute(HotAppData result) {
				// Every case here must end in an error; reaching success fails the test.
				fail("no error");
			}

			protected void doExecuteError(String error) {
				got[0] = error;
			}
		};
		t.setTipMode(true);
		RequestTask r = new RequestTask();
		r.service = service;
		r.parameters.put("category", "9");
		t.execute(r);
		// Both halves are needed: idle delivers the task's result on the main looper, while the
		// sleep gives its background thread time to reach the server.
		for (int i = 0; i < 300 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return got[0];
	}

	// ---- HotAppFragment's paging

	@Test
	public void pullDownReloadsFirstPageInsteadOfAppending() throws Exception {
		PullToRefreshListView ptr = hotGamesFirstPage();
		// Worked case: the first page has 10 rows, and pulling up adds a one-row second page (11).
		// After that the list can only pull from the start. Pulling down then sends a third /hot
		// request with start=0 and leaves 10 rows, not 21, with both directions enabled again.
		pull(ptr, true);
		awaitRows(ptr, 11);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
		pull(ptr, false);
		for (int i = 0; i < 300 && hotRequests().size() < 3; i++)
			idle();
		assertTrue(hotRequests().get(2).contains("start=0"));
		awaitRows(ptr, 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
	}

	@Test
	public void failedPullUpAsksForTheSamePageAgain() throws Exception {
		PullToRefreshListView ptr = hotGamesFirstPage();
		String port = System.getProperty("http.proxyPort");
		// Opening and closing a socket on port 0 yields a port with nothing listening, so the
		// pull-up request cannot connect and fails.
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		pull(ptr, true);
		// Waits for the failed refresh to finish before restoring the proxy port and pulling
		// again.
		for (int i = 0; i < 300 && ptr.isRefreshing(); i++)
			idle();
		System.setProperty("http.proxyPort", port);
		pull(ptr, true);
		awaitRows(ptr, 11);
		// The failed request never reached the server, so index 1 is the retry: it asks again for
		// start=10, the second page, rather than moving past it.
		assertTrue(hotRequests().get(1).contains("start=10"));
	}

	@Test
	public void withoutOauthNoPageIsRequested() throws Exception {
		Activity a = Robolectric.buildActivity(HotAppActivity.class).setup().get();
		idle();
		assertEquals(ctx.getString(R.string.oauth_fail), ShadowToast.getTextOfLatestToast());
		// With no sign-in, the hot list is never requested and the list stays without data rows.
		assertFalse(server.requests().toString().contains("/hot"));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertEquals(0, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	/** Signs in as the app does, opens the hot games and waits for their first page. */
	private PullToRefreshListView hotGamesFirstPage() throws Exception {
		// A null handler: the loop below polls oauthModel instead of waiting for a message.
		OauthUtil.doOauthRequest(ctx, null);
		for (int i = 0; i < 300 && AppIconApplication.oauthModel == null; i++)
			idle();
		Activity a = Robolectric.buildActivity(HotAppActivity.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		// 10 rows make the first page, matching the start=10 of the next page's request.
		awaitRows(ptr, 10);
		return ptr;
	}

	private void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private void awaitRows(PullToRefreshListView ptr, int n) throws Exception {
		ListView lv = ptr.getRefreshableView();
		// Only data rows count, since header and footer views are subtracted; the assert after the
		// loop reports the actual count on a timeout.
		for (int i = 0; i < 300 && lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() != n; i++)
			idle();
		assertEquals(n, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	private List<String> hotRequests() {
		List<String> l = new ArrayList<String>();
		// Keeps hot list requests in the order the server received them, so index 0 is the first
		// page.
		for (String r : server.requests())
			if (r.startsWith("GET /hot?"))
				l.add(r);
		return l;
	}

	/** Drags the list beyond its end (up) or its top (down) and lets go. */
	private void pull(PullToRefreshListView ptr, boolean up) throws Exception {
		ListView lv = ptr.getRefreshableView();
		// Selecting count - 2 brings the list's end into view before a pull-up, and 0 brings its
		// top into view before a pull-down, so the drag starts at that edge.
		lv.setSelection(up ? lv.getCount() - 2 : 0);
		idle();
		long t = SystemClock.uptimeMillis();
		// The finger moves up (negative y) to pull from the end and down to pull from the start.
		// 30 steps of 10 px move it 300 px, from y=200 to -100 or to 500.
		int dy = up ? -10 : 10;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int i = 1; i <= 30; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200 + i * dy, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200 + 30 * dy, 0));
	}

	// ---- DialogManager: Back on the two-button dialog

	@Test
	public void backCancelsTheDialogOnce() throws Exception {
		Activity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		final int[] cancels = new int[1];
		// null for the first button's listener; the second listener counts cancels.
		DialogManager.showAlertDialog(a, "t", "m", null, new View.OnClickListener() {
			public void onClick(View v) {
				cancels[0]++;
			}
		});
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Both halves of one Back press are sent, and the count must be 1, so the cancel runs once
		// per press and not once per key event.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(1, cancels[0]);
	}

	// ---- DigitalNum's grouping

	@Test
	public void digitalNumShowsZeroAsOneDigit() {
		assertEquals("0", digits(0));
	}

	@Test
	public void digitalNumPutsNoCommaInFrontOfAFullGroup() {
		assertEquals("123", digits(123));
	}

	@Test
	public void digitalNumPutsACommaBetweenEachGroupOfThree() {
		// 1234567 splits from the right into 1 | 234 | 567, giving two commas.
		assertEquals("1,234,567", digits(1234567));
	}

	/** The number as its images read: digits on the num8_b backing, commas bare. */
	private String digits(int n) {
		DigitalNum d = new DigitalNum(ctx);
		d.setNum(n);
		int[] res = { R.drawable.num0, R.drawable.num1, R.drawable.num2, R.drawable.num3, R.drawable.num4,
				R.drawable.num5, R.drawable.num6, R.drawable.num7, R.drawable.num8, R.drawable.num9 };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.getChildCount(); i++) {
			ImageView v = (ImageView) d.getChildAt(i);
			// getCreatedFromResId tells which resource Robolectric loaded the image from.
			int id = shadowOf(v.getDrawable()).getCreatedFromResId();
			// Comma images carry no background, while digit images carry num8_b behind them; both
			// are asserted while reading.
			if (id == R.drawable.comma1) {
				assertNull(v.getBackground());
				sb.append(',');
				continue;
			}
			assertEquals(R.drawable.num8_b, shadowOf(v.getBackground()).getCreatedFromResId());
			// The digit is the index of its resource in res; for example, R.drawable.num7 at index
			// 7 appends 7.
			for (int k = 0; k < res.length; k++)
				if (res[k] == id)
					sb.append(k);
		}
		return sb.toString();
	}
}
