package cn.pelvovex.BKPluginsSDK;

/**
 * Receives the replies of the plug-in app that BKPluginsSDK.handle_message reads from the
 * PLUGINS_RET intents.
 */
public interface BKPluginsInterface {
	// PLUGINS_RET_1: WeChat login
	public void on_auth_ret(int code, String msg, String data);

	// PLUGINS_RET_2 and PLUGINS_RET_5: share of a link or of an image
	public void on_share_ret(int code, String msg);

	// PLUGINS_RET_3 (type 1, WeChat pay) and PLUGINS_RET_4 (type 2, channel pay)
	public void on_pay_ret(int type, int code, String msg);
}
