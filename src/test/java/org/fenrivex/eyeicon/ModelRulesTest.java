/*
 * Checks the rules the screens and downloads rest on, using real server answers fetched over HTTP
 * through StandInServer as proxy. The JSON parser is tested on the OAuth answer and on result
 * pages, read from a string or from a file. AppStateChecker picks a state from the stored history,
 * the APK file and the installed packages, and DownLoadUtil builds download file names. setUp
 * clears the ApkUtil singleton and the saved history, so each test starts from an empty store.
 */
package org.fenrivex.eyeicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import oauth.signpost.basic.DefaultOAuthConsumer;

import org.fenrivex.eyeicon.model.DL;
import org.fenrivex.eyeicon.model.EyeconJsonParser;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.OauthModel;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.model.ResultData;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.DownLoadUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** The rules the jobs rest on: the JSON readers, the app states and the download file names. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	/**
	 * Base of the requests here, and of the endpoint URIs the OAuth answer must yield.
	 */
	private static final String API = "http://open.auth-service.example/";
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// static across tests: an earlier test's package manager and package list
		Field f = ApkUtil.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		for (HistoryAppModel m : AppIconApplication.getHistory())
			AppIconApplication.deleteHistory(m);
		server = StandInServer.start();
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void oauthReaderTakesTheApisOrTheError() throws Exception {
		// Only the signed request is accepted; the unsigned one gets retCode 1002 and no
		// endpoints.
		OauthModel ok = EyeconJsonParser.parserOauthData(get("auth/oauth.2.0.appicon", true));
		assertEquals(0, ok.retCode);
		assertEquals(StandInServer.EXPIRE, ok.expire);
		assertTrue(ok.tick > 0);
		assertEquals(API + "getmatches", ok.getMatchesUri());
		assertEquals(API + "hot", ok.getHotUri());
		assertEquals(API + "appdetail", ok.getAppDetailUri());
		assertEquals(API + "keepalive", ok.getKeepLiveUri());

		OauthModel refused = EyeconJsonParser.parserOauthData(get("auth/oauth.2.0.appicon", false));
		assertEquals(1002, refused.retCode);
		assertTrue(refused.comment.contains("OAuth"));
		assertNull(refused.getHotUri());
	}

	@Test
	public void resultReaderTakesTheAppListOrTheError() throws Exception {
		assertGamesPage(EyeconJsonParser.parserResultData(get("hot?category=1&start=0", false)));

		// An unknown category answers with error 1001 and an empty list.
		ResultData error = EyeconJsonParser.parserResultData(get("hot?category=9&start=0", false));
		assertEquals(1001, error.retCode);
		assertEquals(0, error.getCount());
	}

	@Test
	public void fileReaderTakesTheAppListOrNothing() throws Exception {
		File answer = new File(app.getCacheDir(), "answer.json");
		Files.write(answer.toPath(), get("hot?category=1&start=0", false).getBytes("UTF-8"));
		assertGamesPage(EyeconJsonParser.parserResultData(answer));

		// An empty file reads as null rather than as an empty page.
		Files.write(answer.toPath(), new byte[0]);
		assertNull(EyeconJsonParser.parserResultData(answer));
		assertEquals("[]", EyeconJsonParser.getFromAssets(app, "frame.json").trim());
	}

	@Test
	public void appStateFollowsHistoryFileAndInstalledPackages() throws Exception {
		// One app per state: 1 has no history (NEW); 2 is downloading; 3 is paused; 4 is
		// downloaded but its APK has no archive info; 5 has archive info but is not installed; 6
		// has archive info and is installed (INSTALL).
		history("2", ApkUtil.APPSTATE_DOWNING, null);
		history("3", ApkUtil.APPSTATE_DOWNING_PAUSE, null);
		File unreadable = apk("4");
		history("4", ApkUtil.APPSTATE_DOWNED, unreadable.getPath());
		history("5", ApkUtil.APPSTATE_DOWNED, apk("5").getPath());
		history("6", ApkUtil.APPSTATE_DOWNED, apk("6").getPath());
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk("5").getPath(), info("org.example.five"));
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk("6").getPath(), info("org.example.six"));
		shadowOf(app.getPackageManager()).installPackage(info("org.example.six"));
		AppStateChecker checker = new AppStateChecker(app);
		// Called only after all history and package data above is in place.
		checker.resetChecker();

		assertEquals(ApkUtil.APPSTATE_NEW, checker.checkState(app("1")));
		assertEquals(ApkUtil.APPSTATE_DOWNING, checker.checkState(app("2")));
		assertEquals(ApkUtil.APPSTATE_DOWNING_PAUSE, checker.checkState(app("3")));
		Recoapp downloaded = app("4");
		assertEquals(ApkUtil.APPSTATE_DOWNED, checker.checkState(downloaded));
		// A downloaded app gets the stored file path copied into its filename.
		assertEquals(unreadable.getPath(), downloaded.filename);
		assertEquals(ApkUtil.APPSTATE_DOWNED, checker.checkState(app("5")));
		Recoapp installed = app("6");
		assertEquals(ApkUtil.APPSTATE_INSTALL, checker.checkState(installed));
		// An installed app gets the package name read from its APK.
		assertEquals("org.example.six", installed.packagename);
	}

	@Test
	public void downloadFileNameDropsUnsafeCharactersAndPicksCardOrAppDir() throws Exception {
		DownLoadUtil util = DownLoadUtil.getInstance(app);
		File inApp = new File(app.getFilesDir(), "abcdefghijk.apk");
		// Space, / : * ? " < > | and backslash are dropped, leaving "abcdefghijk". Without mounted
		// storage the file goes in the app's files dir, and the call creates it.
		assertEquals(inApp.getPath(), util.getDownLoadFileName("a b/c:d*e?f\"g<h>i|j\\k"));
		assertTrue(inApp.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "eyeicon");
		// With storage mounted, the file goes in the eyeicon folder on external storage.
		assertEquals(new File(dir, "纸飞机.apk").getPath(), util.getDownLoadFileName("纸飞机"));

		// Replacing the folder with a plain file leaves no folder to write to, so the name comes
		// back null.
		assertTrue(new File(dir, "纸飞机.apk").delete() && dir.delete() && dir.createNewFile());
		assertNull(util.getDownLoadFileName("纸飞机"));
	}

	/**
	 * The first games page: 101 first with two download sources and ten recommendations; the tenth
	 * app's tenth recommendation is 111.
	 */
	private void assertGamesPage(ResultData page) {
		assertEquals(0, page.retCode);
		assertEquals(StandInServer.PAGE_COUNT, page.getCount());
		Recoapp first = page.recoapps.get(0);
		assertEquals("101", first.id);
		assertEquals("方块消除", first.name);
		assertEquals("游戏", first.category);
		assertEquals("60.0KB", first.size);
		assertEquals(server.app("101").get("intro"), first.intro);
		assertEquals(server.app("101").get("icon"), first.icon);
		assertEquals(2, first.dl.size());
		DL second = first.dl.get(1);
		assertEquals("开发者官网", second.src_name);
		assertEquals("http://dl.market-two.example/apk/101/2.apk", second.link);
		assertEquals("1.1.5", second.version);
		assertEquals("2013-03-02", second.update);
		assertEquals(10, first.recommendapps.size());
		assertEquals("极速赛车", first.recommendapps.get(0).name);
		assertEquals("102", page.recoapps.get(1).id);
		assertEquals("111", page.recoapps.get(9).recommendapps.get(9).id);
	}

	private String get(String path, boolean signed) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		if (signed)
			new DefaultOAuthConsumer("key", "secret").sign(c);
		InputStream in = c.getInputStream();
		try {
			// The \A delimiter makes the whole body a single token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private void history(String id, int state, String file) {
		HistoryAppModel m = new HistoryAppModel();
		m.appID = id;
		m.downstate = state;
		m.fileName = file;
		((AppIconApplication) app).saveHistory(m);
	}

	/**
	 * Every file holds app 101's version 1 APK bytes; the id only names the file.
	 */
	private File apk(String id) throws Exception {
		File f = new File(app.getFilesDir(), id + ".apk");
		Files.write(f.toPath(), server.apk("101", 1));
		return f;
	}

	private static PackageInfo info(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		return pi;
	}

	private static Recoapp app(String id) {
		Recoapp r = new Recoapp();
		r.id = id;
		return r;
	}
}
