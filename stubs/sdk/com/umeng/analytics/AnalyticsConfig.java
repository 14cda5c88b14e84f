/* Stand-in for Umeng analytics' settings (the served versions lack these calls): keeps what it is given. */
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {
	public static String appkey = "";
	public static String channel = "";

	public static void setAppkey(Context context, String key) {
		appkey = key;
	}

	public static void setChannel(String value) {
		channel = value;
	}
}
