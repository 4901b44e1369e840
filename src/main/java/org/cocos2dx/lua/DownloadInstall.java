/*
 * Downloads an update package over HTTP into the app's external files directory, shows its
 * progress in a ProgressDialog and then hands the file to the system package installer. setContext
 * must be called first, since it creates the main-looper Handler that every other step sends to.
 * showVersionUpdate parses the JSON request and sends a message that calls startDownFile, which
 * queues creation of the dialog and starts a worker thread running downFile. The thread and the
 * handler share downLoadFileSize, DownLoadfilename and DownFileProgress, with messages for
 * progress and for installing on completion.
 */
package org.cocos2dx.lua;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInstall {
	
	/**
	 * The completion message installs the file only while this is 1, its starting value.
	 */
	private static int installFlag = 1;
	private  static DownloadInstall pInstance = null;

	/**
	 * Lazily creates one shared instance, so every caller sees the same context, handler and
	 * download state.
	 */
	public  static DownloadInstall  getInstance() {
		if(pInstance == null ){
			pInstance = new DownloadInstall();
		}
		return pInstance;
	}
	
	private Context mContext = null;
	public void setContext( Context context){
		mContext = context;  // 赋值
		initHandler( context );
	}
	private int downLoadFileSize=0;
	/**
	 * Default name; downFile replaces it with the last segment of the download URL, and the
	 * completion step reads it to find the file to install.
	 */
	String DownLoadfilename  = "pjws.apk"; 
	private Handler  mHandler = null  ;
	/**
	 * Static, so a title or content given to showVersionUpdate stays in force for later dialogs.
	 */
	private static String  mTitleStr =  "提示"  ; 
	private static String  mContentStr = "游戏文件下载中，请等待"; 
	private static final int Down_File_Progress_Message = 11;
	private static final int Down_File_Complete_Message = 12;
	private static final int Create_progress = 13;
	private static final int Show_Update = 14;
	public void  initHandler( Context context){
		mHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				if( msg.what == Create_progress ){
					//显示加载进度条
					DownFileProgress = new ProgressDialog( mContext );
					DownFileProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条风格，风格为长形
					DownFileProgress.setTitle(  mTitleStr   ); // 设置ProgressDialog标题
					DownFileProgress.setMessage(  mContentStr   ); // 设置ProgressDialog提示信息
			        DownFileProgress.setProgress(100);//设置默认进度
			        DownFileProgress.setIndeterminate(false); //设置ProgressDialog的进度条是否不明确
			        DownFileProgress.setProgressNumberFormat("");
			        DownFileProgress.setCancelable(false);

					// arg1 is the size passed to startDownFile; downFile may later reset the
					// maximum to the real length in kilobytes.
					DownFileProgress.setMax( msg.arg1  );  // 文件大小
					DownFileProgress.show();    // 让ProgressDialog显示
				}
				if (msg.what == Down_File_Progress_Message) {// 更新文件下载进度
					// Progress is shown in kilobytes, e.g. 1,536,000 bytes read shows as 1500.
					DownFileProgress.setProgress( downLoadFileSize/1024  );
				}
				if (msg.what == Down_File_Complete_Message) {  // 更新文件下载完成

			        if (installFlag == 1) {
						// Rebuilds the package's external files path and joins it with the name
						// under which downFile saved the package.
						String DownFilePath = Environment.getExternalStorageDirectory()+ "/Android/data/" + mContext.getApplicationInfo().packageName + "/files/"  ;
						File file = new File( DownFilePath + DownLoadfilename );
						DownloadInstall.this.openFile(file);// 打开文件
					}
				}
				if (msg.what == Show_Update ) {  // 显示更新并开始下载
					int iSize = msg.getData().getInt("size");
					String info  = msg.getData().getString("info");
					int bUpdate = msg.getData().getInt("isUpdate");
					String url  = msg.getData().getString("url");
					// Runs on the main thread, so the dialog-creation message sent by
					// startDownFile is queued from here.
					startDownFile(url,iSize );
				}
			}

		};
	}
	
	
	private void openFile(File file) {// 打开文件的具体实现代码
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 该FLAG供activity启动使用
		intent.setAction(Intent.ACTION_VIEW);
		Log.d("xxsgAndroid startDownFile", "openFile="+file );
		Uri uri = null;
		// From Android N, plain file URIs cannot be shared with another app, so the file goes
		// through a FileProvider whose authority is the package name plus
		// ".UPDATE_APP_FILE_PROVIDER", and the installer is granted read permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.d("xxsgAndroid startDownFile", "openFileInstall="+file );
			String authority = mContext.getApplicationInfo().packageName + ".UPDATE_APP_FILE_PROVIDER";
			uri = FileProvider.getUriForFile(mContext, authority, file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else {
			uri = Uri.fromFile(file);
		}

		intent.setDataAndType( uri ,
				"application/vnd.android.package-archive");

		mContext.startActivity(intent);
		// After starting the installer the process ends itself, so no code after openFile runs.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	
	private ProgressDialog DownFileProgress;
	public void startDownFile( final String url,final int size ){
		Log.e("xxsgAndroid startDownFile", "downfile");

		// Sent before the worker thread starts, so the dialog is created on the main queue ahead
		// of any setMax or progress message the thread sends.
		Message msg =mHandler.obtainMessage();
		msg.what = Create_progress  ;
		msg.arg1 = size;
        mHandler.sendMessage(msg);
		Log.d("xxsgAndroid startDownFile", "getFilesDir="+mContext.getFilesDir().getPath() );
		String filepath = "" + Environment.getExternalStorageDirectory();
		Log.d("xxsgAndroid startDownFile", "getExternalStorageDirectory="+filepath );

		// The download directory is the app's external files directory with a trailing separator,
		// which downFile puts in front of the file name.
		filepath = mContext.getExternalFilesDir("").getPath() + File.separator;
		final String downloadPreDir = filepath;
		new Thread(){
			@Override
			public void run()
			{
				Log.d("xxsgAndroid startDownFile", "Im downloadPreDir="+downloadPreDir );
				File file = new File(  downloadPreDir );
				if( !file.exists()){
					boolean result = file.mkdirs();
					if( result ){
						Log.d("xxsgAndroid startDownFile", " success mkdir filepath=" + downloadPreDir );
					}else{
						Log.d("xxsgAndroid startDownFile", " failed mkdir filepath=" + downloadPreDir );
					}
				}else{
					Log.d("xxsgAndroid startDownFile", "have been created filepath=" + downloadPreDir );
				}
				try
				{
					downFile(url,downloadPreDir);
				} catch (IOException e) {
					// Dismissal is posted to the main thread because the dialog was created there;
					// only an IOException from downFile reaches this branch.
					mHandler.post(new Runnable() {
						public void run() {
							DownFileProgress.dismiss(); // 下载失败，关闭进度条
						}
					});
					Log.d("xxsgAndroid startDownFile", "downFile error url=" + url + ",downloadPreDir=" +downloadPreDir );
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void downFile(String url,String Downloadfilepath )throws IOException{
        // The saved name is the text after the last "/", so a URL ending in "/dl/game.apk" saves
        // "game.apk", and a URL ending in "/" gives an empty name.
        int fileid = url.lastIndexOf("/")+1;
        DownLoadfilename = url.substring(fileid) ; //最新版本名称

		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		
		// getContentLength returns -1 when the server sends no length, and then the maximum taken
		// from the caller's size stays.
		final int FileSize= conn.getContentLength();
        Log.d("xxsgAndroid startDownFile", "FileSize="+FileSize + "btye"  );
		if( FileSize > 0 ){
			Log.d("xxsgAndroid startDownFile", "reSet setMax FileSize="+FileSize + "btye"  );
			mHandler.post(new Runnable() {
				public void run() {
					DownFileProgress.setMax(FileSize/1024); // 在主线程、进度条创建之后设置
				}
			});
		}

		InputStream is = conn.getInputStream();

		String strFileName = Downloadfilepath + DownLoadfilename;
		File ResultFile = new File(strFileName);
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		FileOutputStream fos = new FileOutputStream(ResultFile);
		byte[] buf = new byte[512];
		int ch = 0 ;
		downLoadFileSize=0;
		//down the file 
		try {
			while ((ch = is.read(buf)) != -1) {
				fos.write(buf, 0, ch);
				downLoadFileSize+=ch;
				// One progress message per read of up to 512 bytes; the handler reads the shared
				// counter when it runs, not its value at send time.
				Message msg =  mHandler.obtainMessage();
				msg.what = Down_File_Progress_Message;
		        mHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			// Both streams are closed before the error is rethrown to startDownFile.
			fos.close();
			is.close();
			throw e;
		}
		try {
			fos.close();
			is.close();

			if( !ResultFile.exists() ){
				Log.e("xxsgAndroid startDownFile", "downFile save Error="+strFileName  );
			}else{
				Log.e("xxsgAndroid startDownFile", "downFile success="+strFileName  + ",size="+ ResultFile.length());
			}
			// The completion message, which starts installation, is sent only when both streams
			// closed without an exception.
			Message msg =  mHandler.obtainMessage();
			msg.what = Down_File_Complete_Message;
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			Log.e("xxsgAndroid startDownFile", "close error: " + e.getMessage(), e);
		}
	}


		public void showVersionUpdate( String strJson )  {
		Log.d("xxsgAndroid startDownFile", "showVersionUpdate=" + strJson  );
		try {
			JSONObject obj = new JSONObject(strJson);
			String url = obj.getString("url");
			String info = obj.getString("info");
			// titleStr and contentStr are optional; a missing or empty value keeps the current
			// static text.
			String  titleStr = obj.has("titleStr") ?  obj.getString("titleStr") : "";
			if( titleStr.length() > 0 ){
				mTitleStr = titleStr;
			}
			String contentStr = obj.has("contentStr") ?  obj.getString("contentStr") : "";
			if (contentStr.length() > 0) {
				mContentStr = contentStr;
			}
			// url, info, iSize and isUpdate are required; a missing one throws JSONException,
			// which is only logged, so no message is sent and no download starts.
			int iSize = obj.getInt("iSize");
			int isUpdate = obj.getInt("isUpdate");

			Message msg =  new Message();
			msg.what = Show_Update;
			Bundle data = new Bundle();
			data.putInt("size", iSize);
			data.putString("url", url);
			data.putInt("isUpdate", isUpdate);
			data.putString("info", info);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}catch(JSONException e){
			Log.e("xxsgAndroid showVersionUpdate", "error decode" );
		}

	}
	

}
