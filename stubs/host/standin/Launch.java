/*
 * The start command of the README: Robolectric is the Android host here. Starts AppActivity with
 * the stand-ins (the game's shadow, the 360 SDK, the plug-in server, the 360 user lookup), plays
 * the 360 SDK's init, and signs in, and prints what the screen holds and what reached the game.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.cocos2dx.PelvovexBuYuDaRen.qihu.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Servers.plugins(20, "https://init.plugins-host.example/plugins.apk");
		Servers.account("launch-token", "launch-id", "launch-user");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Matrix.sendEvent(2091, "");
		// the user signs in on the 360 login screen
		Matrix.setReply(257, "{\"errno\":0,\"data\":{\"access_token\":\"launch-token\"}}");
		activity.channel_login();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder out = new StringBuilder("\n== running: " + activity.getClass().getName()
				+ " (" + Cocos2dxHelper.s_app_name + ")\n== screen:\n");
		describe(activity.getWindow().getDecorView(), "  ", out);
		out.append("== wechat app id: ").append(Cocos2dxActivity.WECHAT_APP_ID)
				.append(", battery: ").append(Cocos2dxActivity.int_curr_battery).append("%\n");
		out.append("== 360 SDK screens asked: ").append(Matrix.requests.size()).append('\n');
		out.append("== reached the game:\n");
		for (String call : GameShadow.calls)
			out.append("  ").append(call).append('\n');
		System.out.println(out);
	}

	private static void describe(View view, String indent, StringBuilder out) {
		out.append(indent).append(view.getClass().getSimpleName());
		if (view instanceof TextView)
			out.append(" \"").append(((TextView) view).getText()).append('"');
		out.append(view.isShown() ? "" : " (hidden)").append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}
}
