/* Stand-in for the old WeChat SDK's factory (the served SDK has another package). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/**
	 * Ignores both arguments and returns an object with nothing to call.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
		};
	}
}
