/*
 * Unity host activity that bridges game code to native services. onCreate sets up billing, Google
 * Analytics, GCM push registration and a close broadcast receiver. Deep-link URL parameters are
 * forwarded to the Unity object "CommonObject" on create and on every restart, reading whatever
 * intent onNewIntent last stored. The activity also keeps the login token in private storage and
 * shows dialogs and a touch-blocking progress overlay, with the public entry points wrapping view
 * work in runOnUiThread. Push state lives in static fields shared across instances, while billing,
 * the overlay and the receiver belong to one instance and are torn down in onDestroy.
 */
package com.norlanex.alnorio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norlanex.unity.billing.Billing;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class WebMediatorActivity extends UnityPlayerActivity{

	/**
	 * Filled in onCreate from GCMRegistrar. It stays empty until the device has a registration id,
	 * and it is static, so every instance sees the same value.
	 */
	public static String RegistrationID = "";
	/**
	 * The remote-notification fields are read by the getters below and reset together by
	 * ClearRemoteNotifications.
	 */
	public static boolean _HasRemoteNotifications = false;
	public static String _RemoteNotificationsWorldId = "";
	public static String _RemoteNotificationsSceneName = "";

	/**
	 * Holds the server-registration task while it runs; onPostExecute sets it back to null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * Design resolution of 480x320 that getScale fits onto the screen.
	 */
	public final float GAME_HEIGHT = 320.0f;
	public final float GAME_WIDTH = 480.0f;
	public final int GAME_BACKGROUND_COLOR = Color.argb(255, 39, 21, 34);
	
	protected final int BUTTON_BACK_HEIGHT = 30;
	
	FrameLayout mainLayout = null;
	Button returnButton = null;
	FrameLayout progressBackgroundLayout = null;
	ProgressBar progressBar = null;
	/**
	 * While true, CloseIndicator leaves the overlay up; ShowIndicator resets it to false.
	 */
	boolean isShowWebIndicator = false;
	
	GoogleAnalyticsController googleAnalyticsController = null;
	Billing billing = null;

	@Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent lets ProcessURLSchema, called from onRestart, see the URL of
        // the newest launch rather than the original one.
        setIntent(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ProcessURLSchema();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the stored GPU option; setHardwareAccelerationEnabled can only turn the window
		// flag on, never off.
		setHardwareAccelerationEnabled(GetGPUOption());
		
		if(this.mainLayout == null){
			this.mainLayout  = new FrameLayout(this);
			addContentView(this.mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		// An alpha of 1 out of 255 makes the layout almost fully transparent over the Unity view.
		mainLayout.setBackgroundColor(Color.argb(1, 255, 255, 255));
		
		// Billing and analytics are created only when missing, so each instance keeps a single
		// object of each.
		if(this.billing == null){
			this.billing = new Billing();
			this.billing.setupBilling();
		}

        // Handles a deep link carried by the launching intent.
        ProcessURLSchema();

		// Google Analytics Mediateor
		if(this.googleAnalyticsController == null){
			this.googleAnalyticsController = new GoogleAnalyticsController(this);
		}
		
		// GCM
	    GCMRegistrar.checkDevice(this);
	    GCMRegistrar.checkManifest(this);
	    
	    final Context activity = this;
	    // An empty id means the device has no registration yet, so register is started and the id
	    // arrives later. Otherwise the stored on-server flag decides whether the task below runs.
	    WebMediatorActivity.RegistrationID = GCMRegistrar.getRegistrationId(this);
	    Log.d("GCM", "RegistrationID: " + WebMediatorActivity.RegistrationID);
	    if (WebMediatorActivity.RegistrationID.equals("")) {
	    	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	    } else {
	    	boolean isRegisteredOnServer = GCMRegistrar.isRegisteredOnServer(this);
	    
	        if (!isRegisteredOnServer) {
	        	// The background task only logs the id and marks server registration as done in
	        	// GCMRegistrar's stored state.
	        	mRegisterTask = new AsyncTask<Void, Void, Void>() {

	        		@Override
	        		protected Void doInBackground(Void... params) {
	        			Log.d("GCM", "RegisteredOnServer regId=" + RegistrationID);

	        			GCMRegistrar.setRegisteredOnServer(activity, true);
	        			return null;
	        		}

	        		@Override
	        		protected void onPostExecute(Void result) {
	        			mRegisterTask = null;
	        		}
	        	};

	        	mRegisterTask.execute(null, null, null);
	      }
	    }

	    // レシーバーの設定
	    IntentFilter filter = new IntentFilter();
	    // For a package named p, any broadcast with action "p.CLOSE_ALL" reaches the receiver
	    // field and finishes this activity.
	    filter.addAction(this.getPackageName() + ".CLOSE_ALL");
	    this.registerReceiver(this.receiver, filter);
	}

    private void ProcessURLSchema(){
        //URLスキームが指定されている場合の処理
        Intent intent = getIntent();
        String action = intent.getAction();

        // Only VIEW intents that carry a data URI are handled. Each query parameter is forwarded
        // on its own, so one URI may trigger both messages. For example, ?schema_change_scene=Shop
        // sends ChangeSceneBySchema("Shop").
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String gameObjectName = "CommonObject";
                // ChangeScene の処理
                String scene_args = uri.getQueryParameter("schema_change_scene");
                if (scene_args != null) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "ChangeSceneBySchema", scene_args);
                }

                // RpcodeApi でエラー発生時の処理
                String rpcode_error = uri.getQueryParameter("rpcodererror");
                if(rpcode_error != null){
                    UnityPlayer.UnitySendMessage(gameObjectName, "HandleRpcoderError", rpcode_error);
                }

                // 新しいインテントなしで再開した時に同じURLスキームを再処理しないよう消す
                intent.setData(null);
            }
        }
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// HideProgressBar posts its work, so the overlay is removed only after this method has
		// returned.
		HideProgressBar();
		
		GCMRegistrar.onDestroy(this);
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.receiver);

		// Relies on billing having been created in onCreate.
		this.billing.dispose();
		this.billing = null;
		this.returnButton = null;
		this.progressBar = null;
		this.mainLayout = null;
		this.progressBackgroundLayout = null;
	}

	public String GetRegistrationID() {
		return RegistrationID;
	}
	
	public boolean HasRemoteNotifications(){
		return _HasRemoteNotifications;
	}
	
	public String RemoteNotificationsWorldId(){
		return _RemoteNotificationsWorldId;
	}

	public String RemoteNotificationsSceneName(){
		return _RemoteNotificationsSceneName;
	}
	
	public void ClearRemoteNotifications(){
		_RemoteNotificationsWorldId = "";
		_RemoteNotificationsSceneName = "";
		_HasRemoteNotifications = false;	
	}

	private boolean getExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    // Either mounted state counts as readable here, while the next method counts only
	    // MEDIA_MOUNTED as writable.
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	private boolean getExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	private String getExternalStorageFile(String fileName) {
		// Builds <external root>/<package name>/<fileName>; no directory is created here.
		return Environment.getExternalStorageDirectory().getPath()  + 
				"/" + getPackageName() + "/" + fileName;
	}
	
	// ログイントークンは他のアプリが読めないアプリ専用ストレージに置く
	// 以前のバージョンが外部ストレージに置いたトークンは読んだ後アプリ専用ストレージへ移す
	public String ReadLoginToken()
	{
		String ret = "";
		
		Log.d("ReadLoginToken", "ReadLoginToken");
		
		// The private file is preferred. The external path is used only when no private file
		// exists and external storage is readable.
		File file = new File(getFilesDir(), "alnorio.dat");
		boolean isShared = !file.exists() && getExternalStorageAvailable();
		if(isShared){
			String SDFile = getExternalStorageFile("alnorio.dat");
			file = new File(SDFile);
		}
		
		if(file.exists()){
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					// Only the first line is kept. On an empty file readLine returns null, so the
					// method can return null as well as "".
					ret = br.readLine();
					br.close();
					isr.close();
				} finally {
					fis.close();
				}
				// A token read from external storage is written into private storage. That write
				// also deletes the external copy, so the next read finds the private file.
				if(isShared && ret != null){
					WriteLoginToken(ret);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public boolean WriteLoginToken(String loginToken) {
		boolean ret = false;
		
		Log.d("WriteLoginToken", "loginToken");

		File file = new File(getFilesDir(), "alnorio.dat");
		
		try {
			// false opens the file for overwrite rather than append, so only the newest token is
			// kept.
			FileOutputStream fos = new FileOutputStream(file, false);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			PrintWriter pw = new PrintWriter(osw);
			pw.append(loginToken);
			pw.close();
			osw.close();
			fos.close();
			
			// PrintWriter は書き込みエラーを投げないので自分で確かめる
			ret = !pw.checkError();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 以前のバージョンが外部ストレージに置いたトークンは消す
		if(ret && getExternalStorageWriteable()){
			// The delete runs only after a successful private write, so the external token is
			// removed only once a private copy exists.
			new File(getExternalStorageFile("alnorio.dat")).delete();
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing is checked first, and only results it does not claim go on to the Unity base
		// class.
		if (!this.billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * These three purchase calls pass straight through to the billing object created in onCreate.
	 */
	public void requestBilling(String sku) {
		this.billing.requestBilling(sku);
	}

	public void consumePurchase(String purchaseDataJson) {
		this.billing.consumePurchase(purchaseDataJson);
	}

	public void checkUnconsumedPurchases() {
		this.billing.checkUnconsumedPurchases();
	}

	public void ShowGameExitDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText){
        runOnUiThread(new Runnable(){
			public void run(){
				// Here isFinish is true, so accepting also closes the activity.
				showDialog(title, message, acceptBtnText, declineBtnText, true);
	        }
		});
	}
	
	public void ShowGameExitDialog(final String title, final String message, final String closeBtnText){
        runOnUiThread(new Runnable(){
			public void run(){
				// The decline text is null, so the dialog gets only a positive button.
				showDialog(title, message, closeBtnText, null, true);
	        }
		});
	}
	
	public void ShowReturnTitleDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText){
        runOnUiThread(new Runnable(){
			public void run(){
				// isFinish is false: the answer goes to Unity, but the activity stays open.
				showDialog(title, message, acceptBtnText, declineBtnText, false);
	        }
		});
	}
	
	private void showDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText, final boolean isFinish){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        // The dialog cannot be cancelled, so the user must press a button. Each button sends "yes"
        // or "no" to AndroidDialogCallBack on CommonObject.
        builder.setMessage(message).setTitle(title).setCancelable(false)
               .setPositiveButton(acceptBtnText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
   						final String gameObjectName = "CommonObject";
   						final String value = "yes";

   						UnityPlayer.UnitySendMessage(gameObjectName, "AndroidDialogCallBack", value);
   						if(isFinish)
   						{
   							finish();
   						}
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(declineBtnText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
						final String gameObjectName = "CommonObject";
						final String value = "no";

						UnityPlayer.UnitySendMessage(gameObjectName, "AndroidDialogCallBack", value);
						
                       dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
	}

	public void ShowProgressBar(boolean fadeBackground){
		// The overlay and spinner are created lazily and reused until HideProgressBar nulls them.
		// This method touches views directly, so it must run on the UI thread, as ShowIndicator
		// arranges.
		if(progressBackgroundLayout == null){
			progressBackgroundLayout  = new FrameLayout(this);
			addContentView(progressBackgroundLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

			// 背面へのタッチを遮断する
	        progressBackgroundLayout.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View view, MotionEvent event) {
	                // Returning true consumes every touch, so input cannot reach the views
	                // underneath while the overlay is shown.
	                return true;
	            }
	         });
		}
		
		if(progressBar == null){
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
			progressBar.setFocusable(false);
			progressBackgroundLayout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		
		if(fadeBackground){
			// Adds a dark tint at alpha 69. Without fadeBackground the overlay stays transparent
			// but still blocks touches.
			progressBackgroundLayout.setBackgroundColor(Color.argb(69, 0, 0, 0));
		}
		
		// Brings the overlay back above views added after it, such as later dialogs or layouts.
		progressBackgroundLayout.bringToFront();
		progressBackgroundLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void HideProgressBar(){
        runOnUiThread(new Runnable(){
			public void run(){
		        if(progressBackgroundLayout != null)
		        {
		        	progressBackgroundLayout.setVisibility(View.GONE);
		        	((ViewGroup) progressBackgroundLayout.getParent()).removeView(progressBackgroundLayout);
		        }

		        if(progressBar != null)
		        {
		        	progressBar.setVisibility(View.GONE);
		        }
		        // Nulling both fields makes the next ShowProgressBar build fresh views, because
		        // the old layout has been removed from its parent.
		        progressBackgroundLayout = null;
		        progressBar = null;
			}
        });
	}

	public void ShowIndicator(){
		// Resetting the flag lets a later CloseIndicator hide the overlay.
		isShowWebIndicator = false;
		
        runOnUiThread(new Runnable(){
			public void run(){
			        
		        ShowProgressBar(false);
	        }
		});
	}
	
	public void CloseIndicator(){
		if(!isShowWebIndicator)
		{
			HideProgressBar();
		}
	}
	
	public void ClearWebCache(){
        runOnUiThread(new Runnable(){
			public void run(){
				Utilities.ClearWebCache(getApplicationContext());
			}
		});
	}
	
	@SuppressLint("NewApi")
	private float getScale(){
		Display display = getWindowManager().getDefaultDisplay();
		int scrWidth, scrHeight;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			android.graphics.Point size = new android.graphics.Point();
		    display.getSize(size);
		    scrWidth = size.x;
		    scrHeight = size.y;
		}else{ 
		    scrWidth = display.getWidth();
		    scrHeight = display.getHeight();
		}

		// On tablets the visible window frame replaces the full display size as the area to fit.
		if(Utilities.isTabletDevice(this))
		{
			android.graphics.Rect rect = new android.graphics.Rect();
		    android.view.Window window = this.getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(rect);

		    scrHeight = rect.height();
		    scrWidth = rect.width();
		}

    	float scaleG;
    	// Checks whether the screen is wide enough when scaled by height. On 1280x720, 720/320 =
    	// 2.25 and 2.25 × 480 = 1080 ≤ 1280, so the scale is 2.25. On 800x600, 600/320 × 480 = 900
    	// > 800, so the width decides: 800/480 ≈ 1.667.
    	if(scrHeight/GAME_HEIGHT * GAME_WIDTH <= scrWidth){
    		scaleG = scrHeight/GAME_HEIGHT;
		}
		else {
			scaleG = scrWidth/GAME_WIDTH;
		}
    	
    	return scaleG;
	}

	public void CopyClipboard(String dialogMessage, String textToCopy)
	{
		// ClipboardController
		ClipBoardController.CopyClipboard(dialogMessage, textToCopy);
	}
	
	// Google Analytics
	public void InitGoogleAnalytics(String propertyID, String appVersion)
	{
		this.googleAnalyticsController.Init(propertyID, appVersion);
	}
	
	public void SendSceneNameToGoogleAnalytics(String sceneName)
	{
		this.googleAnalyticsController.SendSceneName(sceneName);
	}
	
	public void SetDryRunToGoogleAnalytics(boolean isDryRun)
	{
		this.googleAnalyticsController.SetDryRun(isDryRun);
	}
	
	void Dismiss(){
		// Hides the overlay first, then posts the back-button removal as a second UI-thread task.
		// Both CloseWeb overloads end up here.
		HideProgressBar();

		runOnUiThread(new Runnable() {
	          public void run() {
		        // 戻るボタンを非表示にする
		        if (returnButton != null) {
		        	// The reference is dropped only when the button is visible.
		        	if(returnButton.getVisibility() == View.VISIBLE) {
		                returnButton.setVisibility(View.GONE);
		                returnButton = null;
		        	}
		        }
		      }
		});
	}
	
	public void CloseWeb(int usageType)
	{
		Dismiss();
	}
	
	public void CloseWeb()
	{
		Dismiss();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes the outer activity for any broadcast matching the CLOSE_ALL filter set in
			// onCreate.
			WebMediatorActivity.this.finish();
		}
	};

	@SuppressLint("InlinedApi")
	public boolean GetGPUOption() {
		return Utilities.GetGPUOption(this);
	}

	public void SetGPUOption(boolean gpuOption) {
		 Utilities.SetGPUOption(this, gpuOption);
	}
	
	private void setHardwareAccelerationEnabled(boolean enable)
	{
		if(enable)
		{
			// Sets the hardware-acceleration flag on the whole window, both as value and as mask.
			getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
}
