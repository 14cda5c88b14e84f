/*
 * Checks the activity's state after startup. It should have read the WeChat ids and the Umeng key
 * and channel, and put the edit text first and the GL surface view second in the content frame. It
 * should also have taken SERVER_VERSION from the plug-in server.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.umeng.analytics.AnalyticsConfig;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends GameSession {
	@Test
	public void startReadsConfigBuildsTheViewAndAsksThePluginServer() {
		assertEquals("wx-appid-placeholder", Cocos2dxActivity.WECHAT_APP_ID);
		assertEquals("wechat-mchid-placeholder", Cocos2dxActivity.WECHAT_MCH_ID);
		assertEquals("umeng-appkey-placeholder", AnalyticsConfig.appkey);
		assertEquals("qihu", AnalyticsConfig.channel);

		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxEditText);
		assertTrue(frame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);

		// Read by reflection. It equals SERVER_VERSION only if the plug-in server was asked during
		// startup.
		assertEquals(SERVER_VERSION, (int) ReflectionHelpers.getField(Cocos2dxActivity.pluginssdk, "int_plugins_version"));
	}
}
