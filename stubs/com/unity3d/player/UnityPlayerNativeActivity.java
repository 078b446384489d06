// Stand-in for the Unity engine's UnityPlayerNativeActivity: a plain activity that becomes
// UnityPlayer.currentActivity when created. It loads and renders nothing.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
