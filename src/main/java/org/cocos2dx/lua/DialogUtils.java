/*
 * Builds a full-screen Android dialog in code, with a background image taken from an asset or file
 * path, a centered message box and two buttons, then reports which button was pressed. The
 * constructor only stores the strings; onCreate, run when the dialog is first shown, builds every
 * view from them and from resource lookups through ResourceUtils by name. Each button calls
 * endDialog, which dismisses the dialog, records 0 or 1 in dialogResult and forwards "no" or "try"
 * to AppActivity.callNativeShowDownloadStatusDlg.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class DialogUtils extends Dialog {

	public final String content;
	public final String okStr;
	public final String exitStr;
	/**
	 * Either a path containing "assets/", read from the app's assets, or any other path, decoded
	 * as a plain file in onCreate.
	 */
	public final String bgPath;
	public final String configPath;
	private Context context;
	/**
	 * 0 after the exit button and 1 after the confirm button; it reads 0 before endDialog runs
	 * because int fields default to 0.
	 */
	public int dialogResult;

	public DialogUtils(Context context, String content, String okStr,
			String exitStr, String bgPath, String configPath) {
		super(context);
        this.context = context;
		this.content = content;
		this.okStr = okStr;
		this.exitStr = exitStr;
		this.bgPath = bgPath;
		this.configPath = configPath;
	}

	/**
	 * 获取对话框结果
	 * 
	 * @return 对话框结果
	 */
	public int getDialogResult() {
		return dialogResult;
	}

	/**
	 * 设置对话框结果
	 * 
	 * @param dialogResult
	 *            结果，0为退出，1为确定
	 */
	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 获得手机的宽度和高度
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
   	 	DisplayMetrics dm = new DisplayMetrics();
   	 	windowManager.getDefaultDisplay().getMetrics(dm);
	    // Screen size in pixels; the button and box sizes below are fractions of it.
	    int screenHeight  = dm.heightPixels;
	    int screenWidth = dm.widthPixels;

		// 创建根布局
		RelativeLayout root = new RelativeLayout(getContext());
		// 创建更新的进度条
		ProgressBar progressBar = new ProgressBar(getContext(), null, ResourceUtils.getAttrId(context, "progressBarStyleHorizontal"));
		progressBar.setId(ResourceUtils.getId( context, "xh_dialog_progress"));
		RelativeLayout.LayoutParams layoutProgress = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		layoutProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,ResourceUtils.getId( context, "xh_dialog_progress") );
		layoutProgress.setMargins(50, 0, 50, 20);//设置边距.
		progressBar.setMax(100);
		progressBar.setProgress(50);
		// The bar is added hidden at a fixed half value, and nothing in this class shows or
		// updates it.
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setLayoutParams(layoutProgress);
		root.addView(progressBar);
		// 设置根布局
		setContentView(root);
		Bitmap bm;
		// Everything after "assets/" becomes the asset name, so "/x/assets/img/bg.png" opens
		// "img/bg.png"; the 7 skips the length of "assets/".
		int index = this.bgPath.indexOf("assets/");
		if(index != -1 ){//本地的图片资源
			String strFileName = this.bgPath.substring(index+7);
			bm = getAssetsBitmap(getContext(), strFileName);
		}else{// 自定义的路径资源
			bm = BitmapFactory.decodeFile(this.bgPath);
		}
		BitmapDrawable bd = new BitmapDrawable(bm);
		// 设置背景
        getWindow().setBackgroundDrawable(bd);

		// 设置窗口充满
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(lp);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 设置点击其它取消无效
		DialogUtils.this.setCanceledOnTouchOutside(false);

		// 设置背景
        RelativeLayout boxLayout = new RelativeLayout(getContext());
		boxLayout.setBackground( getContext().getResources().getDrawable(ResourceUtils.getDrawableId( context, "xh_dialog_box")) );
		boxLayout.setId(ResourceUtils.getId( context, "xh_dialog_box"));
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		// 设置内容（居中显示）
		TextView messageTextView = new TextView(getContext());
		messageTextView.setGravity(Gravity.CENTER);
		messageTextView.setId( ResourceUtils.getId( context, "xh_tv_message") );
		messageTextView.setText(content);
		messageTextView.setTextSize(11);
		messageTextView.setTextColor(ResourceUtils.getColorId(context,"blackXXSG"));
		messageParams.setMargins(10, 15, 10, 0);
		// Keeps the message above the button row, whose xh_rl_box id is set on buttonBoxLayout
		// below.
		messageParams.addRule( RelativeLayout.ABOVE,  ResourceUtils.getId( context, "xh_rl_box") );
		messageTextView.setLayoutParams(messageParams);


		// 设置退出按钮
		RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams(
				screenWidth/5,screenHeight/4);
		// Replaces the screenHeight/4 height with a fixed 300 pixels; the confirm button keeps
		// screenHeight/4, e.g. 270 on a screen 1080 pixels high.
		exitParams.height = 300;
		TextView exitTextView = new TextView(getContext());
		exitTextView.setId( ResourceUtils.getId( context, "xh_tv_rule"));
		exitTextView.setText(exitStr);
		exitTextView
				.setBackground( getContext().getResources().getDrawable(ResourceUtils.getDrawableId(context,"xh_btn_bg"))  );
		exitTextView.setTextSize(12);
		exitTextView.setGravity(Gravity.CENTER);
		exitTextView.setTextColor(ResourceUtils.getColorId(context,"colorPrimaryXXSG"));
		exitParams.setMargins(0, 0, 50, 0);
		exitParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		exitTextView.setLayoutParams(exitParams);
		exitTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				DialogUtils.this.endDialog( 0 );
			}
		});

		RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(
				screenWidth/5,screenHeight/4);

		TextView okTextView = new TextView(getContext());
		okTextView.setId( ResourceUtils.getId( context, "xh_tv_exit"));
		okTextView.setText(okStr);
		okTextView.setTextColor(ResourceUtils.getColorId(context,"colorPrimaryXXSG"));
		okTextView.setBackground( getContext().getResources().getDrawable( ResourceUtils.getDrawableId( context, "xh_btn_bg" ))  );
		okTextView.setTextSize(12);
		okTextView.setGravity(Gravity.CENTER);
		okParams.setMargins(	50, 0, 0  , 0);
		okParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Places the confirm button to the right of the exit button, which carries the xh_tv_rule
		// id.
		okParams.addRule( RelativeLayout.RIGHT_OF, ResourceUtils.getId( context, "xh_tv_rule"));
		okTextView.setLayoutParams(okParams);
		okTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				DialogUtils.this.endDialog(1 );
			}
		});

		RelativeLayout buttonBoxLayout = new RelativeLayout(getContext());
		buttonBoxLayout.setGravity( Gravity.CENTER );
		buttonBoxLayout.setId(ResourceUtils.getId( context, "xh_rl_box"));
		// The button row spans the box width and is one fourteenth of the screen tall, e.g. 77
		// pixels on a 1080-pixel-high screen.
		RelativeLayout.LayoutParams buttonBoxLayoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, screenHeight/14);
		buttonBoxLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonBoxLayoutParams.setMargins(0,0,0,20);
		buttonBoxLayout.setLayoutParams(buttonBoxLayoutParams);

		buttonBoxLayout.addView( exitTextView );
		buttonBoxLayout.addView( okTextView );
		boxLayout.addView(buttonBoxLayout);
		boxLayout.addView(messageTextView);

		// 创建对话框布局
		RelativeLayout.LayoutParams boxLayoutParams = new RelativeLayout.LayoutParams( screenWidth/2, screenHeight/3 );
		boxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,ResourceUtils.getId( context, "xh_dialog_box") );
		boxLayoutParams.setMargins(0,0,0,50);
		boxLayout.setLayoutParams(boxLayoutParams);

		root.addView(boxLayout);

	}

	/**
	 * 结束对话框
	 * 
	 * @param which
	 */
	public void endDialog(int which) {
		// Dismisses before storing the result; any value other than 0 reaches the native side as
		// "try".
		this.dismiss();
		this.setDialogResult(which);
		String result = "try";
		if( which == 0){
			result = "no";
		}
		AppActivity.callNativeShowDownloadStatusDlg( result );
	}


	/**
	 * Opens the named asset and decodes it; an open failure leaves the stream null, which
	 * BitmapFactory.decodeStream answers with null, so callers get a null bitmap rather than an
	 * exception.
	 */
	public static Bitmap getAssetsBitmap(Context context, String path) {
		AssetManager am = context.getAssets();
		InputStream is;
		try {
			is = am.open(path);
		} catch (IOException e) {
			e.printStackTrace();
			is = null;
		}
		Bitmap bm = BitmapFactory.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	private static native void nativeShowDownloadStatusDlg( final String result );
}
