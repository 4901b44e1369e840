/*
 * Robolectric tests start AppActivity through its real lifecycle and call its static entry points
 * as Lua would, then check dialogs, saved files, started intents and log lines. Each test builds
 * its own activity, so sActivity and the DownloadInstall context point at it. Work that finishes
 * off the main thread is detected by polling ShadowLog, and the answers sent to Lua are read from
 * the bridge's log output. Native graphics mode lets the tests encode and decode real PNG bitmaps.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Starts AppActivity as Android does and plays the Lua side's calls of each feature.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

	/**
	 * Matches a substring in any log message captured so far, not just an exact message.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	// Idles the main looper until the log holds text, for ten seconds at most.
	private static void idleUntilLogged(String text) throws InterruptedException {
		// At most 200 rounds of 50 ms, so about ten seconds, and the loop stops as soon as the
		// text shows up.
		for (int i = 0; i < 200 && !logged(text); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs any main-thread task that was posted before the loop stopped.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appStartResumes() {
		// setup() runs create, start and resume, so onCreate has already set the static activity.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
	}

	@Test
	public void versionUpdateDownloadsAndStartsInstaller() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		final byte[] apk = new byte[5000];
		// A fixed seed makes the 5000 bytes the same on every run, and they are compared with the
		// saved file later.
		new Random(7).nextBytes(apk);
		// Port 0 lets the OS pick a free port, which is read back into the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update/pjws2.apk", exchange -> {
			// The declared length of 5000 bytes becomes the Content-Length, so the body must be
			// exactly that long.
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(apk);
			}
		});
		server.start();
		SecurityManager old = System.getSecurityManager();
		try {
			// titleStr becomes the dialog title that is checked after the download.
			AppActivity.showVersionUpdate("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/update/pjws2.apk\",\"info\":\"new\",\"iSize\":5,\"isUpdate\":1,\"titleStr\":\"Update\"}");
			// Allows everything, but turns System.exit into a SecurityException. The test expects
			// the exit after the installer starts, and the exception escapes from the idle call
			// that runs it.
			System.setSecurityManager(new SecurityManager() {
				@Override public void checkPermission(Permission perm) {}
				@Override public void checkPermission(Permission perm, Object context) {}
				@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
			});
			try {
				idleUntilLogged("openFile=");
				fail("the process did not end after the installer was started");
			} catch (SecurityException expected) {
			}
		} finally {
			// Restored even on failure, so later code can exit normally and the port is freed.
			System.setSecurityManager(old);
			server.stop(0);
		}
		assertEquals("Update", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalFilesDir(""), "pjws2.apk").toPath()));
		// Returns the intent passed to startActivity, or null if nothing was started.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		// The APK is offered as a content URI under this authority rather than as a file path, and
		// the read grant flag lets the installer open it.
		assertEquals("org.cocos2dx.lua.UPDATE_APP_FILE_PROVIDER", install.getData().getAuthority());
		assertTrue(install.getData().getPath().endsWith("/pjws2.apk"));
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void versionUpdateRejectsBadJson() {
		Robolectric.buildActivity(AppActivity.class).setup();
		// Input that is not JSON, and JSON without a url, must both log the decode error and open
		// no dialog.
		AppActivity.showVersionUpdate("not json");
		AppActivity.showVersionUpdate("{\"info\":\"new\",\"iSize\":5,\"isUpdate\":1}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("error decode"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void versionUpdateFromDeadUrlInstallsNothing() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		int port;
		// The socket is closed straight away, so the port is free but almost surely unused, and
		// the download's connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AppActivity.showVersionUpdate("{\"url\":\"http://127.0.0.1:" + port
				+ "/pjws.apk\",\"info\":\"new\",\"iSize\":5,\"isUpdate\":1}");
		idleUntilLogged("downFile error");
		assertTrue(logged("downFile error"));
		// A dialog was opened, but it was dismissed after the download error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private DialogUtils showDialog(String bgPath) {
		AppActivity.showDownloadStatusDlg("Download failed", "try", "no", bgPath, "");
		shadowOf(Looper.getMainLooper()).idle();
		// The cast works because DialogUtils is itself the dialog being shown.
		DialogUtils dialog = (DialogUtils) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private TextView view(DialogUtils dialog, String id) {
		// An unknown name gives id 0, and findViewById then returns null.
		return (TextView) dialog.findViewById(ResourceUtils.getId(dialog.getContext(), id));
	}

	@Test
	public void downloadStatusDialogAnswersTry() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		File bg = File.createTempFile("background", ".png");
		// A real 8x8 PNG gives the dialog a file it can decode as its background.
		try (FileOutputStream out = new FileOutputStream(bg)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DialogUtils dialog = showDialog(bg.getPath());
		assertNotNull(((BitmapDrawable) dialog.getWindow().getDecorView().getBackground()).getBitmap());
		assertEquals("Download failed", view(dialog, "xh_tv_message").getText().toString());
		// 0xFF000000 is opaque black.
		assertEquals(0xFF000000, view(dialog, "xh_tv_message").getCurrentTextColor());
		// The exit label lands on xh_tv_rule and the ok label on xh_tv_exit.
		assertEquals("no", view(dialog, "xh_tv_rule").getText().toString());
		TextView ok = view(dialog, "xh_tv_exit");
		assertEquals("try", ok.getText().toString());
		ok.performClick();
		assertFalse(dialog.isShowing());
		// The ok button dismisses the dialog, records result 1 and sends "try" to Lua.
		assertEquals(1, dialog.getDialogResult());
		assertTrue(logged("nativeShowDownloadStatusDlg(try)"));
	}

	@Test
	public void downloadStatusDialogAnswersNoWithMissingAssetBackground() {
		Robolectric.buildActivity(AppActivity.class).setup();
		// A missing asset leaves a BitmapDrawable with a null bitmap rather than throwing, and the
		// other button gives result 0 and "no".
		DialogUtils dialog = showDialog("assets/res/none.png");
		assertNull(((BitmapDrawable) dialog.getWindow().getDecorView().getBackground()).getBitmap());
		view(dialog, "xh_tv_rule").performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, dialog.getDialogResult());
		assertTrue(logged("nativeShowDownloadStatusDlg(no)"));
	}
}
