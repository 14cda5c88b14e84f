/* Stand-in for the old WeChat SDK's API object (the served SDK has another package): the game only creates it. */
package com.tencent.mm.sdk.openapi;

/**
 * Declares no methods, unlike the WeChat SDK's IWXAPI, which has registerApp, sendReq and others.
 */
public interface IWXAPI {
}
