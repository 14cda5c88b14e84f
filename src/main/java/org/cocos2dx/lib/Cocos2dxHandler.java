/*
 * Routes requests that the game engine posts as Messages to UI actions and to the Matrix
 * game-center SDK. Those actions are dialogs, message boxes, an edit box, opening URLs or other
 * apps, and login, logout, account switch and payment. handleMessage switches on msg.what, and
 * each handler casts msg.obj to the payload type its request expects. Login and payment share
 * int_static_check_login and the stored token, user id and name: a payment made before login first
 * starts the SDK login, and the login callback then resumes the payment. Results go back to native
 * code through Cocos2dxHelper callbacks.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own account and order fields, while the login state and the
 * token-validity flags are static and shared by all instances.
 */
public class Cocos2dxHandler extends Handler {
	// ===========================================================
	// Constants
	// ===========================================================

	public final boolean bool_is_land = true;
	
	/**
	 * Values of msg.what that handleMessage dispatches. Dialog and message-box messages carry a
	 * DialogMessage in msg.obj, and the edit box carries an EditBoxMessage.
	 */
	public static final int HANDLER_SHOW_DIALOG = 1;
	public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;
	public static final int HANDLER_SHOW_MESSAGEBOX = 3;

	/**
	 * These messages carry a String in msg.obj: a URL for OPEN_URL and SHOW_URL, and a package
	 * name for RUN_URL.
	 */
	public static final int HANDLER_OPEN_URL = 4;
	public static final int HANDLER_SHOW_URL = 5;
	public static final int HANDLER_RUN_URL = 9;

	/**
	 * Account requests. Their handlers ignore msg.obj and build the SDK intent from fixed
	 * settings.
	 */
	public static final int HANDLER_CHANNEL_INIT = 14;
	public static final int HANDLER_CHANNEL_LOGIN = 15;
	public static final int HANDLER_CHANNEL_LOGOUT = 16;
	public static final int HANDLER_CHANNEL_CHANGE_ACCOUNT = 20;
	
	public static final int HANDLER_SHARE_WECHAT = 12;
	
	public static final int HANDLER_WEIXINPAY = 11;
	

	/**
	 * Payment request. msg.obj must be a HashMap<String, String> holding order_id, product_id,
	 * product_name and price.
	 */
	public static final int HANDLER_360SAFEPAY = 13;
	
	// ===========================================================
	// Fields
	// ===========================================================

	private WeakReference<Cocos2dxActivity> mActivity;

	// ===========================================================
	// Constructors
	// ===========================================================

