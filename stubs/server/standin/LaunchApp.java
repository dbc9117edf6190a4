/*
 * Launcher, not part of the test run (surefire excludes standin/**): mvn -B test -Dtest=LaunchApp
 * Starts the app the way Robolectric, its host, runs it: the stand-in server as the JVM's HTTP
 * and HTTPS proxy, CameraActivity set up, the looper run until the OAuth answer is in; then
 * prints what the screen shows and writes target/launch.png (native graphics).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.activity.CameraActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StandInServer server = StandInServer.start();
		server.useAsProxy();
		try {
			CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
			View decor = activity.getWindow().getDecorView();
			// the window's surfaces are there: tell their callbacks, as the platform does
			createSurfaces(decor);
			for (int i = 0; i < 150 && AppIconApplication.oauthModel == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("==== server got:");
			for (String r : server.requests()) {
				System.out.println("  " + r);
			}
			System.out.println("==== OAuth: " + (AppIconApplication.oauthModel != null
					? "retCode " + AppIconApplication.oauthModel.retCode + ", hot " + AppIconApplication.oauthModel.getHotUri()
					: "no answer"));
			System.out.println("==== screen of " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
			ActionBar bar = activity.getActionBar();
			if (bar != null) {
				System.out.println("  action bar: " + bar.getTitle() + (bar.isShowing() ? "" : " (hidden)"));
			}
			printTexts(decor);
			System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());

			if (decor.getWidth() == 0) {
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
				decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
			}
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			File png = new File("target/launch.png");
			FileOutputStream out = new FileOutputStream(png);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("==== wrote " + png.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	private static void createSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				createSurfaces(g.getChildAt(i));
			}
		}
	}

	private static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				System.out.println("  " + v.getClass().getSimpleName() + ": " + t);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
