/*
 * Hosts the Unity player and connects it to Android services: a Play services check, advertising
 * ID, in-app billing, GCM registration, deep links, login-token storage, dialogs, a progress
 * overlay and clipboard copy. onCreate sets these up, and onDestroy tears down the receiver, GCM
 * state and billing it created. Deep-link parameters and dialog choices reach Unity through
 * UnitySendMessage to the object CommonObject. The GCM ID and remote-notification state live in
 * static fields, so the getters read the same values from any instance. UI work is posted with
 * runOnUiThread, so callers need not be on the UI thread.
 */
package com.norlanex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norlanex.unity.billing.Billing;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class CustomUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
    /**
     * Shared by every instance and filled in onCreate from GCMRegistrar. It stays empty until a
     * registration ID exists.
     */
    static String RegistrationID = "";
    /**
     * Remote-notification state read by the getters below and reset together by
     * ClearRemoteNotifications.
     */
    static boolean _HasRemoteNotifications = false;
    static String _RemoteNotificationsWorldId = "";
    static String _RemoteNotificationsSceneName = "";

    /**
     * Holds the background task that sets the registered-on-server flag. Its onPostExecute clears
     * this field again.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    FrameLayout progressBackgroundLayout = null;
    ProgressBar progressBar = null;
    /**
     * CloseIndicator hides the overlay only while this is false, and ShowIndicator resets it to
     * false.
     */
    boolean isShowWebIndicator = false;
    /**
     * Created once in onCreate and disposed in onDestroy. The billing methods and onActivityResult
     * dereference it, so they depend on onCreate having run.
     */
    Billing billing = null;

    private static final String TAG = "AdvertisingId";
    /**
     * Request code handed to the Play services error dialog, so the dialog's result comes back
     * through onActivityResult.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;

    // 게임 종료시에 모든 액티비티 종료
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Registered in onCreate for the package-specific CLOSE_ALL action, so any such broadcast
        // finishes this activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * 앱에 인텐트 처리
     * @param intent 인텐트
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would keep returning the launch intent, and
        // ProcessURLSchema would miss a deep link delivered to the running activity.
        super.onNewIntent(intent);

        // 다시 실행 시에 가지고 있었을 수도 있으니 intent를 갱신한다.
        setIntent(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // 재시작시에 schema 체크
        ProcessURLSchema();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On failure, checkPlayServices itself shows the repair dialog or finishes the activity.
        if(checkPlayServices(this))
        {

        }

        // Fetches the advertising ID off the main thread; the result is only logged.
        AdIdTask task = new AdIdTask(this);
        task.execute();

        // Reads the flag saved by SetGPUOption from shared preferences before any content is
        // added.
        this.setHardwareAccelerationEnabled(GetGPUOption());

        // The guard keeps a single Billing per activity, and setupBilling runs once right after
        // construction.
        if (billing == null)
        {
            billing = new Billing();
            billing.setupBilling();
        }

        // schema 처리
        ProcessURLSchema();

        // Verifies GCM support on the device and in the manifest before reading or requesting a
        // registration ID.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        
        RegistrationID = GCMRegistrar.getRegistrationId(this);
        Log.d("GCM", "RegistrationID: " + RegistrationID);

        // An empty ID means no registration exists yet, so one is requested. Otherwise the stored
        // ID is reused and only the server flag is checked.
        if (RegistrationID.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
            	final Context activity = this;
                // Runs off the main thread and only logs the ID and sets the registered-on-server
                // flag, so later launches skip this branch.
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

        // The action is the package name plus .CLOSE_ALL; for a package a.b the receiver listens
        // for a.b.CLOSE_ALL. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".CLOSE_ALL");
        registerReceiver(receiver, filter);
	}

    /**
     * 딥링크 처리
     */
    private void ProcessURLSchema() {

        Intent intent  = getIntent();
        String action = intent.getAction();

        // VIEW 액션으로 실행된 경우 딥링크
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Both query parameters are checked independently, so one URI can send two
                // messages. For example, ?schema_change_scene=Shop sends Shop to
                // ChangeSceneBySchema on CommonObject.
                final String unityObjectName = "CommonObject";

                // change scene
                String value = uri.getQueryParameter("schema_change_scene");
                if (value != null) {
                    UnityPlayer.UnitySendMessage(unityObjectName, "ChangeSceneBySchema", value);
                }

                // rpcoder error
                value = uri.getQueryParameter("rpcodererror");
                if (value != null) {
                    UnityPlayer.UnitySendMessage(unityObjectName, "HandleRpcoderError", value);
                }

                // 새 인텐트 없이 재시작될 때 같은 딥링크를 다시 처리하지 않도록 지운다
                intent.setData(null);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // HideProgressBar posts its work to the UI thread, so the overlay is removed after this
        // method returns.
        super.onDestroy();
        HideProgressBar();

        GCMRegistrar.onDestroy(this);
        // Pairs with the registration in onCreate; unregisterReceiver throws if the receiver was
        // never registered.
        unregisterReceiver(receiver);

        // Assumes onCreate created billing; dispose runs before the reference is dropped.
        billing.dispose();
        billing = null;

        progressBar = null;
        progressBackgroundLayout = null;
     }
    
    /**
     * Returns the static ID, which is empty until GCM has supplied one.
     */
    public String GetRegistrationID()
    {
    	return RegistrationID;
    }

    public boolean HasRemoteNotifications()
    {
        return _HasRemoteNotifications;
    }

    public String RemoteNotificationsWorldId()
    {
        return _RemoteNotificationsWorldId;
    }

    public String RemoteNotificationsSceneName()
    {
        return _RemoteNotificationsSceneName;
    }

    /**
     * Resets all three notification fields together so HasRemoteNotifications and the two values
     * stay consistent.
     */
    public void ClearRemoteNotifications()
    {
        _RemoteNotificationsWorldId = "";
        _RemoteNotificationsSceneName = "";
        _HasRemoteNotifications = false;
    }

    /**
     * 외부 저장소 사용이 가능한지 체크한다.
     *
     * @return 외부저장소 사용 가능하면 true
     */
    private boolean getExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available because this check gates only the reading of the old
        // external token.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 외부 저장소에 쓰기가 가능한지 체크한다.
     *
     * @return 외부저장소에 쓰기 가능하면 true
     */
    private boolean getExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        // Only fully mounted media counts as writable. WriteLoginToken requires this before
        // deleting the old external copy.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    /**
     * 외부 저장소의 저장할 파일명을 가져온다
     * @param filename 파일명
     * @return 외부 저장소 내 파일 경로
     */
    private String getExternalStorageFile(String filename) {
        // For filename alnorio.dat this gives <external root>/<package name>/alnorio.dat.
        return Environment.getExternalStorageDirectory().getPath()  + "/" + getPackageName() + "/" + filename;
    }

    /**
     * 로그인 토큰은 다른 앱이 읽을 수 없는 앱 전용 저장소에 둔다.
     * 이전 버전이 외부 저장소에 둔 토큰은 읽은 뒤 앱 전용 저장소로 옮긴다.
     */
    public String ReadLoginToken() {
        // Starts as an empty string. If the file is empty, readLine returns null; that null is
        // returned as is and migration is skipped.
        String ret = "";
        Log.d("ReadLoginToken", "ReadLoginToken");
        File file = new File(getFilesDir(), "alnorio.dat");
        // The external copy is used only when no internal file exists and external storage is
        // readable, so an internal token always wins.
        boolean isShared = !file.exists() && getExternalStorageAvailable();
        if(isShared) {
            String SDFile = getExternalStorageFile("alnorio.dat");
            file = new File(SDFile);
        }
        if(file.exists()) {
            try {
                // Closing the reader also closes fis; the finally block still closes fis when
                // reading throws.
                FileInputStream fis = new FileInputStream(file);
                try {
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    ret = br.readLine();
                    br.close();
                    isr.close();
                } finally {
                    fis.close();
                }
                // Migration rewrites the token internally, and WriteLoginToken then deletes the
                // external file, so the next read uses the internal copy. Exceptions are only
                // printed, and ret keeps whatever was read.
                if(isShared && ret != null) {
                    WriteLoginToken(ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    public boolean WriteLoginToken(String loginToken) {
        // Becomes true only when the internal file was written without error. A null token is
        // written as the text null.
        boolean ret = false;

        Log.d("WriteLoginToken", "WriteLoginToken");

        File file = new File(getFilesDir(), "alnorio.dat");
        try {
            // Passing false truncates any existing file, so it holds only the latest token, with
            // no trailing newline, as one line for ReadLoginToken.
            FileOutputStream fos = new FileOutputStream(file,false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            PrintWriter pw = new PrintWriter(osw);
            pw.append(loginToken);
            pw.close();
            osw.close();
            fos.close();

            // PrintWriter는 쓰기 오류를 던지지 않으므로 직접 확인한다
            ret = !pw.checkError();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 이전 버전이 외부 저장소에 둔 토큰은 지운다
        if(ret && getExternalStorageWriteable()) {
            new File(getExternalStorageFile("alnorio.dat")).delete();
        }
        return ret;
    }

    /**
     * Billing gets the first chance at each result, and anything it does not claim goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 결제 요청
    public void requestBilling(String sku) {
        // Each of the three billing calls delegates to the Billing created in onCreate.
        billing.requestBilling(sku);
    }

    // 구매한 아이템 중 소모 처리를 하지 않은 아이템 다시 소모 처리를 요청한다.
    public void consumePurchase(String jsonString) {
        billing.consumePurchase(jsonString);
    }

    // 미소모 처리한 아이템이 있는지 체크한다.
    public void checkUnconsumedPurchases() {
        billing.checkUnconsumedPurchases();
    }

    /**
     * Both ShowGameExitDialog overloads finish the activity when the user accepts;
     * ShowReturnTitleDialog does not. All three build the dialog on the UI thread.
     */
    public void ShowGameExitDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message, acceptBtnText, declineBtnText, true);
            }
        });
    }

    /**
     * Passing null as the decline text leaves the dialog with only the close button, which reports
     * yes.
     */
    public void ShowGameExitDialog(final String title, final String message, final String closeBtnText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message, closeBtnText, null, true);
            }
        });
    }

    public void ShowReturnTitleDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message, acceptBtnText, declineBtnText, false);
            }
        });
    }

    /**
     * The dialog is not cancelable, so it closes only through a button. Each button sends yes or
     * no to AndroidDialogCallBack on CommonObject.
     */
    private void showDialog(final String title, final String message, final String acceptBtnText, final String declineBtnText, final boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set dialog message
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(acceptBtnText,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        String unityObjectName = "CommonObject";
                        String value = "yes";
                        UnityPlayer.UnitySendMessage(unityObjectName, "AndroidDialogCallBack", value);

                        // Unity is messaged before finish, so it receives the yes even when the
                        // activity then closes.
                        if (isFinish) {
                            finish();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(declineBtnText,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        String unityObjectName = "CommonObject";
                        String value = "no";
                        UnityPlayer.UnitySendMessage(unityObjectName, "AndroidDialogCallBack", value);

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Changes views directly, so it must run on the UI thread, as ShowIndicator arranges. The
     * views are built lazily and reused until HideProgressBar nulls them.
     */
    public void ShowProgressBar(boolean fadeBackground) {
        if (progressBackgroundLayout == null) {
            // Create and add FrameLayout to the content view.
            progressBackgroundLayout = new FrameLayout(this);
            this.addContentView(progressBackgroundLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

            // Consuming every touch blocks input to the game while the overlay is visible.
            progressBackgroundLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
        }

        if (progressBar == null) {
            progressBar =  new ProgressBar(this, null, android.R.attr.progressBarStyle);
            progressBar.setFocusable(false);

            progressBackgroundLayout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // The background is only ever set, never cleared, so a faded background stays on the
        // reused layout until HideProgressBar discards it.
        if (fadeBackground) {
            progressBackgroundLayout.setBackgroundColor(0x45000000);
        }

        // Raises the overlay above any views added to the content after it was created.
        progressBackgroundLayout.bringToFront();

        progressBackgroundLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Removes the overlay from its parent and nulls both fields, so the next ShowProgressBar
     * rebuilds them. When nothing is shown, it only nulls the fields.
     */
    public void HideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressBackgroundLayout != null) {
                    progressBackgroundLayout.setVisibility(View.GONE);
                    ((ViewGroup) progressBackgroundLayout.getParent()).removeView(progressBackgroundLayout);
                }
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                progressBackgroundLayout = null;
                progressBar = null;
            }
        });
    }

    // 데이터 로딩 시작
    public void ShowIndicator() {
        isShowWebIndicator = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowProgressBar(false);
            }
        });
    }

    // 데이터 로딩 완료
    public void CloseIndicator() {
        // With isShowWebIndicator false, this hides the overlay that ShowIndicator showed.
        if (!isShowWebIndicator) {
            HideProgressBar();
        }
    }

    // 클립보드 복사
    public void CopyClipboard(String label, String message) {
        ClipBoardController.CopyClipboard(label, message);
    }

    void Dismiss()
    {
        HideProgressBar();
    }

    @SuppressLint("InlinedApi")
	public boolean GetGPUOption()
    {
        return Utilities.GetGPUOption(this);
    }

    public void SetGPUOption(boolean enable)
    {
        Utilities.SetGPUOption(this,enable);
    }

    private void setHardwareAccelerationEnabled(boolean enable) {
        // Only enables the flag; false leaves the window's flags unchanged.
        if (enable) {
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }


    /**
     * getAdvertisingIdInfo blocks, so it is called in doInBackground. The listed failures yield an
     * empty string, and onPostExecute logs the result on the UI thread.
     */
    class AdIdTask extends AsyncTask<Void, Void, String> {

        private Activity mActivity;

        AdIdTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            String adId = "";

            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
                adId = idInfo.getId();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return adId;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            Log.d(TAG, advertisingId);
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable error shows the
     * repair dialog with PLAY_SERVICES_RESOLUTION_REQUEST; any other error logs and finishes the
     * activity. Both failure paths return false.
     */
    private boolean checkPlayServices(final Activity activity) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        final boolean ret;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // In the case that play services was available but outdated.
                // We may prompt the user to update the service with a button.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else{
                // In the case that the device is just not supported.
                Log.i("checkPlayServices", "This device is not supported.");
                finish();
            }
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }
}
