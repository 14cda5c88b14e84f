/*
 * Lets the host app use a separately installed helper package for login, sharing and payment by
 * firing intents at it, and routes the helper's replies to a callback interface through
 * handle_message. init must run first: it stores the context and callback, builds the UI Handler,
 * the download receiver and the observer, and starts a thread that polls a remote JSON file for
 * the newest helper version and its APK URL. Every feature call first runs check, which posts an
 * install or update prompt when the helper is missing or older. That prompt calls install, which
 * downloads through DownloadManager, shows progress and launches the installer.
 */
package cn.pelvovex.BKPluginsSDK;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BKPluginsSDK {
	private BKPluginsInterface the_interface;
	private Context the_context;
	private BKPluginsHandler the_handler;
	/**
	 * Id of the single active download, static so the handler's cancel button can reach it; 0
	 * means none, and the receiver, the observer and the cancel button all key on it.
	 */
	public static long slong_download_id = 0;
	public BroadcastReceiver downloadReceiver;
	public DownloadChangeObserver downloadObserver;
	private String str_wechat_appid;
	private String str_wechat_mchid;
	private String str_wechat_appkey;
	private String str_package_name;
	/**
	 * volatile because the polling thread writes these while check reads them on the caller's
	 * thread; -1 means not fetched yet.
	 */
	private volatile int int_plugins_version;
	private volatile String str_download_url;
	
	public boolean init(Context context, BKPluginsInterface the_interface_) {
		the_context = context;
		the_interface = the_interface_;
		str_package_name = the_context.getPackageName();
		int_plugins_version = -1;
		str_download_url = "";
		
		// The Handler is built here, so init must run on a thread with a Looper.
		the_handler 		= new BKPluginsHandler(the_context, this);
		// A null Handler means onChange can run on any thread, which is why the observer only
		// posts messages instead of touching the dialog.
		downloadObserver 	= new DownloadChangeObserver(null);
		downloadReceiver    = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

				// Ignores broadcasts for other downloads; clearing the id first means a repeat
				// broadcast for the same id is ignored too.
				if (download_id == BKPluginsSDK.slong_download_id) {
					BKPluginsSDK.slong_download_id = 0;

					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(download_id);

					DownloadManager dManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor cur = dManager.query(query);

					if (cur.moveToFirst()) {
						int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// Only a successful download launches the installer, but the cleanup below
						// runs either way.
						if (DownloadManager.STATUS_SUCCESSFUL == cur.getInt(columnIndex)) {
							String str_uri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

							if (str_uri != null ){
								File the_file = new File(Uri.parse(str_uri).getPath());
								String str_filename = the_file.getAbsolutePath();
								
								Intent intent1 = new Intent(Intent.ACTION_VIEW);
								intent1.setDataAndType(
										Uri.parse("file://" + str_filename),
										"application/vnd.android.package-archive");
								// Needed to start an activity from a receiver's non-Activity
								// context.
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent1);
							}
						} 
					}
					cur.close();
					// Unregistering both listeners ends tracking for this download; install
					// registers them again for the next one.
					context.unregisterReceiver(this);
					context.getContentResolver().unregisterContentObserver(downloadObserver);
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				// Any failure, a non-200 status or missing JSON keys leaves the version at -1 and
				// repeats the request; the thread ends once a version is stored.
				while (int_plugins_version == -1) {
					try {
						HttpClient client = new DefaultHttpClient();
						// 60 second socket and connect timeouts bound each attempt.
						client.getParams().setIntParameter("http.socket.timeout", 60000);
						client.getParams().setIntParameter("http.connection.timeout", 60000);
						
		                HttpGet httpGet = new HttpGet("https://init.plugins-host.example/mobile/plugins.php");
		                HttpResponse response = client.execute(httpGet);
		                if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		                {
		                	String content = new String(EntityUtils.toByteArray(response.getEntity()));
		                	
		                	JSONObject json = new JSONObject(content);
		                	int_plugins_version = json.getInt("version");
		                	str_download_url    = json.getString("url");
		                }
					}catch(Exception e) {		
					}
				}
			}
		}.start();
		return true;
	}
	
	/**
	 * Stores ids that the feature calls copy into their intent extras; if this is not called
	 * first, those extras are null.
	 */
	public void init_wechat(String appid, String mchid, String appkey) {
		str_wechat_appid  = appid;
		str_wechat_mchid  = mchid;
		str_wechat_appkey = appkey;
	}
	
	/**
	 * Returns the helper's versionCode, or -1 when the package is not installed.
	 */
	public int get_plugins_version() {
		PackageInfo packageInfo = null;
        try {
        	packageInfo = the_context.getPackageManager().getPackageInfo("cn.pelvovex.Plugins", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return (packageInfo == null) ? -1 : packageInfo.versionCode;
	}
	
	/**
	 * Returns true when the helper may be used. Example: installed 16 and remote 17 gives 16 < 17,
	 * an update prompt and false; not installed gives -1 and the install prompt; while the remote
	 * version is still -1, any installed version of 0 or more passes.
	 */
	public boolean check() {
		int int_curr_version = get_plugins_version();
		
		if ((int_curr_version == -1) || int_curr_version < int_plugins_version) {
			String str_message, str_button;
			
			if (int_curr_version == -1) {
				str_message = "该功能需要安装大眼游戏插件后才能使用，是否安装？";
				str_button  = "马上安装";
			}else {
				str_message = "该功能需要更新大眼游戏插件后才能使用，是否更新？";
				str_button  = "马上更新";
			}
			 
			// The prompt is posted rather than shown here, so check can run off the UI thread; its
			// button installs from str_download_url, which stays empty until the poll succeeds,
			// and an empty URL fails install's .apk test.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("message", str_message);
			params.put("button", str_button);
			params.put("title", "大眼游戏助手");
			params.put("url", str_download_url);
			
			Message msg = new Message();
			msg.what = BKPluginsHandler.BKPLUGINS_DOWNLOAD_HINTING;
			msg.obj = params;
			the_handler.sendMessage(msg);
			
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true once the intent is started; returns false when check fails or startActivity
	 * throws, for example when no activity handles the action.
	 */
	public boolean auth() {
		boolean b_ret = false;
		
		if (check()) {
			try {
				// Sent as the action extra; handle_message matches this same string to route the
				// reply to on_auth_ret.
				String action = str_package_name+".PLUGINS_RET_1";
				
				Intent intent = new Intent();
				intent.setAction("cn.pelvovex.action.PLUGINS1");
				
				Bundle b = new Bundle();
				b.putString("action", action);
				b.putString("appid",  str_wechat_appid);
				intent.putExtras(b);
				
				the_context.startActivity(intent);
				b_ret = true;
			}catch(Exception e) {
			}
		}
		
		return b_ret;
	}

	public boolean share(String title, String message, String url, Bitmap icon, int type) {
		boolean b_ret = false;
		
		if (check()) {
			try {
				String action = str_package_name+".PLUGINS_RET_2";
				
				Intent intent = new Intent();
				intent.setAction("cn.pelvovex.action.PLUGINS2");
				
				Bundle b = new Bundle();
				b.putString("action", action);
				b.putString("appid",  str_wechat_appid);
				b.putString("title", title);
				b.putString("message", message);
				b.putString("url", url);
				b.putInt("type", type);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The icon is JPEG-compressed at quality 70 into a byte array extra; a null icon
				// throws and the method returns false.
				icon.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				b.putByteArray("icon", baos.toByteArray());
				intent.putExtras(b);
				
				the_context.startActivity(intent);
				b_ret = true;
			}catch(Exception e) {
			}
		}
		
		return b_ret;
	}

	public boolean share_image(Bitmap image, int type) {
		boolean b_ret = false;
		
		if (check()) {
			// Image sharing needs helper version 17 or later, so an older helper gets the update
			// prompt even after check passes.
			if (get_plugins_version() < 17) {
				String str_message = "该功能需要更新大眼游戏插件后才能使用，是否更新？";
				String str_button  = "马上更新";
				 
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("message", str_message);
				params.put("button", str_button);
				params.put("title", "大眼游戏助手");
				params.put("url", str_download_url);
				
				Message msg = new Message();
				msg.what = BKPluginsHandler.BKPLUGINS_DOWNLOAD_HINTING;
				msg.obj = params;
				the_handler.sendMessage(msg);
				
				return false;
			}
			
			try {
				String action = str_package_name+".PLUGINS_RET_5";
				
				Intent intent = new Intent();
				intent.setAction("cn.pelvovex.action.PLUGINS5");
				
				Bundle b = new Bundle();
				b.putString("action", action);
				b.putString("appid",  str_wechat_appid);
				b.putInt("type", type);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 100 here, against 70 for the share icon.
				image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				b.putByteArray("image", baos.toByteArray());
				intent.putExtras(b);
				
				the_context.startActivity(intent);
				b_ret = true;
			}catch(Exception e) {
			}
		}
		
		return b_ret;
	}

	
	/**
	 * Route 1 sends the stored ids and key to the helper package, route 2 sends only order data
	 * plus a channel; any other type returns false.
	 */
	public boolean pay(String product, String orderid, String price, int type, int channel) {
		boolean b_ret = false;
		
		if (check()) {
			try {
				// type 1: WeChat pay, type 2: channel pay
				if (type == 1) {
					String action = str_package_name+".PLUGINS_RET_3";
					
					Intent intent = new Intent();
					intent.setAction("cn.pelvovex.action.PLUGINS3");
					// Only this branch pins the intent to the helper package.
					intent.setPackage("cn.pelvovex.Plugins");
					
					Bundle b = new Bundle();
					b.putString("action", action);
					b.putString("appid",  str_wechat_appid);
					b.putString("mchid",  str_wechat_mchid);
					b.putString("appkey", str_wechat_appkey);
					b.putString("product", product);
					b.putString("orderid", orderid);
					// Appends two zeros to the string, so a price of "6" is sent as "600".
					b.putString("price", price+"00");
					intent.putExtras(b);
					
					the_context.startActivity(intent);
				}else if (type == 2) {
					String action = str_package_name+".PLUGINS_RET_4";
					
					Intent intent = new Intent();
					intent.setAction("cn.pelvovex.action.PLUGINS4");
					
					Bundle b = new Bundle();
					b.putString("action", action);
					b.putString("product", product);
					b.putString("orderid", orderid);
					b.putString("price", price);
					b.putInt("channel", channel);
					intent.putExtras(b);
					
					the_context.startActivity(intent);
				}else
					return false;
				
				b_ret = true;
			}catch(Exception e) {
			}
		}
		
		return b_ret;
	}
	
	public boolean install(String apk_url, String show_title) {	
		// Only URLs ending in .apk are accepted, so an empty or unfetched URL returns false.
		if (!apk_url.endsWith(".apk"))
			return false;
		
		PackageManager packageManager = the_context.getPackageManager();
		// When the system download provider is disabled, the URL is opened in a viewer instead and
		// the method still returns true.
		int int_enable = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
		
		if (int_enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
			int_enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
			int_enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			Message msg = new Message();
			msg.what = BKPluginsHandler.BKPLUGINS_OPEN_URL;
			msg.obj = apk_url;
			the_handler.sendMessage(msg);
			
			return true;
		}
		
		try{
			// The timestamp in temp-<millis>.apk keeps each download's file name distinct.
			String str_filename = "temp-"+System.currentTimeMillis()+".apk";
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk_url));
			request.setTitle(show_title);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(true);
			// The system notification is hidden; progress shows in the handler's dialog instead.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			path.mkdir();
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, str_filename);

			// 调用系统下载程序
			DownloadManager downloadManager = (DownloadManager)the_context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The id is stored before the listeners are registered, so their first callback
			// already matches it.
			slong_download_id = downloadManager.enqueue(request);

			// Changes under the app's downloads URI, descendants included, trigger onChange, which
			// reads this download's progress.
			the_context.getContentResolver().registerContentObserver(
					Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
			
		    //注册下载广播
			the_context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}catch(Exception e) {
			// Any failure while enqueuing or registering falls back to opening the URL and returns
			// true.
			Message msg = new Message();
			msg.what = BKPluginsHandler.BKPLUGINS_OPEN_URL;
			msg.obj  = apk_url;
			the_handler.sendMessage(msg);
			
			return true;
		}

		// The dialog is shown only after the download is queued; the observer then updates and
		// hides it.
		Message msg = new Message();
		msg.what = BKPluginsHandler.BKPLUGINS_SHOW_PROGRESS;
		the_handler.sendMessage(msg);
				
		return true;
	}
	
	/**
	 * Routes an incoming intent by its action, which must equal this package name plus a
	 * PLUGINS_RET suffix; other or null actions are ignored. Each branch reads code and msg from
	 * the extras, which must be present.
	 */
	public void handle_message(Intent intent) {
		String action = intent.getAction();
		
		if (action != null) {
			if (action.equals(str_package_name+".PLUGINS_RET_1")) {
				Bundle the_bundle = intent.getExtras();
				int    code = the_bundle.getInt("code");
				String msg  = the_bundle.getString("msg");
				String data = the_bundle.getString("data");
				
				the_interface.on_auth_ret(code, msg, data);
			}else if (action.equals(str_package_name+".PLUGINS_RET_2")) {
				Bundle the_bundle = intent.getExtras();
				int    code = the_bundle.getInt("code");
				String msg  = the_bundle.getString("msg");
				
				the_interface.on_share_ret(code, msg);
			}else if (action.equals(str_package_name+".PLUGINS_RET_3")) {
				Bundle the_bundle = intent.getExtras();
				int    code = the_bundle.getInt("code");
				String msg  = the_bundle.getString("msg");
				
				// The first argument repeats pay's type, 1 here and 2 below, so the callback can
				// tell the routes apart.
				the_interface.on_pay_ret(1, code, msg);
			}else if (action.equals(str_package_name+".PLUGINS_RET_4")) {
				Bundle the_bundle = intent.getExtras();
				int    code = the_bundle.getInt("code");
				String msg  = the_bundle.getString("msg");

				the_interface.on_pay_ret(2, code, msg);
			}else if (action.equals(str_package_name+".PLUGINS_RET_5")) {
				Bundle the_bundle = intent.getExtras();
				int    code = the_bundle.getInt("code");
				String msg  = the_bundle.getString("msg");
				
				// Image sharing replies share on_share_ret with plain sharing.
				the_interface.on_share_ret(code, msg);
			}
		}
	}
	
	/**
	 * Turns changes in DownloadManager rows into progress messages for the handler's dialog.
	 */
	class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(slong_download_id);
	    	
	    	DownloadManager dManager = (DownloadManager)the_context.getSystemService(Context.DOWNLOAD_SERVICE);
	    	Cursor cursor = dManager.query(query);	    	
	    	if (cursor != null && cursor.moveToFirst()) {
		    	int totalColumn   = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		    	int currentColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				
		    	int totalSize   = cursor.getInt(totalColumn);
		    	int currentSize = cursor.getInt(currentColumn);
				// Example: 3,145,728 of 6,291,456 bytes gives 0.5, which rounds to 50 and sends an
				// update message; anything from 99.5 percent up rounds to 100 and hides the dialog
				// instead.
				float percent = (float) currentSize / totalSize;
				int progress = Math.round(percent * 100);
	            // 通知目前下载进度
				if (progress == 100) {
					Message msg = new Message();
					msg.what = BKPluginsHandler.BKPLUGINS_HIDE_PROGRESS;
					BKPluginsSDK.this.the_handler.sendMessage(msg);
				}else {
					Message msg = new Message();
					msg.what = BKPluginsHandler.BKPLUGINS_UPDATE_PROGRESS;
					msg.arg1 = progress;
					BKPluginsSDK.this.the_handler.sendMessage(msg);
				}

	    	}
	    	// Closed whether or not a row was found.
	    	if (cursor != null) cursor.close();
		}
	}
}
