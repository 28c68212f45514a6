// Plain stand-in for the Unity engine's UnityPlayer: only the field this plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
