package org.cocos2dx.lib;

import android.content.Context;

/**
 * The game's side of the bridge: the C++ game calls the activity's statics, and every result goes
 * back to it through the native callbacks below.
 */
public class Cocos2dxHelper {
	/**
	 * Empty until init sets it to the app's label.
	 */
	public static String s_app_name = "";
	private static Cocos2dxHelperListener sCocos2dxHelperListener;

	/**
	 * This must run before the callbacks below, because they call the listener and would throw
	 * without it.
	 */
	public static void init(final Context context, final Cocos2dxHelperListener listener) {
		sCocos2dxHelperListener = listener;
		s_app_name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static void onResume() {
		nativeonresume();
	}

	public static void onPause() {
		nativeonpause();
	}

	/**
	 * "ok" or "cancel" from a message box, handed to the game on the GL thread.
	 */
	public static void do_messagebox_callback(final String str_result) {
		// The result is posted to the GL thread instead of reaching the game from the UI thread
		// that produced it.
		sCocos2dxHelperListener.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativemessageboxcallback(str_result);
			}
		});
	}

	/**
	 * The text the user confirmed in the edit box dialog, handed to the game on the GL thread.
	 */
	public static void do_editbox_callback(final String str_text) {
		sCocos2dxHelperListener.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeeditboxcallback(str_text);
			}
		});
	}

	// lifecycle and renderer
	public static native void nativeonresume();
	public static native void nativeonpause();
	public static native void nativeinit(int width, int height);
	public static native void nativerender();

	// dialogs
	public static native void nativemessageboxcallback(String str_result);
	public static native void nativeeditboxcallback(String str_text);

	// 360 channel
	public static native void nativechannellogincallback(int code, String token);
	public static native void nativechannellogoutcallback(int code, String result);
	public static native void nativechangeaccountcallback(int code);
	public static native void native360safecallback(String result);

	// plug-in app
	public static native void nativewechatlogincallback(int code, String msg, String data);
	public static native void nativesharewechatcallback(int code, String msg);
	public static native void nativeweixinpaycallback(String result);
	public static native void nativealipaycallback(String result);

	// device
	public static native void nativecreatecustomimagecallback(int code, String path);

	/**
	 * Implemented by the activity. runOnGLThread is the path the dialog results above take to the
	 * game.
	 */
	public static interface Cocos2dxHelperListener {
		public void showDialog(final String pTitle, final String pMessage);

		public void showEditTextDialog(final String pTitle, final String pContent, final int pInputMode,
				final int pInputFlag, final int pReturnType, final int pMaxLength);

		public void runOnGLThread(final Runnable pRunnable);

		public void show_messagebox(String str_title, String str_message, int int_type);

		public void open_url(String str_url);

		public void run_url(String str_package_name);

		public void show_url(String str_url);
	}
}
