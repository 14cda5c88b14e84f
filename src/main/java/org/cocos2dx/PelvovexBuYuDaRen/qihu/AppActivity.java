package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The app's activity: loads the game and hands the plug-in app's replies to it.
 */
public class AppActivity extends Cocos2dxActivity {
	static {
		// Loaded once, when the class loads, so it happens before any native method can be called.
		System.loadLibrary("game");
	}

	/**
	 * The plug-in app answers with a PLUGINS_RET intent; as a singleTask activity, it arrives here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would still return the intent that first started the activity
		// rather than this reply.
		setIntent(intent);
		pluginssdk.handle_message(intent);
	}

	@Override
	public void on_auth_ret(int code, String msg, String data) {
		Cocos2dxHelper.nativewechatlogincallback(code, msg, data);
	}

	@Override
	public void on_share_ret(int code, String msg) {
		Cocos2dxHelper.nativesharewechatcallback(code, msg);
	}

	@Override
	public void on_pay_ret(int type, int code, String msg) {
		// type 1: WeChat pay, type 2: channel pay
		String str_result = (code == 0) ? "success" : "fail";
		// A type other than 1 or 2 reaches no callback. Any code other than 0 is reported as
		// "fail".
		if (type == 1)
			Cocos2dxHelper.nativeweixinpaycallback(str_result);
		else if (type == 2)
			Cocos2dxHelper.nativealipaycallback(str_result);
	}
}
