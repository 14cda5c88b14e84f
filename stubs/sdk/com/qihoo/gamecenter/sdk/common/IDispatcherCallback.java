/* Stand-in for the 360 game SDK's screen callback (see Matrix): the reply of a screen, as JSON. */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
