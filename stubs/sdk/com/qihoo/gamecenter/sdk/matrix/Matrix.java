/*
 * Stand-in for the 360 game SDK's Matrix (its sign-in and billing service can't be had here).
 * Not the SDK's code: it only lets the game's code run. It records each screen asked of it and
 * answers it with the reply that a test or the start command set for that function code; with none
 * set it answers as a user who closed the screen: login and account switch cancelled, pay unpaid,
 * quit stays. A null callback gets no answer. SDK events reach the game only through sendEvent.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Matrix {
	/** Every screen asked for, in order. */
	public static final List<Intent> requests = new ArrayList<Intent>();
	/** The last lifecycle call: start, resume, pause, stop or destroy. */
	public static String state = "";

	private static final Map<Integer, String> replies = new HashMap<Integer, String>();
	private static CPCallBackMgr.MatrixCallBack callBack;
	private static Context callBackContext;

	public static void setActivity(Activity activity, CPCallBackMgr.MatrixCallBack matrixCallBack, boolean debug) {
		callBackContext = activity;
		callBack = matrixCallBack;
	}

	/** What the user does on the next screen of this function code. */
	public static void setReply(int functionCode, String data) {
		replies.put(functionCode, data);
	}

	/** An event of the SDK, as 2091 (initialised) or 258 (the user asked to switch accounts). */
	public static void sendEvent(int functionCode, String params) {
		callBack.execute(callBackContext, functionCode, params);
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	/**
	 * Answers before returning, unlike the 360 SDK, which opens its screen and calls back once the
	 * user leaves it.
	 */
	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		requests.add(intent);
		int functionCode = intent.getIntExtra("function_code", 0);
		String reply = replies.remove(functionCode);
		if (reply == null) {
			switch (functionCode) {
			case 257: // login
			case 258: // account switch
				reply = "{\"errno\":-1}";
				break;
			case 1025: // pay
				reply = "{\"error_code\":-1,\"error_msg\":\"unpaid\"}";
				break;
			case 2050: // quit
				reply = "{\"which\":0,\"label\":\"stay\"}";
				break;
			default:
				return;
			}
		}
		if (callback != null)
			callback.onFinished(reply);
	}

	public static void onStart(Activity activity) {
		state = "start";
	}

	public static void onResume(Activity activity) {
		state = "resume";
	}

	public static void onPause(Activity activity) {
		state = "pause";
	}

	public static void onStop(Activity activity) {
		state = "stop";
	}

	public static void destroy(Activity activity) {
		state = "destroy";
	}
}
