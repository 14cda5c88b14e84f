/*
 * Base activity for a cocos2d-x game that connects native requests to Android and several SDKs.
 * onCreate reads name/value pairs from assets/config.xml into static keys. It then sets up crash
 * reporting, Matrix, the GL view, a Cocos2dxHandler, Cocos2dxHelper, the BKPluginsSDK and Umeng
 * analytics and push. Many request methods only wrap their arguments in a Message for mHandler.
 * Image, payment and login results return through Cocos2dxHelper native callbacks. Static methods
 * reach the activity through m_instance and pluginssdk, both set in onCreate, and audio recording
 * runs on its own thread, steered by a volatile flag.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.pelvovex.BKPluginsSDK.BKPluginsInterface;
import cn.pelvovex.BKPluginsSDK.BKPluginsSDK;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts both as Cocos2dxHelper's listener and as the BKPluginsSDK callback target, since onCreate
 * passes itself to each of them.
 */
public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener,BKPluginsInterface{
	/**
	 * Request codes for the two steps of create_custom_image, gallery pick and then crop.
	 * onActivityResult tells the steps apart by them.
	 */
	private static final int RETURN_PHOTO_IMAGE = 11230;
	private static final int RETURN_CLIP_IMAGE = 11231;
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();
	/**
	 * Set in onCreate. change_account_login, mSDKCallback and the clipboard, sharing and WeChat
	 * helpers dereference it, so they need onCreate to have run first.
	 */
	private static Cocos2dxActivity m_instance;
	private static Context sContext = null;
	/**
	 * Filled from config.xml in onCreate before the plugin, analytics and push SDKs are configured
	 * with them. Each stays empty if its key is absent or parsing fails before reaching it.
	 */
	public static String UMENG_APP_KEY = "";
	public static String UMENG_CHANNEL  = "";
	public static String UMENG_MESSAGE_SECRET  = "";
	public static String WECHAT_APP_ID  = "";
	public static String WECHAT_MCH_ID  = "";
	public static String WECHAT_APP_KEY  = "";
	/**
	 * Registered through Matrix.setActivity in onCreate. It posts account switching to mHandler
	 * through m_instance instead of handling it here, so it must not fire before onCreate has set
	 * both.
	 */
	protected static CPCallBackMgr.MatrixCallBack mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
		@Override
		public void execute(Context context, int functionCode,String functionParams) {
			Log.e("cocos2d","functionCode:"+functionCode);
			// 258 starts the account switch flow, 2091 marks the SDK as initialized
			if(functionCode==258)
			{
				Message msg = new Message();
				msg.what = Cocos2dxHandler.HANDLER_CHANNEL_CHANGE_ACCOUNT;
				msg.obj = null;
				Cocos2dxActivity.m_instance.mHandler.sendMessage(msg);
			}
			else
				if(functionCode==2091)
			{
				// channel_login checks this flag, and until it is set a login request is answered
				// at once with nativechannellogincallback(1, "").
				Cocos2dxActivity.bool_init_success = true;
			}
		}
	};
	/**
	 * Shared by start_audio_record and finish_audio_record. The flag is volatile because the
	 * recorder thread polls it while another thread clears it.
	 */
	private static Thread audio_record_thread = null;
	private static AudioRecord audio_record = null;
	public static volatile boolean is_audio_recording = false;
	public static  int int_curr_battery = 100;
	public static boolean bool_init_success=false;
	/**
	 * Static storage behind set_command_line_result and get_command_line_result. Nothing in this
	 * class clears it.
	 */
	public static String str_command_line_result = "";
	/**
	 * Created in onCreate. The static plugin, payment and sharing methods use it without a null
	 * check.
	 */
	public static BKPluginsSDK pluginssdk;
	private PushAgent mPushAgent;
	public static Context getContext() {
		return sContext;
	}
	/**
	 * Posts the same message as the Matrix callback for 258, so a switch can be started
	 * from either side.
	 */
	public static boolean change_account_login() {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_CHANNEL_CHANGE_ACCOUNT;
		msg.obj = null;
		m_instance.mHandler.sendMessage(msg);
		return true;
	}
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			// API levels 12 to 18 get only a hidden navigation bar. Level 19 and later also hide
			// the status bar and use sticky immersive mode, so the bars hide again after a swipe.
			// onResume applies the same flags again.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB&&Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
			{
				View v = getWindow().getDecorView();
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			{	
		        View v = this.getWindow().getDecorView();
		        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
		// The package name is reported as the crash-report channel.
		ApplicationInfo appInfo = getApplicationInfo();
		final CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
    	String str_channel = appInfo.packageName;
    	strategy.setAppChannel(str_channel);
    	CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false,strategy);
		sContext = this;
		m_instance = this;
		// Each config element needs both name and value attributes. A missing one throws inside
		// the loop and the catch prints it, so later entries are skipped while values already read
		// are kept. A missing config.xml ends the same way.
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            java.io.InputStream is = getAssets().open("config.xml"); 
            Document dom = db.parse(is);
            is.close();
            NodeList nl = dom.getElementsByTagName("config");
            for(int i=0;i<nl.getLength();i++)
            {
                Node thisnode = nl.item(i);
                NamedNodeMap attributes = thisnode.getAttributes();
                String str_name = attributes.getNamedItem("name").getNodeValue();
                String str_value = attributes.getNamedItem("value").getNodeValue();
                if(str_name.equals("umeng_appkey"))
                {
                	UMENG_APP_KEY = str_value;
                }
                else
                if(str_name.equals("umeng_channel"))
                {
                	UMENG_CHANNEL = str_value;
                }
                else
                	if(str_name.equals("umeng_message_secret"))
                    {
                    	UMENG_MESSAGE_SECRET = str_value;
                    }
                	else
                		if(str_name.equals("wechat_appid"))
                        {
                        	WECHAT_APP_ID = str_value;
                        }
                		else
                    		if(str_name.equals("wechat_appkey"))
                            {
                            	WECHAT_APP_KEY = str_value;
                            }
                    		else
                        		if(str_name.equals("wechat_mchid"))
                                {
                                	WECHAT_MCH_ID = str_value;
                                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		// init() must run before onResume, which calls mGLSurfaceView unconditionally. mHandler
		// exists before the helper and plugin SDK receive this activity, because the request
		// methods post to it.
		Matrix.setActivity(this, mSDKCallback, false);
		init();
		mHandler = new Cocos2dxHandler(this);
		Cocos2dxHelper.init(this, this);
		pluginssdk = new BKPluginsSDK();
		pluginssdk.init(this,this);
		// Uses the WeChat values parsed above, so the config read has to come first.
		pluginssdk.init_wechat(WECHAT_APP_ID,WECHAT_MCH_ID,WECHAT_APP_KEY);
		MobclickAgent.updateOnlineConfig(sContext);
		AnalyticsConfig.setAppkey(sContext, UMENG_APP_KEY);
		AnalyticsConfig.setChannel(UMENG_CHANNEL);
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(true);
		mPushAgent.setAppkeyAndSecret(UMENG_APP_KEY, UMENG_MESSAGE_SECRET);
		mPushAgent.setMessageChannel(UMENG_CHANNEL);
		//友盟推送
		mPushAgent.enable();
		mPushAgent.onAppStart();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registration as well as on later changes.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		BatteryReceiver batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, intentFilter);
		
		
		// 加屏幕常亮标志
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created here but acquired only in onResume and released in onPause, which keeps the
		// screen bright while the game is in front.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SelfWakeLock");
	}
	public void channel_init()
	{
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_CHANNEL_INIT;
		msg.obj = null;
		mHandler.sendMessage(msg);
	}
	public void channel_login()
	{
		// Login is posted only after Matrix has reported initialization through mSDKCallback.
		if(bool_init_success)
		{
			Message msg = new Message();
			msg.what = Cocos2dxHandler.HANDLER_CHANNEL_LOGIN;
			msg.obj = null;
			mHandler.sendMessage(msg);
		}
		else
		{
			Cocos2dxHelper.nativechannellogincallback(1,"");
		}
	}
	public void channel_logout()
	{
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_CHANNEL_LOGOUT;
		msg.obj = null;
		mHandler.sendMessage(msg);
	}
	public void pay_360safepay(String str_order_id, String str_product_id, String str_product_name, String str_price)
	{
		// The map keys are what the handler for HANDLER_360SAFEPAY looks up, so they must match it
		// exactly.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_id", str_order_id);
		params.put("product_id", str_product_id);
		params.put("product_name", str_product_name);
		params.put("price", str_price);
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_360SAFEPAY;
		msg.obj = params;
		mHandler.sendMessage(msg);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB&&Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
		{
			View v = getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{	
	        View v = this.getWindow().getDecorView();
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		// Rebuilt on every resume from the launch intent. The string under the "run" extra becomes
		// the command line, and it stays empty when there is no such key. A non-string value under
		// "run" gives null from getString.
		mCommandLine = "";
		Bundle bun = getIntent().getExtras();
        if(bun!=null)
        {
        	Set<String> keys = bun.keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()){
            	String key = it.next();
            	String value = bun.getString(key);
            	if(key.equals("run"))
            	{
            		mCommandLine = value;
            	}
            }
        }
		MobclickAgent.onResume(this);
		Cocos2dxHelper.onResume();
		mGLSurfaceView.onResume();
		// With reference counting off, the single release in onPause frees the lock however many
		// times onResume acquired it.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
		Matrix.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Cocos2dxHelper.onPause();
		mGLSurfaceView.onPause();
		mWakeLock.release();
		Matrix.onPause(this);
	}

    /**
     * Each lifecycle callback is forwarded to Matrix after the superclass call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Matrix.destroy(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Matrix.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Matrix.onStop(this);
    }
	
	@Override
	public void showDialog(String pTitle, String pMessage) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_SHOW_DIALOG;
		msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
		mHandler.sendMessage(msg);
	}

	@Override
	public void showEditTextDialog(String pTitle, String pContent,
			int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent,
				pInputMode, pInputFlag, pReturnType, pMaxLength);

		this.mHandler.sendMessage(msg);
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		this.mGLSurfaceView.queueEvent(pRunnable);
	}

	@Override
	public void show_messagebox(String str_title, String str_message, int int_type) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_SHOW_MESSAGEBOX;
		msg.obj = new Cocos2dxHandler.DialogMessage(str_title, str_message);
		// arg1 carries the box type, while DialogMessage is reused for the title and text.
		msg.arg1 = int_type;

		this.mHandler.sendMessage(msg);
	}

	@Override
	public void open_url(String str_url) {
		// Links ending in .apk go to the plugin installer. All other links go to the handler as
		// HANDLER_OPEN_URL.
		if(str_url.endsWith(".apk"))
		{
			pluginssdk.install(str_url,"正在下载中...");
		}
		else
		{
			Message msg = new Message();
			msg.what = Cocos2dxHandler.HANDLER_OPEN_URL;
			msg.obj = str_url;

			this.mHandler.sendMessage(msg);
		}
	}

	@Override
	public void run_url(String str_package_name) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_RUN_URL;
		msg.obj = str_package_name;

		this.mHandler.sendMessage(msg);
	}

	@Override
	public void show_url(String str_url) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_SHOW_URL;
		msg.obj = str_url;

		this.mHandler.sendMessage(msg);
	}
	private int int_create_image_width = 0;
	private int int_create_image_height = 0;
	/**
	 * Stores the target size for the crop and scale steps in onActivityResult. The result arrives
	 * later through nativecreatecustomimagecallback, not as a return value.
	 */
	public void create_custom_image(int int_width, int int_height)
	{
		this.int_create_image_width = int_width;
		this.int_create_image_height = int_height;
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, RETURN_PHOTO_IMAGE);
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Native code receives a status and a path. 0 comes with the saved PNG path, 1 when
		// picking is cancelled, 2 when cropping is cancelled, 3 when writing fails and 4 when the
		// crop gave no image, and every failure sends an empty path.
		if (requestCode == RETURN_PHOTO_IMAGE)
		{
			// 如果是直接从相册获取
			if (resultCode == RESULT_OK)
			{
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(data.getData(), "image/*");
				//Android剪切组件名：com.android.camera.action.CROP
				intent.putExtra("crop", "true");
				//宽高的比例
				intent.putExtra("aspectX", 1);
				// The crop box is square, so a requested size such as 200 by 100 is reached only
				// by the scaling below, which then squeezes the square image to 2:1.
				intent.putExtra("aspectY", 1);
				//输出图片的宽度
				intent.putExtra("outputX", this.int_create_image_width);
				intent.putExtra("outputY", this.int_create_image_height);
				intent.putExtra("scale", true);
				//分辨将数据保存在data中
				intent.putExtra("return-data", true);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
				intent.putExtra("noFaceDetection", true);
				startActivityForResult(intent, RETURN_CLIP_IMAGE);
			}
			else
				Cocos2dxHelper.nativecreatecustomimagecallback(1, "");
		}
		if(requestCode == RETURN_CLIP_IMAGE)
		{
			if(resultCode == RESULT_OK)
			{
				// The bitmap is taken from the "data" extra first and otherwise decoded from a
				// "filePath" extra, so either way of returning the crop is accepted.
				Bitmap bitmap = data.getParcelableExtra("data");
			    if (bitmap == null)
			    {
			        String path = data.getExtras().getString("filePath");
			        if (path != null && path.length() != 0)
			           bitmap = BitmapFactory.decodeFile(path);
			    }
	            if(bitmap==null)
	            	Cocos2dxHelper.nativecreatecustomimagecallback(4, "");
	            else
	            {
		            bitmap = Bitmap.createScaledBitmap(bitmap, this.int_create_image_width, this.int_create_image_height, true);
		            // The suffix is SystemClock.currentThreadTimeMillis, the calling thread's CPU
		            // time in milliseconds, as in head-5231.png. A file already at that path is
		            // deleted before writing.
		            String str_head_filename = this.getFilesDir().getAbsolutePath()+"/head-"+SystemClock.currentThreadTimeMillis()+".png";
		            File handle_head_image = new File(str_head_filename);
		            if(handle_head_image.exists())
		            	handle_head_image.delete();
		            try
					{
		            	FileOutputStream fileOutputStream = new FileOutputStream(str_head_filename);
		            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						fileOutputStream.close();
		            }
					catch(Exception e)
					{
						e.printStackTrace();
						Cocos2dxHelper.nativecreatecustomimagecallback(3, "");
						return;
					}
		            Cocos2dxHelper.nativecreatecustomimagecallback(0, str_head_filename);
	            }
			}
			else
				Cocos2dxHelper.nativecreatecustomimagecallback(2, "");
		}
	}
	public void pay_alipay(String str_order_id, String str_product_name, String str_price, int int_pay_channel)
	{
		// Only an immediate false from pluginssdk.pay is reported here, as "fail". pay_weixinpay
		// makes the same call with 1 and 0 in place of 2 and int_pay_channel.
		if(!pluginssdk.pay(str_product_name,str_order_id,str_price,2,int_pay_channel))
		{
			Cocos2dxHelper.nativealipaycallback("fail");
		}
	}
	public void pay_weixinpay(String str_order_id, String str_product_id, String str_product_name, String str_price)
	{
		// str_product_id is accepted but not passed on to the plugin.
		if(!pluginssdk.pay(str_product_name,str_order_id,str_price,1,0))
		{
			Cocos2dxHelper.nativeweixinpaycallback("fail");
		}
	}

	/**
	 * Returns 0 at once, while a new thread writes sound.raw as long as is_audio_recording is true
	 * and then wraps it into sound.wav for finish_audio_record. Old files are deleted first, so a
	 * failed recording cannot hand back the previous WAV.
	 */
	public int start_audio_record()
	{
		// 删除上次生成的文件
		try
		{
			File raw_file = new File(this.getFilesDir().getAbsolutePath()+"/sound.raw");
			File wav_file = new File(this.getFilesDir().getAbsolutePath()+"/sound.wav");
	        if(raw_file.exists()) raw_file.delete();
	        if(wav_file.exists()) wav_file.delete();
		}
		catch(Exception e)
		{}
		
		if(audio_record_thread!=null)
		{
			try
			{
				// A recording still running is ended first, so one thread at a time has the recorder.
				is_audio_recording = false;
				audio_record_thread.join();
				audio_record_thread = null;
			}
			catch(Exception e)
			{}
		}
		is_audio_recording = true;
		audio_record_thread=new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					Thread.sleep(200);
					// A recorder left over from an earlier run is stopped and released before a
					// new one is opened.
					if(audio_record!=null)
					{
						audio_record.stop();
						audio_record.release();
						audio_record = null;
					}
					// At 8000 Hz, stereo and 16-bit, one second of audio is 8000 × 2 × 2 = 32000
					// bytes. The read buffer is the minimum size the platform reports for that
					// format.
					int bufferSizeInBytes = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT);
					audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
					if(audio_record!=null)
					{
						audio_record.startRecording();
						byte[] audiodata = new byte[bufferSizeInBytes];
			            FileOutputStream fos = new FileOutputStream(getFilesDir().getAbsolutePath()+"/sound.raw");
						// The loop reads until the flag is cleared. Every error is swallowed by
						// the outer catch, which releases the recorder and leaves the thread silent.
						while(is_audio_recording)
			            {
			            	int readsize = audio_record.read(audiodata, 0, bufferSizeInBytes);
			                if(readsize > 0&&fos!=null)
			                	fos.write(audiodata, 0, readsize);
			            }
						fos.close();
						audio_record.stop();
						audio_record.release();
						audio_record = null;
						//生成 wav
						byte[] data = new byte[bufferSizeInBytes];
						//需要读取的文件，参数是文件的路径名加文件名
						FileInputStream in = new FileInputStream(getFilesDir().getAbsolutePath()+"/sound.raw");
						FileOutputStream out = new FileOutputStream(getFilesDir().getAbsolutePath()+"/sound.wav");
						// The WAV header of the PCM recorded above: 8000 Hz, 2 channels, 16 bits.
						int raw_size = (int)new File(getFilesDir().getAbsolutePath()+"/sound.raw").length();
						ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
						// For a one-second recording of 32000 bytes, the RIFF size is 36 + 32000 =
						// 32036. That is the 44-byte header minus the 8 bytes of "RIFF" and this
						// size field, plus the data.
						header.put("RIFF".getBytes()).putInt(36+raw_size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)2);
						// Byte rate 8000 × 4 = 32000 and block align 4 follow from 2 channels of 2
						// bytes each. ByteBuffer is little-endian, as WAV fields require.
						header.putInt(8000).putInt(8000*4).putShort((short)4).putShort((short)16).put("data".getBytes()).putInt(raw_size);
						out.write(header.array());
						//将文件读出到输入流中
						int len;
						while((len = in.read(data))!=-1)
						{
							out.write(data, 0, len);
						}
	                    in.close();
	                    out.close();
					}
				}
				catch(Throwable x)
				{
					if(audio_record!=null)
					{
						audio_record.release();
						audio_record = null;
					}
				}
			}
		};
		audio_record_thread.start();
		return 0;
	}

	/**
	 * Clears the flag, then polls every 100 ms until the recorder thread ends, so the caller also
	 * waits for the WAV conversion. Returns the WAV path, or "" when no recording thread exists or
	 * no WAV was produced.
	 */
	public String finish_audio_record(int int_channel)
	{
		is_audio_recording = false;
		if(audio_record_thread!=null)
		{
			while(audio_record_thread.isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			audio_record_thread=null;
			
			String str_wav_filename = this.getFilesDir().getAbsolutePath()+"/sound.wav";
			File wav_file = new File(str_wav_filename);
	        if(!wav_file.exists()) str_wav_filename="";
	        return str_wav_filename;
		}
		return "";
	}

	/**
	 * On the UI thread, sets str_user_id as the push alias under type "SINA_WEIBO", resets the
	 * tags, then adds each comma-separated part of str_mask, so "a,b" gives tags a and b. An
	 * exception is printed and stops the remaining tags.
	 */
	public void umeng_init(final String str_user_id, final String str_mask) 
	{
		runOnUiThread(new Runnable()
        {	
			@Override
			public void run()
			{
				try 
				{
					mPushAgent.setAlias(str_user_id, "SINA_WEIBO");
					mPushAgent.getTagManager().reset();
					System.out.println(str_mask);
					String[] str_mask_array = str_mask.split(",");
					for(int i=0;i<str_mask_array.length;i++)
					{
						System.out.println(str_mask_array[i]);
						mPushAgent.getTagManager().add(str_mask_array[i]);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	// handler
	private Cocos2dxHandler mHandler;
	/**
	 * Set in onResume from the "run" extra and read through get_command_line.
	 */
	private String mCommandLine;

	public String get_command_line() {
		return this.mCommandLine;
	}

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	/**
	 * Stacks an EditText and the GL view in one FrameLayout and links them through
	 * setCocos2dxEditText. On emulators the view gets an explicit config of 8 bits each for RGBA,
	 * 16-bit depth and no stencil.
	 */
	public void init() {

		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		FrameLayout framelayout = new FrameLayout(this);
		framelayout.setLayoutParams(framelayout_params);

		ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Cocos2dxEditText edittext = new Cocos2dxEditText(this);
		edittext.setLayoutParams(edittext_layout_params);

		framelayout.addView(edittext);

		mGLSurfaceView = onCreateView();
		framelayout.addView(this.mGLSurfaceView);

		if (isAndroidEmulator()) {
			this.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}

		this.mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		this.mGLSurfaceView.setCocos2dxEditText(edittext);

		setContentView(framelayout);
	}

	/**
	 * Subclasses can override this to supply their own surface view, and init() uses whatever is
	 * returned.
	 */
	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	/**
	 * A build counts as an emulator when Build.PRODUCT is "sdk" or contains "_sdk" or "sdk_". For
	 * example "sdk_phone_x86" matches, while a null product gives false.
	 */
	private final static boolean isAndroidEmulator() {
		String model = Build.MODEL;
		Log.d(TAG, "model=" + model);
		String product = Build.PRODUCT;
		Log.d(TAG, "product=" + product);
		boolean isEmulator = false;
		if (product != null) {
			isEmulator = product.equals("sdk")
					|| product.contains("_sdk")
					|| product.contains("sdk_");
		}
		Log.d(TAG, "isEmulator=" + isEmulator);
		return isEmulator;
	}

	public static Object getZYWebView()
	{
		return m_instance;
	}
	
	/**
	 * True when the plugin version is 1 or more. It depends on pluginssdk, so onCreate must have
	 * run.
	 */
	public static boolean get_install_plugin()
	{
		return get_plugin_version() >= 1;
	}
	
	public static int get_plugin_version()
	{
		return pluginssdk.get_plugins_version();
	}
	
	public static boolean wechat_login()
	{
		return pluginssdk.auth();
	}
	
	/**
	 * str_icon is an asset path, and a missing asset or a failed share call gives false.
	 */
	public static boolean share_wechat(String str_title, String str_message, String str_icon, String str_url, int int_type)
	{
		try
		{
			java.io.InputStream is = m_instance.getAssets().open(str_icon);
			Bitmap thumb = BitmapFactory.decodeStream(is);  
			is.close();
			return pluginssdk.share(str_title,str_message,str_url,thumb,int_type);
		}
		catch (Exception e)
        {                 
            e.printStackTrace();
        }
		return false;
	}
	/**
	 * Returns true at once. The clipboard is written later on the UI thread, and errors there are
	 * only printed.
	 */
	public static boolean set_copy_string(final String str_detail)
	{
		m_instance.runOnUiThread(new Runnable()
        {	
			@Override
			public void run()
			{
				try
				{
					@SuppressWarnings("deprecation")
					ClipboardManager clipboardManager = (ClipboardManager) m_instance.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(str_detail);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		return true;
	}
	/**
	 * Reads the clipboard on the calling thread and maps an empty clipboard to "".
	 */
	@SuppressWarnings("deprecation")
	public static String get_copy_string()
	{
		ClipboardManager clipboardManager = (ClipboardManager) m_instance.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clipboardManager.getText();
		return text == null ? "" : text.toString();
	}
	/**
	 * Starts the launcher activity of package com.tencent.mm by explicit component on the UI
	 * thread. If the start throws, the error is only printed.
	 */
	public static void open_wechat_app()
	{
		m_instance.runOnUiThread(new Runnable()
        {	
			@Override
			public void run()
			{
				try
				{
					Intent intent = new Intent();
					ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(cmp);
					m_instance.startActivityForResult(intent, 0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * The empty body means the Back key never closes the activity through onBackPressed.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	public static String get_command_line_result()
	{
		return str_command_line_result;
	}
	public static boolean set_command_line_result(String str_result)
	{
		str_command_line_result=str_result;
		return true;
	}

	public static boolean share_wechat_image(String str_image_path, int int_type)
	{
		try
		{
			// Unlike share_wechat's icon, str_image_path is a file system path.
			FileInputStream fis = new FileInputStream(str_image_path);  
		    // The decoded bitmap goes to share_image unchanged, and a file that cannot be opened
		    // gives false.
		    Bitmap thumb  = BitmapFactory.decodeStream(fis);
		    fis.close();
			return pluginssdk.share_image(thumb,int_type);
		}
		catch (Exception e)
        {                 
            e.printStackTrace();
        }
		return false;
	}
}
