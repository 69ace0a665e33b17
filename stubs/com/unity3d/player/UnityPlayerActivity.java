// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity): the engine is not
// rebuilt here. It shows the stand-in player view and makes itself the activity the game's scripts call.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        setContentView(new UnityPlayer(this));
    }
}
