/*
 * Stand-in for the C++ game (the "game" library): a Robolectric shadow of Cocos2dxHelper's native
 * methods that records each call, by name and arguments, as "name[arg, arg]".
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed method only appends a string such as "nativeinit[800, 480]" to calls and runs no
 * game code.
 */
@Implements(value = Cocos2dxHelper.class, isInAndroidSdk = false)
public class GameShadow {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		calls.add(name + Arrays.toString(args));
	}

	@Implementation
	protected static void nativeonresume() {
		record("nativeonresume");
	}

	@Implementation
	protected static void nativeonpause() {
		record("nativeonpause");
	}

	@Implementation
	protected static void nativeinit(int width, int height) {
		record("nativeinit", width, height);
	}

	@Implementation
	protected static void nativerender() {
		record("nativerender");
	}

	@Implementation
	protected static void nativemessageboxcallback(String result) {
		record("nativemessageboxcallback", result);
	}

	@Implementation
	protected static void nativeeditboxcallback(String text) {
		record("nativeeditboxcallback", text);
	}

	@Implementation
	protected static void nativechannellogincallback(int code, String token) {
		record("nativechannellogincallback", code, token);
	}

	@Implementation
	protected static void nativechannellogoutcallback(int code, String result) {
		record("nativechannellogoutcallback", code, result);
	}

	@Implementation
	protected static void nativechangeaccountcallback(int code) {
		record("nativechangeaccountcallback", code);
	}

	@Implementation
	protected static void native360safecallback(String result) {
		record("native360safecallback", result);
	}

	@Implementation
	protected static void nativewechatlogincallback(int code, String msg, String data) {
		record("nativewechatlogincallback", code, msg, data);
	}

	@Implementation
	protected static void nativesharewechatcallback(int code, String msg) {
		record("nativesharewechatcallback", code, msg);
	}

	@Implementation
	protected static void nativeweixinpaycallback(String result) {
		record("nativeweixinpaycallback", result);
	}

	@Implementation
	protected static void nativealipaycallback(String result) {
		record("nativealipaycallback", result);
	}

	@Implementation
	protected static void nativecreatecustomimagecallback(int code, String path) {
		record("nativecreatecustomimagecallback", code, path);
	}
}
