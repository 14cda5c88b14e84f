/*
 * Exercises the calls the game makes into AppActivity and the lifecycle work the activity does
 * itself. Dialogs and URLs are posted to the main looper, so each call is followed by idle before
 * its result is read. Results that the game receives on the GL thread are waited for with
 * awaitCall. The find helper searches view trees for the widgets each test checks.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;


public class GameCallsTest extends GameSession {
	@Test
	public void resumeHidesBarsReadsRunAndHoldsTheWakeLockOnlyWhileResumed() {
		// A fresh activity is built here, not the session's, so that its start intent can carry a
		// run extra.
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class,
				new Intent().putExtra("run", "room=7")).setup();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Only the three immersive bits are compared. Other visibility bits on the decor view do
		// not matter.
		assertEquals(flags, game.get().getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertEquals("room=7", game.get().get_command_line());
		assertTrue(wakeLock.isHeld());
		assertEquals("resume", Matrix.state);
		assertEquals("resume", MobclickAgent.state);

		game.pause();
		// Pausing releases the wake lock, pauses both SDKs and passes the pause to the game.
		assertFalse(wakeLock.isHeld());
		assertEquals("pause", Matrix.state);
		assertEquals("pause", MobclickAgent.state);
		assertEquals("nativeonpause[]", lastCall());

		game.get().setIntent(new Intent());
		game.resume();
		// Resume reads the command line from the current intent again. After the intent is
		// replaced by one without run, it returns "" rather than the old "room=7".
		assertEquals("", game.get().get_command_line());
		assertTrue(wakeLock.isHeld());
		game.pause().stop().destroy();
		assertEquals("destroy", Matrix.state);

		// The command-line result is a static that reads back exactly what was set.
		Cocos2dxActivity.set_command_line_result("joined");
		assertEquals("joined", Cocos2dxActivity.get_command_line_result());
	}

	@Test
	public void showDialogShowsTitleAndMessage() {
		activity.showDialog("Notice", "Server closes at 3");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Server closes at 3", shadowOf(dialog).getMessage());
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void editTextDialogHonoursItsArgumentsAndHandsTheTextToTheGame() throws Exception {
		// single line, no suggestions, return key "done", at most 5 characters
		activity.showEditTextDialog("Name", "Bob", 6, 1, 1, 5);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("Name", shadowOf(dialog).getTitle());
		assertEquals("Bob", input.getText().toString());
		// Mode 6 gives TYPE_CLASS_TEXT and flag 1 adds NO_SUGGESTIONS. The IME options are masked
		// because NO_EXTRACT_UI is also set on them.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, input.getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, input.getImeOptions() & EditorInfo.IME_MASK_ACTION);

		input.setText("Alexander");
		assertEquals("Alexa", input.getText().toString());
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The length filter has already cut the text to Alexa. The editor action confirms it, and
		// since the callback runs on the GL thread, awaitCall polls for it.
		awaitCall("nativeeditboxcallback[Alexa]");
		assertFalse(dialog.isShowing());

		// a password hides the digits of a numeric input
		activity.showEditTextDialog("PIN", "", 2, 0, 0, 0);
		idle();
		input = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input.getInputType());
	}

	@Test
	public void messageBoxAnswersOkOrCancelAndOtherTypesShowNothing() throws Exception {
		activity.show_messagebox("Quit", "Leave the table?", 1);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Leave the table?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Type 1 shows a cancel button, and pressing it reaches the game as cancel.
		awaitCall("nativemessageboxcallback[cancel]");

		activity.show_messagebox("Gift", "You got 100 coins", 0);
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Type 0 hides the negative button, leaving only ok.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		awaitCall("nativemessageboxcallback[ok]");

		int shown = ShadowDialog.getShownDialogs().size();
		activity.show_messagebox("?", "?", 2);
		idle();
		// Type 2 shows no dialog, so the number of shown dialogs does not change.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void urlsAreViewedLaunchedOrShownInTheWebView() {
		activity.open_url("http://news.example/today");
		idle();
		Intent viewed = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewed.getAction());
		assertEquals("http://news.example/today", viewed.getDataString());

		ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);
		activity.run_url("com.example.missing");
		idle();
		// run_url starts only a package that has a launcher activity. The missing package starts
		// nothing, and the other one starts its main component.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.run_url("com.example.other");
		idle();
		assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

		activity.show_url("http://news.example/notice");
		idle();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(Cocos2dxWebView.class.getName(), shown.getComponent().getClassName());
		Cocos2dxWebView page = Robolectric.buildActivity(Cocos2dxWebView.class, shown).setup().get();
		WebView webview = find(page.getWindow().getDecorView(), WebView.class);
		// show_url starts Cocos2dxWebView with the URL as the intent's data, and the view loads
		// exactly that URL.
		assertEquals("http://news.example/notice", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void runOnGLThreadRunsTheRunnableOnTheGlThread() throws Exception {
		// The array and the latch carry the thread name out of the runnable and make the test wait
		// until it has run.
		final String[] thread = new String[1];
		final CountDownLatch ran = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				thread[0] = Thread.currentThread().getName();
				ran.countDown();
			}
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// The name must begin with GLThread, which is the name GLSurfaceView gives its render
		// thread.
		assertTrue(thread[0], thread[0].startsWith("GLThread"));
	}

	@Test
	public void clipboardKeepsTheCopiedString() {
		// The copy string starts empty. Setting it is posted to the main thread, so idle runs
		// before it is read back.
		assertEquals("", Cocos2dxActivity.get_copy_string());
		Cocos2dxActivity.set_copy_string("invite code 4711");
		idle();
		assertEquals("invite code 4711", Cocos2dxActivity.get_copy_string());
	}

	@Test
	public void openWechatAppStartsItsLauncher() {
		Cocos2dxActivity.open_wechat_app();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The static call starts WeChat's launcher component by its exact package and class.
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}

	@Test
	public void batteryBroadcastSetsThePercent() {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle();
		// BatteryReceiver turns level 30 of scale 50 into 3000 / 50 = 60.
		assertEquals(60, Cocos2dxActivity.int_curr_battery);
	}

	/**
	 * Searches depth first and returns the first view of the given type, the root included, or
	 * null if none is found.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
