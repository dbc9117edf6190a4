/*
 * Drives CameraActivity and KeepLiveService under Robolectric against a local server that setUp
 * starts and sets as proxy. The tests check the requests the server records and the toasts,
 * dialogs and activities that follow. PictureCamera makes takePicture hand over a prepared JPEG at
 * once, so a shutter press plus an invoked autofocus success runs the whole icon search. Because
 * the network work runs off the main thread, helpers such as launch, shoot, scan and waitFor idle
 * the main looper in a polling loop. The OAuth model and the CameraManager singleton are reset
 * before each test.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.CameraActivity;
import org.fenrivex.eyeicon.activity.SearchResultListActivity;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.zxing.camera.CameraManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The launcher's jobs: OAuth, icon search, QR scan, Back, and the keepalive service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraJobsTest.PictureCamera.class)
public class CameraJobsTest {

	/** Camera whose picture is the JPEG the test sets, as a device would hand it over. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Static so that shootNoWait can set it before each shutter press; takePicture reads it.
		 */
		static byte[] jpeg;
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpegCallback) {
			// The shutter and raw callbacks are skipped; the JPEG callback runs inside the
			// takePicture call.
			jpegCallback.onPictureTaken(jpeg, real);
		}
	}

	private StandInServer server;
	private Application app;
	private ActivityController<CameraActivity> launched;

	@Before
	public void setUp() throws Exception {
		AppIconApplication.oauthModel = null;
		// CameraManager.init only builds an instance while this field is null, so clearing it lets
		// each new activity configure a fresh one.
		field(CameraManager.class, "cameraManager").set(null, null);
		app = RuntimeEnvironment.getApplication();
		server = StandInServer.start();
		// The server records the requests it receives, and the asserts below read them through
		// requests().
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launchSendsSignedOauthThenStartsKeepLiveServiceAtHalfExpiry() throws Exception {
		// the OAuth request is held back: no keepalive service before its answer
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		Robolectric.buildActivity(CameraActivity.class).setup();
		assertNull(shadowOf(app).peekNextStartedService());
		// The override is removed before running, so later tasks go to the default executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		idle();
		// The recorded line must begin with the request path and end with that suffix.
		assertTrue(has(server.requests(), "GET /auth/oauth.2.0.appicon?", " Auth TLS"));
		assertEquals("http://open.auth-service.example/getmatches",
				AppIconApplication.oauthModel.getMatchesUri());
		assertEquals("http://open.auth-service.example/keepalive",
				AppIconApplication.oauthModel.getKeepLiveUri());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KeepLiveService.class.getName(), started.getComponent().getClassName());

		// created as the system would, the service keeps alive every expire/2 ms, not every 3 s
		AppIconApplication.oauthModel.expire = 400;
		ServiceController<KeepLiveService> service = Robolectric.buildService(KeepLiveService.class, started)
				.create();
		long t0 = System.currentTimeMillis();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(server.requests(), "GET /keepalive") >= 2;
			}
		}));
		assertTrue(System.currentTimeMillis() - t0 < 2500);
		service.destroy();
	}

	@Test
	public void iconSearchFindsNoneOneOrSeveral() throws Exception {
		CameraActivity a = launch();

		// A grey picture matches no icon: the toast shows and no activity starts.
		shoot(a, 0x808080);
		assertEquals("未找到相关应用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A single match opens AppActivity with that Recoapp as the data extra.
		shoot(a, server.iconColor("101"));
		Intent one = shadowOf(a).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), one.getComponent().getClassName());
		assertEquals("101", ((Recoapp) one.getSerializableExtra("data")).id);

		// half way between 101 (#E02020) and 203 (#802020): both within the match distance
		shoot(a, 0xB02020);
		Intent several = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchResultListActivity.class.getName(), several.getComponent().getClassName());
		Set<String> ids = new HashSet<String>();
		for (Object o : (List<?>) several.getSerializableExtra("data")) {
			ids.add(((Recoapp) o).id);
		}
		assertEquals(new HashSet<String>(Arrays.asList("101", "203")), ids);
		assertTrue(has(server.requests(), "POST /getmatches", ""));

		// an OAuth answer without the matches address: the shutter comes back
		AppIconApplication.oauthModel.apis = null;
		shoot(a, server.iconColor("101"));
		// Without the matches address, the search ends with the http_exception toast.
		assertEquals(a.getString(R.string.http_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void iconSearchWithoutOauthAnswerSaysOauthFail() throws Exception {
		// a proxy that hangs up at once: the OAuth request gets no answer
		final ServerSocket dead = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					while (true) {
						dead.accept().close();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		// HTTPS requests go to that port from here on.
		System.setProperty("https.proxyPort", String.valueOf(dead.getLocalPort()));
		try {
			CameraActivity a = launch();
			assertEquals("认证失败", ShadowToast.getTextOfLatestToast());
			// the keepalive service starts on the failure too, to ask again
			assertEquals(KeepLiveService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			shoot(a, 0xE02020);
			assertEquals(a.getString(R.string.oauth_fail), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			// Closing the socket makes accept throw, which ends the thread.
			dead.close();
		}
	}

	@Test
	public void qrScanShowsTextCancelResumesConfirmOpensBrowser() throws Exception {
		CameraActivity a = launch();
		// The mode button is found by its text.
		findText(a.getWindow().getDecorView(), a.getString(R.string.camera_switch_qr)).performClick();
		idle();
		assertEquals(a.getString(R.string.camera_mode_qr), a.getTitle().toString());

		// Built after launch, from the preview size CameraManager holds.
		byte[] frame = qrFrame("www.example.org/qr");
		Dialog first = scan(frame, null);
		assertEquals("确定打开：www.example.org/qr",
				((TextView) first.findViewById(R.id.message_dialog_message)).getText().toString());
		first.findViewById(R.id.cancelButton).performClick();
		idle();

		// cancelling asked for the next frame: the same code is found again
		Dialog second = scan(frame, first);
		second.findViewById(R.id.sureButton).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org/qr", view.getDataString());

		// back from the browser: an https code opens as it is
		launched.pause().resume();
		scan(qrFrame("https://example.net/path?q=1"), second).findViewById(R.id.sureButton).performClick();
		assertEquals("https://example.net/path?q=1", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void backCancelsUploadThenDoubleBackStopsService() throws Exception {
		CameraActivity a = launch();
		final Object f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The fragment's private upload task and bitmap are read through reflection.
		final Field posttask = field(f.getClass(), "posttask");
		// This does not wait for the shutter, so the upload is still running when Back is pressed.
		shootNoWait(a, server.iconColor("101"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return posttask.get(f) != null;
			}
		}));
		final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) posttask.get(f);
		Bitmap sent = (Bitmap) field(f.getClass(), "postBitmap").get(f);
		// upright, the crop is sent at most 256 wide and 2 * 10 + 256 high
		assertEquals("256x276", sent.getWidth() + "x" + sent.getHeight());

		back(a);
		// The first Back cancels the upload. The test then waits for the task to finish and checks
		// that nothing opened and the shutter is enabled again.
		assertTrue(task.isCancelled());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		}));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.findViewById(R.id.take_picture).isEnabled());

		back(a);
		// With no upload running, Back asks for a second press instead.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// each press after the two seconds have passed opens a new window
		Thread.sleep(2100);
		back(a);
		Thread.sleep(2100);
		back(a);
		// Presses spaced more than two seconds apart never send the stop broadcast.
		assertFalse(stopSent());
		// This press follows the previous one at once, so it confirms the exit and the stop
		// broadcast goes out.
		back(a);
		// the looper must never run the 200 ms exit message (System.exit)
		a.exitHandler.removeMessages(0);
		assertTrue(stopSent());
	}

	@Test
	public void keepLiveServiceReauthsKeepsAliveAndStops() throws Exception {
		// Created and started as the system would, with flags 0 and start id 1.
		KeepLiveService s = Robolectric.buildService(KeepLiveService.class).create()
				.startCommand(0, 1).get();
		// no OAuth answer yet: the service asks for one first
		s.mhandler.sendEmptyMessage(OauthUtil.OAUTH_SUCCESS);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppIconApplication.oauthModel != null;
			}
		}));
		// The first message only obtained the model; no keepalive request was made.
		assertFalse(has(server.requests(), "GET /keepalive", ""));
		// Now that the model exists, the same message leads to a keepalive request.
		s.mhandler.sendEmptyMessage(OauthUtil.OAUTH_SUCCESS);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return has(server.requests(), "GET /keepalive", "");
			}
		}));

		// The stop command goes out as the same broadcast stopSent looks for, and idle delivers
		// it.
		app.sendBroadcast(new Intent("AAAAA").putExtra("cmd", KeepLiveService.CMD_STOP_SERVICE));
		idle();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	/** Sets up the launcher, feeds its surfaces, waits for the OAuth answer or its failure toast. */
	private CameraActivity launch() throws Exception {
		launched = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity a = launched.get();
		// The activity's surface callbacks receive surfaceCreated here, as a device would send it.
		createSurfaces(a.getWindow().getDecorView());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait; the tests then check which one happened.
				return AppIconApplication.oauthModel != null || ShadowToast.getTextOfLatestToast() != null;
			}
		}));
		return a;
	}

	/** Shutter, autofocus success, then a picture of one colour; waits until the shutter is back. */
	private void shoot(final CameraActivity a, int rgb) throws Exception {
		shootNoWait(a, rgb);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.take_picture).isEnabled();
			}
		}));
	}

	private void shootNoWait(CameraActivity a, int rgb) throws Exception {
		// A 1280x960 picture of one opaque colour, compressed as JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff000000 | rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		PictureCamera.jpeg = out.toByteArray();
		View shutter = a.findViewById(R.id.take_picture);
		shutter.performClick();
		// The press disables the shutter; shoot waits for it to be enabled again.
		assertFalse(shutter.isEnabled());
		Camera c = camera();
		// A focus success makes CameraManager's focus callback call takePicture, which
		// PictureCamera answers with the JPEG.
		shadowOf(c).invokeAutoFocusCallback(true, c);
	}

	/** An NV21 preview frame, white, with a QR code of text in the centre. */
	private static byte[] qrFrame(String text) throws Exception {
		int w = CameraManager.get().getPreviewSize().x, h = CameraManager.get().getPreviewSize().y;
		// NV21 needs w*h luma bytes plus w*h/2 chroma bytes: 1280x720 gives 921600 + 460800 =
		// 1382400.
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 255);
		// The luma is white and the chroma is a neutral 128.
		Arrays.fill(f, w * h, f.length, (byte) 128);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				if (m.get(x, y)) {
					// Dark modules become luma 0, with the 200x200 matrix centred: for 1280x720
					// its top-left is at column 540, row 260.
					f[(h / 2 - 100 + y) * w + w / 2 - 100 + x] = 0;
				}
			}
		}
		return f;
	}

	private Dialog scan(byte[] frame, final Dialog previous) throws Exception {
		// Delivers the frame to the preview callback last registered on the camera.
		shadowOf(camera()).invokePreviewCallback(frame);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only a new dialog that is showing counts; previous excludes the one from an
				// earlier scan.
				return d != null && d != previous && d.isShowing();
			}
		}));
		return ShadowDialog.getLatestDialog();
	}

	private void back(CameraActivity a) {
		// Only the key-down event is sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private boolean stopSent() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("AAAAA".equals(i.getAction()) && i.getIntExtra("cmd", -1) == KeepLiveService.CMD_STOP_SERVICE) {
				return true;
			}
		}
		return false;
	}

	private static int count(List<String> lines, String start) {
		int n = 0;
		for (String l : lines) {
			if (l.startsWith(start)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * An empty end matches every line with the prefix.
	 */
	private static boolean has(List<String> lines, String start, String end) {
		for (String l : lines) {
			if (l.startsWith(start) && l.endsWith(end)) {
				return true;
			}
		}
		return false;
	}

	private static Camera camera() throws Exception {
		// Reads the camera CameraManager opened, through its private field.
		return (Camera) field(CameraManager.class, "camera").get(CameraManager.get());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms give about 10 s. Each round idles the main looper so that posted
		// results run, and the condition is checked once more at the end.
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return true;
			}
			idle();
			Thread.sleep(20);
		}
		return condition.call();
	}

	private static void createSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			// Iterates over a copy, so callbacks that register or remove callbacks during
			// surfaceCreated do not disturb the loop.
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static View findText(View v, String text) {
		// Depth first; returns the first TextView with exactly that text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