	private boolean mIsInOffline = false;
	/**
	 * Strong reference to the activity. Login, logout and payment use it to build intents and
	 * start the SDK, while the other handlers read mActivity.
	 */
	private Activity m_app_act;
	public Cocos2dxHandler(final Cocos2dxActivity activity) {
		m_app_act = activity;
		mActivity = new WeakReference<Cocos2dxActivity>(activity);
		// The WeChat API object is created once here, with the app id from Cocos2dxActivity, and
		// kept in the public api field.
		api = WXAPIFactory.createWXAPI(mActivity.get(), Cocos2dxActivity.WECHAT_APP_ID);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void handleMessage(final Message msg) {
		// Runs on the thread of the Looper this handler was bound to when it was built. Any what
		// value without a case falls to default and is dropped.
		switch (msg.what) {
		case HANDLER_SHOW_DIALOG:
			this.showDialog(msg);
			break;
		case HANDLER_SHOW_EDITBOX_DIALOG:
			this.showEditBoxDialog(msg);
			break;
		case HANDLER_SHOW_MESSAGEBOX:
			this.show_messagebox(msg);
			break;	
		case HANDLER_OPEN_URL:
			this.open_url(msg);
			break;
		case HANDLER_RUN_URL:
			this.run_url(msg);
			break;
		case HANDLER_SHOW_URL:
			this.show_url(msg);
			break;
		case HANDLER_CHANNEL_INIT:
			this.channel_init(msg);
			break;
		case HANDLER_CHANNEL_LOGIN:
			this.channel_login(msg);
			break;
		case HANDLER_CHANNEL_LOGOUT:
			this.channel_logout(msg);
			break;
		case HANDLER_CHANNEL_CHANGE_ACCOUNT:
			this.channel_switch_account(msg);
			break;
		case HANDLER_360SAFEPAY:
			this.pay_360safepay(msg);
			break;
			

		default:
			break;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	private void channel_switch_account(Message msg) {
		// 构造换号Activity intent
        Intent intent = getSwitchAccountIntent(mActivity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
 
        // 准备回调passerCallback
        Matrix.invokeActivity(mActivity.get(), intent, mAccountSwitchCallback);
	}
	
	private void channel_init(Message msg) {
	}
	
    public IWXAPI api;
	Map<String, String> resultunifiedorder;
	public String str_weixin_order_id;
	public String str_weixin_price;
	public String str_weixin_product_id;
	public String str_weixin_product_name;
	/**
	 * Builds the SDK container intent for an account switch. Its orientation flag comes from the
	 * activity's current configuration, and offline mode is turned off.
	 */
	private Intent getSwitchAccountIntent(boolean isLandScape) {
        Intent intent = new Intent(mActivity.get(), ContainerActivity.class);
 
        // pass the request orientation key with BOOLEAN value to the activity
        // which mean isLandScape or not
        intent.putExtra("screen_orientation", isLandScape);
 
        // which function should be launched inside the activity? here,
        // launch the changing Account function
        intent.putExtra("function_code", 258);
 
        // whether to show the close icon of the login view
        intent.putExtra("login_show_close_icon", true);
 
        // whether offline mode is supported
        intent.putExtra("support_offline", false);
 
        // whether to hide the WELLCOM layout when finished login
        intent.putExtra("hide_wellcom", true);
 
        return intent;
    }
	
	/**
	 * A fresh login request resets the shared state to 0, so mLoginCallback reports the result as
	 * a login rather than resuming a payment. The login view is always requested in landscape.
	 */
	private void channel_login(Message msg) {
		int_static_check_login = 0;
	       // true横屏，false竖屏
        doSdkLogin(true);
	}	
	
	/**
	 * Built from m_app_act rather than mActivity. Unlike the switch intent, it sets the share
	 * debug flag and sets no offline or welcome extras.
	 */
	private Intent getLoginIntent(boolean isLandScape) {
        Intent intent = new Intent(m_app_act, ContainerActivity.class);
 
        // pass the request orientation key with BOOLEAN value to the activity
        // which mean isLandScape or not
        intent.putExtra("screen_orientation", isLandScape);
 
        // which function(登陆) should be launched inside the activity
        intent.putExtra("function_code", 257);
 
        // whether to show the close icon of the login view
        intent.putExtra("login_show_close_icon", true);
 
        // 360 social share debug flag
        intent.putExtra("social_share_debug", true);
 
        return intent;
    }	
	
	/**
	 * Treats a result as cancelled when errno is -1 or absent, since optInt then returns its -1
	 * default. Unparseable data is not a cancel. Example: {"errno":0} gives false, and {} gives
	 * true.
	 */
	private boolean isCancelLogin(String data) {
        try {
            JSONObject jsonRes = new JSONObject(data);
            int errno = jsonRes.optInt("errno", -1);
            if (-1 == errno) {
                return true;
            }
        } catch (Exception e) {
        }
 
        return false;
    }	
	
	/**
	 * Nothing is reported when the user cancels. Otherwise 0 means a token came back and the new
	 * account's id and name were looked up and stored for payments, and 1 means not.
	 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
 
        // Leaves int_static_check_login unchanged and only replaces the stored account fields. If
        // "id" parses but "name" does not, the id is already overwritten while the name and token
        // keep their old values.
        @Override
        public void onFinished(String data) {
            // 用户未取消换号
            if (!isCancelLogin(data)) {
                String accessToken = parseAccessTokenFromLoginResult(data);
                String get_data = new String(Util.httpGet("https://openapi.360.cn/user/me.json?access_token=" + accessToken + "&fields=id,name,avatar,sex,area"));
                try
                {
                	JSONObject jsonRes = new JSONObject(get_data);
                	m_str_360_id = jsonRes.getString("id");
                	m_str_360_name = jsonRes.getString("name");
                	m_str_360_token = accessToken;
                }
                catch(Exception e)
                {
                	accessToken = null;
                }
                if (!TextUtils.isEmpty(accessToken)) {
                	Cocos2dxHelper.nativechangeaccountcallback(0);
                } else {
                	Cocos2dxHelper.nativechangeaccountcallback(1);
                }
            }
        }
    };
    
    /**
     * Reads data.access_token from the SDK result. It returns null, after printing the stack
     * trace, when the JSON, the data object or the key is missing.
     */
    private String parseAccessTokenFromLoginResult(String loginRes) {
        String accessToken = null;
        try {
            JSONObject loginResJson = new JSONObject(loginRes);
            JSONObject extraInfo = loginResJson.getJSONObject("data");
            accessToken = extraInfo.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return accessToken;
    }	
	
	/**
	 * Starts the SDK login through Matrix.execute. The outcome arrives in mLoginCallback, which
	 * uses int_static_check_login to decide whether this was a plain login or a login on the way
	 * to a payment.
	 */
	protected void doSdkLogin(boolean isLandScape) {
	    mIsInOffline = false; // 标志位初始化
	 
	    Intent intent = getLoginIntent(isLandScape);
	 
	    Matrix.execute(m_app_act, intent, mLoginCallback);
	}	
	
	/**
	 * Login result handler for the shared state: 0 means a plain login was asked for, 1 means
	 * logged in, and 2 means a payment is waiting on login.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
 
        @Override
        public void onFinished(String data) {
            // 如果用户取消了登录，否则进入登录处理过程
            if (isCancelLogin(data)) { 
            	// A cancel is reported to whichever side asked: state 0 gets a failed login, and
            	// any other state gets a failed payment. The state itself is left as it was, so
            	// state 2 stays 2 and the next payment starts a login again.
            	if (int_static_check_login == 0)
            	{
            		Cocos2dxHelper.nativechannellogincallback(1, "");
            	}
            	else
            	{
            		Cocos2dxHelper.native360safecallback("fail");
            	}
                return;
            }
 
            mIsInOffline = false;
 
            // 解析access token
            String accessToken = parseAccessTokenFromLoginResult(data);
            
            String str_url = "https://openapi.360.cn/user/me.json?access_token=";
            str_url += accessToken;
            str_url += "&fields=id,name,avatar,sex,area"; 
            // This blocking GET runs inside the callback. If it fails to parse or lacks "id" or
            // "name", the token is dropped, so the login or the payment waiting on it fails.
            String get_data = new String(Util.httpGet(str_url));
            try
            {
            	JSONObject jsonRes = new JSONObject(get_data);
            	m_str_360_id = jsonRes.getString("id");
            	m_str_360_name = jsonRes.getString("name");
            	m_str_360_token = accessToken;
            }
        	catch(Exception e)
        	{
        		accessToken = null;
        	}
            // Example: a payment first sets state 2 and logs in. A good token then sets state 1
            // and calls do_360pay, which now passes its check and pays with the account just
            // stored. A plain login with a good token reports 0 plus the token and moves to state
            // 1.
            if (int_static_check_login == 0)
        	{
            	if (!TextUtils.isEmpty(accessToken))
                {
            		Cocos2dxHelper.nativechannellogincallback(0, accessToken);
            		int_static_check_login = 1;
                } 
                else
                {
                	Cocos2dxHelper.nativechannellogincallback(1, "");          	
                }           
        	}
            else
            {
            	if (!TextUtils.isEmpty(accessToken))
                { 
                	int_static_check_login = 1;
                	do_360pay();
                }
            	else
            	{
            		Cocos2dxHelper.native360safecallback("fail");
            	}
            }     
        }
    };
    
    
    /**
     * Static flags that mPayCallback clears on the QT or access-token error codes and sets again
     * on codes -1, -2 and 1.
     */
    protected static boolean isAccessTokenValid = true;
    protected static boolean isQTValid = true;
    /**
     * Reports a finished payment to native code as "success" only for error_code 0, and reports
     * nothing when data is empty. optInt does not throw, so isCallbackParseOk stays false only
     * when data is not valid JSON; that case is reported once more as "fail" below.
     */
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
 
        @Override
        public void onFinished(String data) { 
            // 支付过程结束
        	if(!TextUtils.isEmpty(data)){
                boolean isCallbackParseOk = false;
 
                try {
                    JSONObject jsonRes = new JSONObject(data);
 
                    int error_code =  jsonRes.optInt("error_code");
                    Log.e("cocos2d", "errorCode :" + error_code);
                    isCallbackParseOk = true;
 
                    switch (error_code) {
                    case 0:
                      	Cocos2dxHelper.native360safecallback("success");
                        break;
 
                    case -1:
                    case -2:
                    case 1:{ 
                    	isAccessTokenValid = true;
                        isQTValid = true;
 
                        String error_msg = jsonRes.optString("error_msg");
                       	Cocos2dxHelper.native360safecallback("fail");
                        Log.e("cocos2d", "error_msg:" + error_msg);
                       
                        break;
                    }
 
                    case 4009911: { // QT error
                        isQTValid = false;
                       	Cocos2dxHelper.native360safecallback("fail");
                        Log.e("cocos2d", "error_msg: QT error");
                       
                        break;
                    }
 
                    case 4010201: { // access token error
                        isAccessTokenValid = false;
                       	Cocos2dxHelper.native360safecallback("fail");
                        Log.e("cocos2d", "error_msg: acess_token error");
                       
                        break;
                    }

                        // Codes not listed here are reported as a failed payment.
                        default:
                           	Cocos2dxHelper.native360safecallback("fail");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
 
                // 解析处理callback错误
                if (!isCallbackParseOk) { 
                 	Cocos2dxHelper.native360safecallback("fail");
                    Log.e("cocos2d", "error_msg: Data error");
                   
                }
            }
        }
    };     

    /**
     * Shared login state used by login and payment. 0 means not logged in or a new login was asked
     * for, 1 means logged in, and 2 means a payment is waiting for login. It is static, so it is
     * shared by all instances.
     */
    public static int int_static_check_login = 0;
    /**
     * Logout result handler. A which value of 0 reports nothing. Any other value, including a
     * missing key read as -1, reports a successful logout. Unparseable data reports nothing.
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
        	try {
	            JSONObject json = new JSONObject(data);
	            int which = json.optInt("which", -1);
	 
	            switch (which) {
	                case 0:
	                    break;
	 
	                default:
	                	Cocos2dxHelper.nativechannellogoutcallback(0, "success");
	                    break;
	            }
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    };	

	/**
	 * Opens the SDK exit view in landscape, passing the extras through a Bundle, and the result
	 * reaches mQuitCallback. The login state and the stored account fields are not touched here.
	 */
	private void channel_logout(Message msg) {
		Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", true);
        bundle.putInt("function_code", 2050);
	    Intent intent = new Intent(m_app_act, ContainerActivity.class);
	    intent.putExtras(bundle);
	    Matrix.invokeActivity(m_app_act, intent, mQuitCallback);
	}
	  
    /**
     * Empty until a login or account switch succeeds and its user-info lookup parses.
     */
    public String m_str_360_token = "";
    public String m_str_360_id = "";
    public String m_str_360_name = "";    
    /**
     * The token, user id and name come from the last successful login or account switch. The order fields
     * are set by pay_360safepay just before this is called.
     */
    private void do_360pay() {
        // States 0 and 2 both mean there is no usable login. The state becomes 2 and login starts,
        // and mLoginCallback calls back here once it holds a token. Any other state goes on to pay
        // with the stored account.
        if (int_static_check_login == 0 || int_static_check_login == 2) {
        	 int_static_check_login = 2;
             doSdkLogin(true);
             return;
        }
       
        // The amount is sent as the string given under the price key, unchanged. The stored id
        // fills both the SDK user id and the in-app user id.
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", true); // 横屏
        bundle.putString("access_token", m_str_360_token); // 登录成功时换取到的accesstoken
        bundle.putString("qihoo_user_id",  m_str_360_id); // 用户id
        bundle.putString("amount", str_360safe_price); // 充值金额
        bundle.putString("product_name", str_360safe_product_name); // 商品名称
        bundle.putString("product_id", str_360safe_product_id); // 商品ID
        bundle.putString("notify_uri", "http://payment.example/back/qihu360pay.aspx"); // 回调地址
        bundle.putString("app_name", Cocos2dxHelper.s_app_name); // 应用名称
        bundle.putString("app_user_name", m_str_360_name); // 应用内用户名
        bundle.putString("app_user_id", m_str_360_id); // 应用内用户id
        bundle.putString("app_order_id", str_360safe_order_id); // 开发者支付订单号
      
        Intent intent = new Intent(m_app_act, ContainerActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("function_code", 1025);
        Matrix.invokeActivity(m_app_act, intent, mPayCallback);
    }
    
    private String str_360safe_order_id = "";
    private String str_360safe_product_id = "";
    private String str_360safe_product_name = "";
    private String str_360safe_price = "";
    
	private void pay_360safepay(Message msg) {	
		//初始化
		HashMap<String, String> params = (HashMap<String, String>)msg.obj;   
		// A missing key leaves its field null. The fields are overwritten on every request, so a
		// payment waiting on login sends the most recent order.
		str_360safe_order_id = params.get("order_id");
		str_360safe_product_id = params.get("product_id");
		str_360safe_product_name = params.get("product_name");
		str_360safe_price = params.get("price");
		do_360pay();
	}	
	
	/**
	 * Shows a title and message with an Ok button whose listener does nothing. The dialog closes
	 * on click, and native code is not told.
	 */
	private void showDialog(final Message msg) {
		final Cocos2dxActivity theActivity = this.mActivity.get();
		final DialogMessage dialogMessage = (DialogMessage) msg.obj;

		final android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
				theActivity);

		b.setTitle(dialogMessage.title);
		b.setMessage(dialogMessage.message);
		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		b.create().show();
	}

	private void show_messagebox(final Message msg) {
		final Cocos2dxActivity theActivity = this.mActivity.get();
		final DialogMessage dialogMessage = (DialogMessage) msg.obj;
		// arg1 picks the layout: 0 gives one confirm button, and 1 gives confirm and cancel. Any
		// other value shows nothing and sends no callback.
		if (msg.arg1 == 0)
		{
			final android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
					theActivity);
			b.setTitle(dialogMessage.title);
			b.setMessage(dialogMessage.message);
			// Not cancelable, so the dialog closes only through its buttons, and each button sends
			// its result to do_messagebox_callback.
			b.setCancelable(false);
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			
					Cocos2dxHelper.do_messagebox_callback("ok");
				}
			});
			b.create().show();
		}
		else if (msg.arg1 == 1)
		{
			final android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
					theActivity);
			b.setTitle(dialogMessage.title);
			b.setMessage(dialogMessage.message);
			b.setCancelable(false);
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					Cocos2dxHelper.do_messagebox_callback("ok");
				}
			});
			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			
					Cocos2dxHelper.do_messagebox_callback("cancel");
				}
			});
			
			b.create().show();
		}	
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it, such as a browser for an http
	 * address.
	 */
	private void open_url(final Message msg) {		
		String str_url = (String)msg.obj;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);    
		Uri content_url = Uri.parse(str_url);   
		intent.setData(content_url);  
		
		final Cocos2dxActivity theActivity = this.mActivity.get();
		theActivity.startActivity(intent);
	}	
	
	private void run_url(final Message msg) {
		
		// msg.obj here is a package name, not a URL, and the launcher intent for that package is
		// started.
		String str_package_name = (String)msg.obj;
		
		Intent intent = mActivity.get().getPackageManager().getLaunchIntentForPackage(str_package_name);  
		// no launch intent when the package is not installed
		if (intent != null) {
			mActivity.get().startActivity(intent); 		
		}
	}	
	
	/**
	 * Shows the page inside the app's own Cocos2dxWebView activity, passing the URL as the intent
	 * data, instead of handing it to an external app.
	 */
	private void show_url(final Message msg) {
		
		String str_url = (String)msg.obj;
	
		Intent intent = new Intent(mActivity.get(), org.cocos2dx.lib.Cocos2dxWebView.class);
		Uri content_url = Uri.parse(str_url);   
		intent.setData(content_url);
				
		final Cocos2dxActivity theActivity = this.mActivity.get();
		theActivity.startActivity(intent);		
	}	

	/**
	 * Builds and shows the edit box from the fields of the EditBoxMessage in msg.obj.
	 */
	private void showEditBoxDialog(final Message msg) {

		final EditBoxMessage editBoxMessage = (EditBoxMessage) msg.obj;

		Cocos2dxEditBoxDialog editBoxDialog = new Cocos2dxEditBoxDialog(
				this.mActivity.get(), editBoxMessage.title,
				editBoxMessage.content, editBoxMessage.inputMode,
				editBoxMessage.inputFlag, editBoxMessage.returnType,
				editBoxMessage.maxLength);

		editBoxDialog.show();
	}
	
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public static class DialogMessage {
		/**
		 * Payload for HANDLER_SHOW_DIALOG and HANDLER_SHOW_MESSAGEBOX. Both fields go straight to
		 * the dialog builder.
		 */
		public String title;
		public String message;

		public DialogMessage(final String title, final String message) {
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * Payload for HANDLER_SHOW_EDITBOX_DIALOG. Each field is handed unchanged to the
	 * Cocos2dxEditBoxDialog constructor.
	 */
	public static class EditBoxMessage {
		public String title;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;

		public EditBoxMessage(final String title, final String content,
				final int inputMode, final int inputFlag,
				final int returnType, final int maxLength) {
			this.content = content;
			this.title = title;

			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
