/*
 * Handles GCM push events for the app. A new registration id is written into static fields of both
 * game activities. A message's world and scene ids are copied into both activities' static
 * notification fields, and when the app is not in the foreground the message text is also posted
 * as a system notification that opens the app's launch activity. Unregistration and errors are
 * only logged.
 */
package com.norlanex.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.norlanex.alnorio.WebMediatorActivity;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    private static final int NOTIFICATION_ID = 1;

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "onRegistered: " + registrationId);
        // Both activities get the same id, so it is there whichever of them reads it.
        CustomUnityPlayerNativeActivity.RegistrationID = registrationId;
        WebMediatorActivity.RegistrationID = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "onUnregistered: " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String worldId = intent.getStringExtra("world_id");
        String sceneName = intent.getStringExtra("scene_name");
        Log.d(TAG, "onMessage: " + message + " world_id=" + worldId + " scene_name=" + sceneName);

        // These fields are overwritten by each message, so only the latest message's world and
        // scene remain; either extra may be null if the message lacks it.
        CustomUnityPlayerNativeActivity._HasRemoteNotifications = true;
        CustomUnityPlayerNativeActivity._RemoteNotificationsWorldId = worldId;
        CustomUnityPlayerNativeActivity._RemoteNotificationsSceneName = sceneName;
        WebMediatorActivity._HasRemoteNotifications = true;
        WebMediatorActivity._RemoteNotificationsWorldId = worldId;
        WebMediatorActivity._RemoteNotificationsSceneName = sceneName;

        // In the foreground no notification is posted, and the static fields set above are all
        // that record the message.
        if (!Utilities.IsAppOnForeground(context)) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Tapping the notification sends the app's launch intent through a PendingIntent with
            // request code 0 and flags 0, and auto-cancel removes the notification once it is
            // tapped.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(Utilities.getRId(context, "drawable", "app_icon"))
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, launch, 0))
                    .setAutoCancel(true)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            manager.notify(NOTIFICATION_ID, notification);
        }
    }
}
