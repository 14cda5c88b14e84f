/* Stand-in for Umeng push (the served versions lack these calls): keeps what it is given. */
package com.umeng.message;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushAgent {
	private static PushAgent instance;

	public String appkey = "";
	public String secret = "";
	public String channel = "";
	public String alias = "";
	public String aliasType = "";
	public boolean enabled = false;
	public boolean started = false;
	private final TagManager tagManager = new TagManager();

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null)
			instance = new PushAgent();
		return instance;
	}

	/**
	 * Empty in this stub, so the debug flag changes nothing here, unlike Umeng's agent.
	 */
	public void setDebugMode(boolean debug) {
	}

	public void setAppkeyAndSecret(String key, String messageSecret) {
		appkey = key;
		secret = messageSecret;
	}

	public void setMessageChannel(String value) {
		channel = value;
	}

	public void enable() {
		enabled = true;
	}

	public void onAppStart() {
		started = true;
	}

	public void setAlias(String value, String type) {
		alias = value;
		aliasType = type;
	}

	public TagManager getTagManager() {
		return tagManager;
	}

	public static class TagManager {
		public final List<String> tags = new ArrayList<String>();

		public void reset() {
			tags.clear();
		}

		public void add(String... values) {
			for (String value : values)
				if (!tags.contains(value))
					tags.add(value);
		}
	}
}
