package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;


import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does: the launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static PausedExecutorService executor;

    /** Starts the manifest's launcher activity and runs its background tasks to their end. */
    public static CustomUnityPlayerNativeActivity startLauncher() throws Exception {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norlanex.alnorio");
        Activity activity = start(launch.getComponent().getClassName(), launch).get();
        runBackgroundTasks();
        return (CustomUnityPlayerNativeActivity) activity;
    }

    /** Starts the activity of that name with the intent, as Android starts an activity the intent names. */
    public static ActivityController<? extends Activity> start(String activity, Intent intent) throws Exception {
        intent.setClassName(RuntimeEnvironment.getApplication(), activity);
        return Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the AsyncTasks started since, then what they post to the main thread. */
    public static void runBackgroundTasks() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under the tag, in order. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What the Java side has sent to the game, as the Unity stand-in logs it: gameObject.method(message). */
    public static List<String> sentToGame() {
        return logged("Unity");
    }

    private static String adIdLog(int type) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdvertisingId")) {
            if (item.type == type) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void launcherStartsAsTheGamesActivity() throws Exception {
        Activity activity = startLauncher();
        assertTrue(activity.isResumed());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndTheAdIdFails() throws Exception {
        startLauncher();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(adIdLog(Log.ERROR).contains("not available"));
    }

    @Test
    public void withPlayServicesNoDialogShowsAndTheAdIdIsLogged() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        startLauncher();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(adIdLog(Log.ERROR));
        assertEquals(36, adIdLog(Log.DEBUG).length());
    }
}
