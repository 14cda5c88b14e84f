/*
 * Exercises the 360 channel paths of AppActivity: login, logout, account switch, payment and the
 * WeChat entry activity. Matrix records each request intent the activity sends and answers it with
 * a reply set per function code, or with an event pushed through sendEvent. GameShadow.calls
 * records, as text, every native callback that reaches the game. The before-method resets the
 * static login state so that no test inherits a login from another.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Arrays;

import org.cocos2dx.PelvovexBuYuDaRen.qihu.wxapi.WXEntryActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.GameShadow;
import standin.Servers;

public class ChannelTest extends GameSession {
	/**
	 * SIGNED_IN is a successful reply carrying a token. NO_TOKEN has errno 0 but no access_token,
	 * and the tests expect the activity to treat it as a failure.
	 */
	static final String SIGNED_IN = "{\"errno\":0,\"data\":{\"access_token\":\"tok-360\"}}";
	static final String NO_TOKEN = "{\"errno\":0,\"data\":{}}";

	@Before
	public void noLoginYet() throws Exception {
		// The server account registered for tok-360 is the one the activity looks up after a
		// login. The two statics are cleared because, unlike the activity, they outlive a single
		// test.
		Servers.account("tok-360", "id-360", "fisher");
		Matrix.requests.clear();
		Cocos2dxActivity.bool_init_success = false;
		Cocos2dxHandler.int_static_check_login = 0;
	}

	private static Intent lastScreen() {
		return Matrix.requests.get(Matrix.requests.size() - 1);
	}

	@Test
	public void loginIsRefusedUntilTheSdkIsReadyThenHandsBackTheToken() {
		activity.channel_login();
		idle();
		// calls is cleared before the activity is set up, so index 0 holds the one call made
		// during setup. The sublist holds only what this login caused: a refusal with code 1, an
		// empty token, and no request before event 2091 is sent.
		assertEquals(Arrays.asList("nativechannellogincallback[1, ]"), GameShadow.calls.subList(1, GameShadow.calls.size()));
		assertTrue(Matrix.requests.isEmpty());

		Matrix.sendEvent(2091, "");
		Matrix.setReply(257, SIGNED_IN);
		activity.channel_login();
		idle();
		// Once event 2091 has arrived, login opens screen 257 in the orientation flagged by
		// screen_orientation and hands the reply's token to the game with code 0.
		assertEquals(257, lastScreen().getIntExtra("function_code", 0));
		assertTrue(lastScreen().getBooleanExtra("screen_orientation", false));
		assertEquals("nativechannellogincallback[0, tok-360]", lastCall());

		activity.channel_login(); // the user closes the screen
		idle();
		Matrix.setReply(257, NO_TOKEN);
		activity.channel_login();
		idle();
		// The login standing for a closed screen and the login answered with NO_TOKEN must each
		// end in code 1 with an empty token.
		assertEquals(Arrays.asList("nativechannellogincallback[1, ]", "nativechannellogincallback[1, ]"),
				GameShadow.calls.subList(GameShadow.calls.size() - 2, GameShadow.calls.size()));
	}

	@Test
	public void quitEndsUnlessTheUserStays() {
		activity.channel_logout();
		idle();
		// Without a reply, logout only opens screen 2050. The call count is still 1, so nothing
		// reaches the game.
		assertEquals(2050, lastScreen().getIntExtra("function_code", 0));
		assertEquals(1, GameShadow.calls.size());

		Matrix.setReply(2050, "{\"which\":1,\"label\":\"quit\"}");
		activity.channel_logout();
		idle();
		// A reply with which set to 1 ends the game with code 0 and "success".
		assertEquals("nativechannellogoutcallback[0, success]", GameShadow.calls.get(1));
	}

	@Test
	public void accountSwitchFromTheSdkOrTheGame() throws Exception {
		// Event 258 starts an account switch from the SDK side. With no reply set, only the switch
		// screen opens.
		Matrix.sendEvent(258, ""); // the user closes the switch screen
		idle();
		assertEquals(258, lastScreen().getIntExtra("function_code", 0));
		assertEquals(1, GameShadow.calls.size());

		Matrix.setReply(258, SIGNED_IN);
		Cocos2dxActivity.change_account_login();
		idle();
		Matrix.setReply(258, NO_TOKEN);
		Matrix.sendEvent(258, "");
		idle();
		// A switch started by the game with a token reports code 0. A switch from the SDK answered
		// with NO_TOKEN reports code 1.
		assertEquals(Arrays.asList("nativechangeaccountcallback[0]", "nativechangeaccountcallback[1]"),
				GameShadow.calls.subList(1, 3));

		// signed in, then switched: a payment goes out as the new account
		Matrix.sendEvent(2091, "");
		Matrix.setReply(257, SIGNED_IN);
		activity.channel_login();
		Servers.account("tok-new", "id-new", "angler");
		Matrix.setReply(258, "{\"errno\":0,\"data\":{\"access_token\":\"tok-new\"}}");
		Cocos2dxActivity.change_account_login();
		idle();
		activity.pay_360safepay("order-5", "pearl-6", "6 pearls", "6");
		idle();
		Intent pay = lastScreen();
		assertEquals(1025, pay.getIntExtra("function_code", 0));
		assertEquals("tok-new", pay.getStringExtra("access_token"));
		assertEquals("id-new", pay.getStringExtra("qihoo_user_id"));
		// The payment request must carry the switched account's token, id and name, which the
		// server returns for tok-new, not the values from the first login.
		assertEquals("angler", pay.getStringExtra("app_user_name"));
	}

	@Test
	public void payLogsInFirstThenPaysByErrorCode() {
		Matrix.setReply(257, SIGNED_IN);
		Matrix.setReply(1025, "{\"error_code\":0}");
		activity.pay_360safepay("order-1", "pearl-6", "6 pearls", "6");
		idle();
		assertEquals(2, Matrix.requests.size());
		// No login has happened yet, so the pay first sends request 257 and only then request
		// 1025.
		assertEquals(257, Matrix.requests.get(0).getIntExtra("function_code", 0));
		Intent pay = lastScreen();
		assertEquals(1025, pay.getIntExtra("function_code", 0));
		assertEquals("order-1", pay.getStringExtra("app_order_id"));
		assertEquals("pearl-6", pay.getStringExtra("product_id"));
		assertEquals("6 pearls", pay.getStringExtra("product_name"));
		assertEquals("6", pay.getStringExtra("amount"));
		assertEquals(Cocos2dxHelper.s_app_name, pay.getStringExtra("app_name"));
		// The pay intent carries the order fields and the app label that Cocos2dxHelper.init
		// stored. Error code 0 counts as success.
		assertEquals("native360safecallback[success]", GameShadow.calls.get(1));

		// the token is held now: no new login, and an unpaid screen or an error code fails
		activity.pay_360safepay("order-2", "pearl-6", "6 pearls", "6");
		idle();
		Matrix.setReply(1025, "{\"error_code\":4010201}");
		activity.pay_360safepay("order-3", "pearl-6", "6 pearls", "6");
		idle();
		// Four requests in all means orders 2 and 3 each sent only 1025, reusing the held token
		// without a new login. Both must fail: one as an unpaid screen, one with a nonzero error
		// code.
		assertEquals(4, Matrix.requests.size());
		assertEquals(Arrays.asList("native360safecallback[fail]", "native360safecallback[fail]"), GameShadow.calls.subList(2, 4));

		// a login closed on the way to pay fails the pay
		Cocos2dxHandler.int_static_check_login = 0;
		activity.pay_360safepay("order-4", "pearl-6", "6 pearls", "6");
		idle();
		assertEquals(257, lastScreen().getIntExtra("function_code", 0));
		// Clearing the login flag forces a new login. Because it ends without a token, screen 257
		// is the last request, 1025 is never sent, and the pay reports fail.
		assertEquals("native360safecallback[fail]", GameShadow.calls.get(4));
	}

	@Test
	public void wechatEntryHandsItsIntentToTheSdkAndEnds() {
		Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
		// The entry activity forwards the extras of the intent that started it as request 2070 and
		// finishes without showing anything.
		assertEquals(2070, lastScreen().getIntExtra("function_code", 0));
		assertEquals(1, lastScreen().getIntExtra("_wxapi_command_type", 0));
		assertTrue(entry.isFinishing());
	}
}
