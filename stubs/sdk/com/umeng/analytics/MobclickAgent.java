/* Stand-in for Umeng analytics (the served versions lack these calls): keeps what it is told. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/** The last call: resume or pause. */
	public static String state = "";
	public static boolean onlineConfigUpdated = false;

	public static void updateOnlineConfig(Context context) {
		onlineConfigUpdated = true;
	}

	public static void onResume(Context context) {
		state = "resume";
	}

	public static void onPause(Context context) {
		state = "pause";
	}
}
