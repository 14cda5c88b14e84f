/*
 * Robolectric tests of how the game activity works with the separate plug-in app. They cover
 * detecting the plug-in and its version, prompting to install or update it, downloading it through
 * DownloadManager behind a progress dialog, and handing the finished .apk to the package
 * installer. They also cover sending WeChat login, share and pay requests to the plug-in as
 * started intents. Each plug-in answer comes back as a new intent whose action is RET plus the
 * request number. The game's native callbacks are then checked through lastCall() against strings
 * in the "name[arg, arg]" form.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import cn.pelvovex.BKPluginsSDK.BKPluginsSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;


public class PluginsTest extends GameSession {
	/**
	 * Package name of the plug-in app. install(PLUGINS, v) makes Cocos2dxActivity report it as
	 * present at version v, and the pay test checks that started intents target this package.
	 */
	static final String PLUGINS = "cn.pelvovex.Plugins";
	/**
	 * The plug-in is told RET + n in its "action" extra and answers with that action. n follows
	 * the PLUGINS<n> request action: 1 login, 2 share, 3 WeChat pay, 4 Alipay channel pay, 5 image
	 * share.
	 */
	static final String RET = "org.cocos2dx.PelvovexBuYuDaRen.qihu.PLUGINS_RET_";
	/**
	 * Title expected on the prompt when no plug-in is installed; its positive button is expected
	 * to read "马上安装".
	 */
	static final String INSTALL = "该功能需要安装大眼游戏插件后才能使用，是否安装？";
	/**
	 * Title expected when the installed plug-in is too old: one below SERVER_VERSION for a share,
	 * or 16 for an image share.
	 */
	static final String UPDATE = "该功能需要更新大眼游戏插件后才能使用，是否更新？";

	/**
	 * Every test starts with the downloads provider package present. The test that disables it
	 * shows that, without it, a .apk link is opened in a viewer instead of downloaded.
	 */
	@Before
	public void downloadsAppInstalled() {
		install("com.android.providers.downloads", 1);
	}

	/**
	 * Registers the package with Robolectric's package manager. Installing the same name again
	 * replaces the entry, which is how the image-share test moves from version 16 to 17.
	 */
	private void install(String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Consumes the next started activity, so successive calls check requests in the order they
	 * were started. If nothing was started, the call fails on the null intent.
	 */
	private Bundle sentToPlugin(String action) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent.getExtras();
	}

	/**
	 * Plays the plug-in's answer to request n. For example, reply(1, 0, "ok", json) is expected to
	 * end in nativewechatlogincallback[0, ok, json].
	 */
	private void reply(int n, int code, String msg, String data) {
		controller.newIntent(new Intent(RET + n).putExtra("code", code).putExtra("msg", msg).putExtra("data", data));
	}

	/** Clicks the prompt's button and gives back the download it started. */
	private ShadowDownloadManager.ShadowRequest acceptPrompt(String message, String button) {
		idle();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(prompt).getTitle());
		assertEquals(button, prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return request();
	}

	/**
	 * Looks the download up by BKPluginsSDK.slong_download_id, so it always sees the latest one
	 * the activity started. It gives null once that download has been removed.
	 */
	private ShadowDownloadManager.ShadowRequest request() {
		DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
				.getRequest(BKPluginsSDK.slong_download_id);
		return request == null ? null : (ShadowDownloadManager.ShadowRequest) Shadow.extract(request);
	}

	/**
	 * Notifies observers of the downloads content URI, which is how the progress dialog learns of
	 * new byte counts.
	 */
	private void downloadChanged() {
		activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		idle();
	}

	@Test
	public void presenceFollowsTheInstalledPlugin() {
		// With no plug-in package installed, the version reads as -1.
		assertFalse(Cocos2dxActivity.get_install_plugin());
		assertEquals(-1, Cocos2dxActivity.get_plugin_version());
		install(PLUGINS, 16);
		assertTrue(Cocos2dxActivity.get_install_plugin());
		assertEquals(16, Cocos2dxActivity.get_plugin_version());
	}

	/** A device's download cursor gives the sizes by getInt too; Robolectric's only by getLong. */
	@Implements(DownloadManager.class)
	public static class ShadowDownloadSizes extends ShadowDownloadManager {
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			Cursor cursor = new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
				}
			};
			cursors.add(cursor);
			return cursor;
		}
	}

	@Test
	@Config(shadows = ShadowDownloadSizes.class)
	public void missingPluginIsDownloadedWithProgressThenInstalled() {
		// Without the plug-in, login is refused and the install prompt is shown instead.
		assertFalse(Cocos2dxActivity.wechat_login());
		ShadowDownloadManager.ShadowRequest download = acceptPrompt(INSTALL, "马上安装");
		assertEquals(SERVER_URL, download.getUri().toString());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		download.setTotalSize(200);
		download.setBytesSoFar(50);
		downloadChanged();
		// 50 of 200 bytes is shown as 50 * 100 / 200 = 25.
		assertEquals(25, progress.getProgress());
		download.setBytesSoFar(200);
		downloadChanged();
		// The dialog closes once the bytes so far reach the total size.
		assertFalse(progress.isShowing());

		// A successful status plus the completion broadcast for the same download id makes the
		// activity start the installer on a file: .apk URI.
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, BKPluginsSDK.slong_download_id));
		idle();
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("file", installer.getData().getScheme());
		assertTrue(installer.getData().getPath().endsWith(".apk"));
		for (Cursor cursor : ShadowDownloadSizes.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void olderPluginAsksForTheUpdateAndCancelRemovesTheDownload() {
		// One below the server's version counts as outdated, so the share is refused and the
		// update prompt is shown.
		install(PLUGINS, SERVER_VERSION - 1);
		assertFalse(Cocos2dxActivity.share_wechat("Join", "Come and fish", "icon.png", "http://game.example", 0));
		acceptPrompt(UPDATE, "马上更新");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog's negative button cancels the download, after which request() finds nothing
		// under the stored id.
		progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(request());

		// an .apk link from the game is downloaded the same way
		activity.open_url("http://cdn.example/plugins-17.apk");
		// The stored id now points at this new request, since request() reads slong_download_id
		// again.
		assertEquals("http://cdn.example/plugins-17.apk", request().getUri().toString());
	}

	@Test
	public void withoutTheDownloadsAppTheLinkIsOpenedAndOnlyApkLinksAreTaken() {
		// With the provider disabled, open_url falls back to an ACTION_VIEW of the link.
		activity.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		activity.open_url("http://cdn.example/plugins-17.apk");
		idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://cdn.example/plugins-17.apk", opened.getDataString());

		// Only .apk links are accepted, so an .html link makes install return false.
		assertFalse(Cocos2dxActivity.pluginssdk.install("http://cdn.example/plugins.html", "plug-in"));
	}

	@Test
	public void wechatLoginAndSharesGoToThePluginAndItsRepliesReachTheGame() throws Exception {
		install(PLUGINS, 16);
		assertTrue(Cocos2dxActivity.wechat_login());
		Bundle login = sentToPlugin("cn.pelvovex.action.PLUGINS1");
		assertEquals(RET + 1, login.getString("action"));
		// The same WeChat app id that StartTest reads as Cocos2dxActivity.WECHAT_APP_ID.
		assertEquals("wx-appid-placeholder", login.getString("appid"));
		reply(1, 0, "ok", "{\"unionid\":\"u-1\"}");
		assertEquals("nativewechatlogincallback[0, ok, {\"unionid\":\"u-1\"}]", lastCall());

		assertTrue(Cocos2dxActivity.share_wechat("Join", "Come and fish", "icon.png", "http://game.example", 1));
		Bundle share = sentToPlugin("cn.pelvovex.action.PLUGINS2");
		assertEquals("Join", share.getString("title"));
		assertEquals("http://game.example", share.getString("url"));
		assertEquals(1, share.getInt("type"));
		// The icon name is sent as image bytes rather than as a name, so the array must not be
		// empty.
		assertTrue(share.getByteArray("icon").length > 0);
		reply(2, 0, "shared", null);
		assertEquals("nativesharewechatcallback[0, shared]", lastCall());

		// A real 8x8 PNG is written so that the image share has a file to read.
		File image = new File(activity.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Version 16 is enough for text shares but not for image shares, which ask for an update;
		// version 17 is then accepted.
		assertFalse(Cocos2dxActivity.share_wechat_image(image.getPath(), 0));
		idle();
		assertEquals(UPDATE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		install(PLUGINS, 17);
		assertTrue(Cocos2dxActivity.share_wechat_image(image.getPath(), 0));
		assertTrue(sentToPlugin("cn.pelvovex.action.PLUGINS5").getByteArray("image").length > 0);
		reply(5, -2, "cancel", null);
		// A non-zero code such as -2 reaches the game unchanged, together with its message.
		assertEquals("nativesharewechatcallback[-2, cancel]", lastCall());
	}

	@Test
	public void paysGoToThePluginAndFailAtOnceWithoutIt() {
		activity.pay_weixinpay("order-1", "pearl-6", "6 pearls", "6");
		// Without the plug-in, both pays fail at once with "fail" and start no activity.
		assertEquals("nativeweixinpaycallback[fail]", lastCall());
		activity.pay_alipay("order-1", "6 pearls", "6", 3);
		assertEquals("nativealipaycallback[fail]", lastCall());

		install(PLUGINS, 16);
		activity.pay_weixinpay("order-2", "pearl-6", "6 pearls", "6");
		// peek leaves the intent in place, so sentToPlugin below still reads it.
		assertEquals(PLUGINS, shadowOf(activity).peekNextStartedActivity().getPackage());
		Bundle wechat = sentToPlugin("cn.pelvovex.action.PLUGINS3");
		// The game's price "6" reaches WeChat pay as "600", while the Alipay request keeps "6".
		assertEquals("600", wechat.getString("price"));
		assertEquals("order-2", wechat.getString("orderid"));
		assertEquals("6 pearls", wechat.getString("product"));
		assertEquals("wechat-mchid-placeholder", wechat.getString("mchid"));
		assertEquals("wechat-appkey-placeholder", wechat.getString("appkey"));
		reply(3, 0, "paid", null);
		// Code 0 is reported as success; the Alipay reply below with code 1 is reported as fail.
		assertEquals("nativeweixinpaycallback[success]", lastCall());

		activity.pay_alipay("order-3", "6 pearls", "6", 3);
		Bundle channel = sentToPlugin("cn.pelvovex.action.PLUGINS4");
		assertEquals("6", channel.getString("price"));
		assertEquals(3, channel.getInt("channel"));
		reply(4, 1, "declined", null);
		assertEquals("nativealipaycallback[fail]", lastCall());
	}
}
