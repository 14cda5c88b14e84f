/*
 * Shows the SDK's dialogs and opens URLs on the thread this Handler is bound to, so other threads
 * post a Message and handleMessage routes it by its what code to one private method. A single
 * progress dialog built in the constructor is reused by the show, hide and update codes, so
 * progress posted from the download observer lands in one dialog. The prompt keeps its strings in
 * fields for its button listener. The dialog's cancel button removes the SDK's current download
 * and its listeners.
 */
package cn.pelvovex.BKPluginsSDK;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class BKPluginsHandler extends Handler {
	/**
	 * Codes for Message.what; handleMessage ignores any other value.
	 */
	public static final int BKPLUGINS_DOWNLOAD_HINTING	= 1;
	public static final int BKPLUGINS_SHOW_PROGRESS		= 2;
	public static final int BKPLUGINS_HIDE_PROGRESS		= 3;
	public static final int BKPLUGINS_UPDATE_PROGRESS	= 4;
	public static final int BKPLUGINS_OPEN_URL			= 5;

	public BKPluginsSDK the_plugins;
	public Context the_context;
	public ProgressDialog progressDialog;
	public String str_message;
	public String str_button;
	public String str_url;
	public String str_title;

	/**
	 * The implicit super() binds to the calling thread's Looper, so this must be built on a thread
	 * that has one.
	 */
	public BKPluginsHandler(Context context, BKPluginsSDK pluginsSDK) {
		the_context = context;
		the_plugins = pluginsSDK;

		progressDialog = new ProgressDialog(the_context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("正在下载更新资源...");
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);

		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					DownloadManager downloadManager = (DownloadManager)the_context.getSystemService(Context.DOWNLOAD_SERVICE);
					// Clearing the shared id stops the receiver and observer from matching it; the
					// empty catch also absorbs the unregister calls when nothing is registered.
					downloadManager.remove(BKPluginsSDK.slong_download_id);
					BKPluginsSDK.slong_download_id = 0;
					the_context.unregisterReceiver(the_plugins.downloadReceiver);
					the_context.getContentResolver().unregisterContentObserver(
							the_plugins.downloadObserver);
				}catch(Exception e) {
				}
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == BKPLUGINS_DOWNLOAD_HINTING)
			showDownloadHinting(msg);
		else if (msg.what == BKPLUGINS_SHOW_PROGRESS)
			show_progress(msg);
		else if (msg.what == BKPLUGINS_HIDE_PROGRESS)
			hide_progress(msg);
		else if (msg.what == BKPLUGINS_UPDATE_PROGRESS)
			update_progress(msg);
		else if (msg.what == BKPLUGINS_OPEN_URL)
			open_url(msg);
	}

	private void showDownloadHinting(Message msg) {
		// The fields keep these values because the button listener reads them after this method
		// returns.
		HashMap<String, String> params = (HashMap<String,String>)msg.obj;
		str_title  = params.get("title");
		str_message= params.get("message");
		str_button = params.get("button");
		str_url    = params.get("url");

		new AlertDialog.Builder(the_context)
		.setTitle(str_message)
		.setPositiveButton(str_button,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				the_plugins.install(str_url, "大眼游戏助手");
			}
		})
		.setNegativeButton("稍后再说",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
			}
		})
		.create()
		.show();
	}

	private void show_progress(Message msg) {
		progressDialog.show();
	}

	private void hide_progress(Message msg) {
		progressDialog.hide();
	}

	private void update_progress(Message msg) {
		// arg1 carries the 0 to 100 percent that the observer computed.
		progressDialog.setProgress(msg.arg1);
	}
	
	private void open_url(Message msg) {
		String str_url = (String)msg.obj;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(str_url));
		the_context.startActivity(intent);
	}
}
