/*
 * Checks, under Robolectric, how the app handles what the GCM server broadcasts. fromServer sends
 * one such broadcast and lets the main looper deliver it, so the manifest's receiver starts a
 * service. It then checks that the service is GCMIntentService and runs that service's handling on
 * the test thread. A registration reply ends up on the launcher activity and in a static field of
 * WebMediatorActivity. A message sets the remote-notification fields while the app counts as in
 * front, and posts a notification once the running-process list is empty.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norlanex.alnorio.WebMediatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Push registration and messages as the GCM server's broadcasts reach the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    /**
     * The application Robolectric makes for each test; its shadow records every service started
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts what the GCM server sends and runs the intent service that the receiver starts. */
    private void fromServer(Intent intent) {
        // Clearing first makes getNextStartedService return the service this broadcast starts, not
        // an earlier one such as the REGISTER request a launch sends.
        shadowOf(app).clearStartedServices();
        // GCM broadcasts carry the app's package name as their category.
        app.sendBroadcast(intent.addCategory("com.norlanex.alnorio"));
        // The broadcast only waits on the main looper until this idle delivers it, so the receiver
        // runs before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // A broadcast that starts no service leaves started null, and getComponent then throws.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them; handleIntent runs
        // onHandleIntent here, synchronously.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firstStartRegistersAndTheRepliedIdIsKept() throws Exception {
        // Starting the app sends the registration request, so it is the first service started.
        CustomUnityPlayerNativeActivity activity = StartTest.startLauncher();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        assertEquals("", activity.GetRegistrationID());

        // An error reply leaves the id empty.
        fromServer(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("", activity.GetRegistrationID());

        fromServer(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", activity.GetRegistrationID());
        assertEquals("reg-42", WebMediatorActivity.RegistrationID);
        // A second launch reads the same id, so the id outlives the activity instance.
        assertEquals("reg-42", StartTest.startLauncher().GetRegistrationID());
    }

    @Test
    public void messageSetsTheRemoteNotificationUntilCleared() throws Exception {
        CustomUnityPlayerNativeActivity activity = StartTest.startLauncher();
        fromServer(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Come back").putExtra("world_id", "7").putExtra("scene_name", "Town"));
        assertTrue(activity.HasRemoteNotifications());
        assertEquals("7", activity.RemoteNotificationsWorldId());
        assertEquals("Town", activity.RemoteNotificationsSceneName());
        assertEquals("Town", WebMediatorActivity._RemoteNotificationsSceneName);
        // With Robolectric's default process list the app counts as in front, so no notification
        // is posted.
        assertTrue(notifications().isEmpty());

        // Clearing resets both fields to empty strings, not null.
        activity.ClearRemoteNotifications();
        assertFalse(activity.HasRemoteNotifications());
        assertEquals("", activity.RemoteNotificationsWorldId());
        assertEquals("", activity.RemoteNotificationsSceneName());
    }

    @Test
    public void messageWhileTheAppIsNotInFrontPostsANotification() {
        // An empty process list makes the app count as not in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        fromServer(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Come back"));
        // get(0) throws if nothing was posted.
        Notification notification = notifications().get(0);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Alnorio", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens CustomUnityPlayerNativeActivity.
        assertEquals(CustomUnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
