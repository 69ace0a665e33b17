// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the engine is not rebuilt here.
// It is the game's view, keeps the running activity for the game's scripts, and writes what the Java side
// sends to the game to the log (tag "Unity") as gameObject.method(message).
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
