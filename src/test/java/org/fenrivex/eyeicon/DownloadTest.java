/*
 * Drives one download from start to finish: the details button, the manager's two lists, pause and
 * resume, the notification, the install intent and deletion. It runs the real DownLoadManager
 * thread beside Robolectric's main looper, and the app's HTTP reaches StandInServer through a
 * loopback relay. The relay passes server-to-app bytes only while a shared byte budget lasts, so a
 * pause can land in mid-transfer. The polling helpers idle the main looper between checks.
 * syncDownloadThread makes sure earlier messages to the download thread have run before the test
 * asserts.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.DownLoadManagerActivity;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.download.DownLoadNotification;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.utils.ApkUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

/**
 * The download job: details screen's button, the download manager's two lists, pause and resume,
 * the notification, the install broadcast and deletion. The app reaches the stand-in server
 * through a relay that can hold back the server's bytes, so a pause lands in mid-transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private StandInServer server;
	/**
	 * Loopback listener that the app's proxy port points at; each connection it accepts is piped
	 * to the server.
	 */
	private ServerSocket relay;
	/**
	 * Bytes the relay may still pass from server to app; Long.MAX_VALUE means unmetered. It is
	 * read and changed only under this object's monitor, by setBudget and take.
	 */
	private long budget = Long.MAX_VALUE;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Robolectric keeps static fields from test to test: start from a fresh process's singletons
		for (HistoryAppModel m : AppIconApplication.getHistory())
			AppIconApplication.deleteHistory(m);
		field(DownLoadNotification.class, "instance").set(null, null);
		field(ApkUtil.class, "instance").set(null, null);
		// Quitting the previous manager's looper ends its download thread; clearing the field then
		// makes getInstance build and start a new one.
		Field dm = field(DownLoadManager.class, "mInstance");
		((DownLoadManager) dm.get(null)).getHandler().getLooper().quit();
		dm.set(null, null);
		DownLoadManager.getInstance(app).start();
		server = StandInServer.start();
		server.useAsProxy();
		// Port 0 takes any free port; the backlog is 50 and the socket binds only to loopback.
		relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					// Each accepted client gets its own upstream socket and two pipe threads. Only
					// the server-to-app direction is metered, so requests always go out whatever
					// the budget.
					while (true) {
						Socket c = relay.accept();
						Socket s = new Socket("127.0.0.1", server.port());
						pipe(c, s, false);
						pipe(s, c, true);
					}
				} catch (Exception e) {
				}
			}
		});
		// Replaces the proxy port with the relay's, so the app's requests pass through the relay
		// rather than going straight to the server.
		System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
	}

	@After
	public void tearDown() throws Exception {
		// Lifts the budget first, so pipe threads blocked in take wake up and can finish before
		// the sockets go away.
		setBudget(Long.MAX_VALUE);
		relay.close();
		server.stop();
	}

	@Test
	public void downloadPausesResumesFinishesInstallsAndDeletes() throws Exception {
		// The exact bytes the finished file must hold at the end.
		byte[] whole = server.apk("102", 1);
		AppActivity details = Robolectric.buildActivity(AppActivity.class,
				new Intent(app, AppActivity.class).putExtra("data", detail("102"))).setup().get();
		idle();
		// Set before the click, so the response stalls after 20000 bytes, headers included, and
		// the download cannot finish before the pause.
		setBudget(20000);
		details.findViewById(R.id.download).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DownLoadManagerActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<DownLoadManagerActivity> shown = Robolectric.buildActivity(DownLoadManagerActivity.class,
				open).setup();
		DownLoadManagerActivity manager = shown.get();
		final ListView downloading = (ListView) manager.findViewById(R.id.list);
		// Progress above 0 shows the first bytes have arrived, while the budget keeps the rest
		// held back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = downloading.getChildAt(0);
				return row != null && ((ProgressBar) row.findViewById(R.id.pb)).getProgress() > 0;
			}
		});
		View row = downloading.getChildAt(0);
		assertEquals("极速赛车", text(row, R.id.history_app_name));
		assertEquals("正在下载1个应用", notificationTitle());

		// The state icon pauses here. syncDownloadThread lets the pause be handled before the
		// budget is lifted; otherwise the freed bytes could finish the file first.
		row.findViewById(R.id.app_state_icon).performClick();
		syncDownloadThread();
		setBudget(Long.MAX_VALUE);
		HistoryAppModel paused = waitForState("102", ApkUtil.APPSTATE_DOWNING_PAUSE);
		File file = new File(paused.fileName);
		long part = file.length();
		// A length strictly between 0 and the full size proves the pause came mid-file, so the
		// resume has a real offset to continue from.
		assertTrue(part > 0 && part < whole.length);
		// The stored progress must equal the bytes on disk, because that value is the offset the
		// resume continues from.
		assertEquals(part, paused.getLongCurrent());
		assertEquals(app.getString(R.string.continues), text(row, R.id.app_state_name));
		assertNull(notificationTitle());

		row.findViewById(R.id.app_state_icon).performClick();
		syncDownloadThread();
		assertEquals("正在下载1个应用", notificationTitle());
		HistoryAppModel done = waitForState("102", ApkUtil.APPSTATE_DOWNED);
		// The resumed request must ask for the same file with a Range starting at the partial
		// length. For example, with part = 20000 the entry must end in " Range=bytes=20000-".
		assertTrue(requested("GET /apk/102/1.apk?from=appicon&netType=2g", " Range=bytes=" + part + "-"));
		// Byte equality shows the resumed part was appended after the partial one, not written
		// over it.
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		assertEquals(whole.length, done.getLongLength());
		assertNull(notificationTitle());
		assertEquals(0, downloading.getAdapter().getCount());
		// Finishing the download starts the package installer for the saved file.
		assertInstallIntent(file);

		// Tab 1 holds the downloaded list.
		manager.getSupportActionBar().selectTab(manager.getSupportActionBar().getTabAt(1));
		idle();
		View downloaded = downloadedRow(manager);
		assertEquals("极速赛车", text(downloaded, R.id.app_item_info1));
		// A downloaded but not installed app offers install again from its row.
		downloaded.findViewById(R.id.app_state_icon).performClick();
		assertInstallIntent(file);
		ComponentName main = install("org.example.speedracer", file);
		// The screen goes through pause and resume after the package is installed; the next click
		// then launches its launcher activity instead of installing.
		shown.pause().resume();
		downloadedRow(manager).findViewById(R.id.app_state_icon).performClick();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		// recreated, as after the process was gone: the download manager shows again
		shown.recreate();
		idle();
		assertNotNull(shown.get().findViewById(R.id.list));
		shown.pause().stop().destroy();

		// A new screen has to list the app from the stored history alone.
		DownLoadManagerActivity again = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		again.getSupportActionBar().selectTab(again.getSupportActionBar().getTabAt(1));
		idle();
		ListView list = (ListView) again.findViewById(R.id.downloadedlist);
		// The listener is called directly for the row at position 0, and dialog item 0 deletes.
		// The checks after it show the row, the file and the history entry all gone.
		list.getOnItemLongClickListener().onItemLongClick(list, downloadedRow(again), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(file.exists());
		assertNull(AppIconApplication.getHistory("102"));
	}

	/**
	 * Opens private fields, here the static singletons reset in setUp.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The package as the installer leaves it: installed, with a launcher activity, and read from the APK. */
	private ComponentName install(String pkg, File apk) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Marks the package as installed; setPackageArchiveInfo lets the app read the package name
		// from the APK path.
		pm.installPackage(pi);
		pm.setPackageArchiveInfo(apk.getPath(), pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// Adds a MAIN/LAUNCHER filter, so a launch intent for the package resolves to this
		// activity.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return main;
	}

	private void assertInstallIntent(File file) {
		idle();
		Intent i;
		// Drains started activities up to the first ACTION_VIEW one, skipping any other screens
		// opened before it.
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(i.getAction()))
			;
		assertEquals(Uri.fromFile(file), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	private View downloadedRow(android.app.Activity a) {
		// Rows exist only after the list is laid out, so pending main-looper work runs first.
		idle();
		return ((ListView) a.findViewById(R.id.downloadedlist)).getChildAt(0);
	}

	private String notificationTitle() {
		List<Notification> l = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Null when nothing is posted; otherwise the first notification's title.
		return l.isEmpty() ? null : shadowOf(l.get(0)).getContentTitle().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Matches a logged request whose request line starts the entry and whose given header ends it.
	 */
	private boolean requested(String start, String end) {
		for (String r : server.requests())
			if (r.startsWith(start) && r.endsWith(end))
				return true;
		return false;
	}

	private HistoryAppModel waitForState(final String id, final int state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				HistoryAppModel m = AppIconApplication.getHistory(id);
				return m != null && m.downstate == state;
			}
		});
		// Reads the entry again, so the caller gets the model as it stood once the state was
		// reached.
		return AppIconApplication.getHistory(id);
	}

	/** Returns once the download thread has handled the messages sent to it so far. */
	private void syncDownloadThread() throws InterruptedException {
		// The handler's looper runs messages in order, so this marker runs only after everything
		// posted before it. The latch wait gives up after 10 seconds.
		final CountDownLatch done = new CountDownLatch(1);
		DownLoadManager.getInstance(app).getHandler().post(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * 300 tries 20 ms apart, about 6 seconds plus idling, before it fails.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300; i++) {
			idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Runs the work that the download thread and the UI posted to the main thread.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's details as the server answers them, read as the app's requests read them. */
	private Recoapp detail(String id) throws Exception {
		ObjectMapper m = new ObjectMapper();
		// Fields the Recoapp model does not declare are skipped instead of failing the read.
		m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		HttpURLConnection c = (HttpURLConnection) new URL("http://open.auth-service.example/appdetail?id=" + id)
				.openConnection();
		return m.readValue(c.getInputStream(), Recoapp.class);
	}

	private synchronized void setBudget(long b) {
		budget = b;
		// Wakes pipe threads waiting in take for budget.
		notifyAll();
	}

	private synchronized int take(int want) throws InterruptedException {
		// Blocks while the budget is used up; setBudget's notifyAll wakes it. It returns min(want,
		// budget). With 20000 left and 8192-byte reads it hands out 8192, 8192, then 3616, and the
		// next call waits.
		while (budget <= 0)
			wait();
		int k = (int) Math.min(want, budget);
		budget -= k;
		return k;
	}

	/** Copies from one socket to the other; the server's side only as far as the budget allows. */
	private void pipe(final Socket from, final Socket to, final boolean metered) {
		daemon(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					int n;
					// read gives -1 at end of stream. The inner loop forwards one buffer in slices
					// of whatever take allows.
					while ((n = in.read(buf)) > 0) {
						for (int off = 0; off < n;) {
							int k = metered ? take(n - off) : n - off;
							to.getOutputStream().write(buf, off, k);
							off += k;
						}
					}
					// Half-closes the other socket, so its reader sees end of stream while the
					// opposite direction stays open.
					to.shutdownOutput();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests end.
	 */
	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
