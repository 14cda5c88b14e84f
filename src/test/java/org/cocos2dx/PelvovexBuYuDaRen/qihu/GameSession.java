/*
 * Sets up every AppActivity test: it registers the plug-in server's answer, clears the recorded
 * game calls, and starts the activity through its full lifecycle. It then waits, for a bounded
 * time, for the plug-in version to be filled in off the main thread. The helpers let subclasses
 * run posted main-thread work, read the newest game call and wait for calls made on the GL thread.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.GameShadow;
import standin.Servers;

/** AppActivity started as Android starts it, with the plug-in server's answer already taken. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameSession {
	/**
	 * The version number and download location the plug-in server reports when the activity asks
	 * at startup.
	 */
	static final int SERVER_VERSION = 16;
	static final String SERVER_URL = "https://init.plugins-host.example/plugins-16.apk";

	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@Before
	public void startGame() throws Exception {
		Servers.plugins(SERVER_VERSION, SERVER_URL);
		// Clearing the calls before setup means every recorded call comes from this test's
		// activity.
		GameShadow.calls.clear();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		long deadline = System.currentTimeMillis() + 10000;
		// The version is private, so it is read by reflection. -1 means no answer has been taken
		// yet. The wait ends after 10 seconds without failing the test.
		while ((Integer) ReflectionHelpers.getField(Cocos2dxActivity.pluginssdk, "int_plugins_version") == -1
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(10);
	}

	static void idle() {
		// Runs every task waiting on the main looper, where the activity posts its dialogs,
		// intents and callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest call that reached the game. */
	static String lastCall() {
		return GameShadow.calls.get(GameShadow.calls.size() - 1);
	}

	/** Waits for a call that reaches the game from another thread (the GL thread). */
	static void awaitCall(String call) throws InterruptedException {
		// Polls for up to 5 seconds. On failure, the assertion message lists every recorded call.
		long deadline = System.currentTimeMillis() + 5000;
		while (!GameShadow.calls.contains(call) && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertTrue(call + " in " + GameShadow.calls, GameShadow.calls.contains(call));
	}
}
