// Stand-in for the Unity engine's native player activity (com.unity3d.player.UnityPlayerNativeActivity): the
// engine is not rebuilt here; it starts as the stand-in UnityPlayerActivity does.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
