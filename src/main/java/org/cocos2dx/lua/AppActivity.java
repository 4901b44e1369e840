/*
 * Main activity that Lua's static calls go through. onCreate stores the activity in sActivity and
 * hands it to the DownloadInstall singleton, so it must run before any static method here is
 * called. Dialog work is posted to the UI thread, and the dialog's answer returns to Lua as a
 * string through the Lua global nativeShowDownloadStatusDlg.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppActivity extends Activity {

	private static AppActivity sActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		DownloadInstall.getInstance().setContext(this);
	}

	// Lua 调用：显示版本更新并开始下载
	public static void showVersionUpdate(String strJson) {
		DownloadInstall.getInstance().showVersionUpdate(strJson);
	}

	// Lua 调用：显示下载状态对话框
	public static void showDownloadStatusDlg(final String content, final String okStr,
			final String exitStr, final String bgPath, final String configPath) {
		// Lua may call this from a thread other than the UI thread, and the dialog has to be built
		// on the UI thread.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DialogUtils(sActivity, content, okStr, exitStr, bgPath, configPath).show();
			}
		});
	}

	// 把对话框结果（"try" 或 "no"）交回 Lua
	public static void callNativeShowDownloadStatusDlg(String result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("nativeShowDownloadStatusDlg", result);
	}
}
