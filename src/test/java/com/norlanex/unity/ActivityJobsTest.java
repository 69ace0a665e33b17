/*
 * Starts each of the two game activities under Robolectric and drives its public jobs by
 * reflection, calling them by name as the game's scripts do. Each test loops over both activity
 * classes and expects the same outcome from each. The outcomes checked are commands sent to the
 * game (read back from the log through StartTest.sentToGame), dialog results, views on screen, the
 * clipboard, stored files and window flags. The log is cleared where a check must see only one
 * step's lines.
 */
package com.norlanex.unity;

import static com.norlanex.unity.StartTest.sentToGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.dralanix.uniwebview.UniWebViewUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The jobs that both activities offer, each in its own code, called by name as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The launcher activity comes first, and deepLinkOnStartAndOnRestart expects the link to
     * resolve to index 0.
     */
    private static final String[] ACTIVITIES = {
            "com.norlanex.unity.CustomUnityPlayerNativeActivity", "com.norlanex.alnorio.WebMediatorActivity"};

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity start(String activity) throws Exception {
        return StartTest.start(activity, new Intent()).get();
    }

    /** Calls a public method of the activity by name, as Unity's AndroidJavaObject.Call does. */
    private static Object call(Object target, String method, Object... args) throws Exception {
        // Takes the first public method with this name and argument count without checking
        // argument types, so overloads with the same count are not told apart. It then idles the
        // main looper so work the method posted runs before the test checks.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                Object result = m.invoke(target, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void deepLinkOnStartAndOnRestart() throws Exception {
        String link = "alnorio://open?schema_change_scene=Shop&rpcodererror=42";
        // The link resolves to the launcher activity, yet the loop still starts each activity with
        // it directly.
        assertEquals(ACTIVITIES[0], app.getPackageManager().resolveActivity(link(link), 0).activityInfo.name);
        for (String activity : ACTIVITIES) {
            ShadowLog.clear();
            ActivityController<? extends Activity> controller = StartTest.start(activity, link(link));
            // Each query parameter becomes its own command, in the link's order.
            assertEquals(Arrays.asList("CommonObject.ChangeSceneBySchema(Shop)", "CommonObject.HandleRpcoderError(42)"), sentToGame());

            ShadowLog.clear();
            // A new link delivered before the restart is read on restart, so only its scene is
            // sent.
            controller.pause().stop().newIntent(link("alnorio://open?schema_change_scene=Town")).restart();
            assertEquals(Arrays.asList("CommonObject.ChangeSceneBySchema(Town)"), sentToGame());

            ShadowLog.clear();
            // A restart with no new intent sends nothing, so a link already handled is not
            // replayed.
            controller.pause().stop().restart();
            assertEquals(Collections.emptyList(), sentToGame());

            ShadowLog.clear();
            // A link with no parameters sends nothing.
            StartTest.start(activity, link("alnorio://open"));
            assertEquals(Collections.emptyList(), sentToGame());
        }
    }

    @Test
    public void closeAllBroadcastFinishesAndTheReceiverGoesAtDestroy() throws Exception {
        Intent closeAll = new Intent("com.norlanex.alnorio.CLOSE_ALL");
        for (String activity : ACTIVITIES) {
            ActivityController<? extends Activity> controller = StartTest.start(activity, new Intent());
            // The broadcast must finish each activity, and destroying it must unregister its
            // receiver.
            app.sendBroadcast(closeAll);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity, controller.get().isFinishing());
            controller.pause().stop().destroy();
            assertFalse(activity, shadowOf(app).hasReceiverForIntent(closeAll));
        }
    }

    @Test
    public void loginTokenIsKeptWhereOtherAppsCannotReadIt() throws Exception {
        // The shared external storage path, which must stay absent after a write.
        File shared = new File(Environment.getExternalStorageDirectory(), "com.norlanex.alnorio/alnorio.dat");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String activity : ACTIVITIES) {
            Activity started = start(activity);
            // Writing then reading returns the same token, and nothing is written to shared
            // storage.
            assertEquals(true, call(started, "WriteLoginToken", "token-" + activity));
            assertEquals("token-" + activity, call(started, "ReadLoginToken"));
            assertFalse(shared.exists());

            // a token that an earlier version left on shared storage is read once and moved
            assertTrue(new File(started.getFilesDir(), "alnorio.dat").delete());
            // With the private copy deleted above, only the shared file is left to read.
            shared.getParentFile().mkdirs();
            Files.write(shared.toPath(), "earlier".getBytes("UTF-8"));
            // The first read returns the shared content and removes the file; the second read
            // still returns it, so it now lives in private storage.
            assertEquals("earlier", call(started, "ReadLoginToken"));
            assertFalse(shared.exists());
            assertEquals("earlier", call(started, "ReadLoginToken"));
        }
    }

    /**
     * Clicks a button of the most recent dialog and runs what the click posted.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsAnswerTheGame() throws Exception {
        for (String activity : ACTIVITIES) {
            ShadowLog.clear();
            Activity exit = start(activity);
            call(exit, "ShowGameExitDialog", "Exit", "Leave the game?", "Yes", "No");
            // The negative button sends no and leaves the activity running, while the positive
            // button later sends yes and finishes it.
            click(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(exit.isFinishing());
            click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(exit.isFinishing());

            Activity title = start(activity);
            call(title, "ShowReturnTitleDialog", "Title", "Back to the title?", "Yes", "No");
            click(AlertDialog.BUTTON_POSITIVE);
            assertFalse(title.isFinishing());
            // The log was not cleared since the exit dialog, so three callbacks are expected: no
            // and yes from it, then yes from the title dialog, which does not finish the activity.
            assertEquals(Arrays.asList("CommonObject.AndroidDialogCallBack(no)", "CommonObject.AndroidDialogCallBack(yes)",
                    "CommonObject.AndroidDialogCallBack(yes)"), sentToGame());

            // With one button label after the message, only the positive button is shown.
            call(title, "ShowGameExitDialog", "Error", "Connection lost", "Close");
            AlertDialog oneButton = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(View.VISIBLE, oneButton.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            assertEquals(View.GONE, oneButton.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        }
    }

    /** The progress bar that shows on the activity's screen, or null. */
    private static ProgressBar shownProgressBar(View view) {
        // Checks the view, then its children in order, and returns the first ProgressBar found;
        // isShown also requires every ancestor to be visible.
        if (view instanceof ProgressBar && view.isShown()) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = shownProgressBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void indicatorAndProgressBar() throws Exception {
        for (String activity : ACTIVITIES) {
            Activity started = start(activity);
            View screen = started.getWindow().getDecorView();
            call(started, "ShowIndicator");
            // The indicator's container has no background, while ShowProgressBar(true) gives its
            // container a ColorDrawable of exactly 0x45000000.
            assertNull(((View) shownProgressBar(screen).getParent()).getBackground());
            call(started, "CloseIndicator");
            assertNull(shownProgressBar(screen));

            call(started, "ShowProgressBar", true);
            assertEquals(0x45000000, ((ColorDrawable) ((View) shownProgressBar(screen).getParent()).getBackground()).getColor());
            call(started, "HideProgressBar");
            assertNull(shownProgressBar(screen));
        }
        // CloseWeb is called on the web activity alone, and both its forms must also remove a
        // shown indicator.
        Activity web = start(ACTIVITIES[1]);
        call(web, "ShowIndicator");
        call(web, "CloseWeb");
        assertNull(shownProgressBar(web.getWindow().getDecorView()));
        call(web, "ShowIndicator");
        call(web, "CloseWeb", 1);
        assertNull(shownProgressBar(web.getWindow().getDecorView()));
    }

    private String clipboardText() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyClipboard() throws Exception {
        for (String activity : ACTIVITIES) {
            call(start(activity), "CopyClipboard", "Copied", "invite-" + activity);
            assertEquals("invite-" + activity, clipboardText());
        }
        // Each package has its own static ClipBoardController, and each must write the clipboard
        // as well.
        com.norlanex.unity.ClipBoardController.CopyClipboard("Copied", "from unity");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from unity", clipboardText());
        com.norlanex.alnorio.ClipBoardController.CopyClipboard("Copied", "from alnorio");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from alnorio", clipboardText());
    }

    @Test
    public void gpuOptionPersistsAndAppliesOnTheNextStart() throws Exception {
        for (String activity : ACTIVITIES) {
            Activity first = start(activity);
            // The first start of each activity runs without hardware acceleration.
            assertEquals(0, first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            call(first, "SetGPUOption", true);
            assertEquals(true, call(first, "GetGPUOption"));
            // The option is stored where UniWebViewUtility reads it, and the next start of the
            // activity applies it to its window.
            assertTrue(UniWebViewUtility.GetGPUOption(app));
            Activity next = start(activity);
            assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
            // Reset to false so the next activity in the loop starts without acceleration, as the
            // first assertion expects.
            call(next, "SetGPUOption", false);
        }
    }
}
