// Stand-in for the old WeChat SDK (no registry serves this package): only the members the code calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** The app's link to WeChat, made by {@link WXAPIFactory}. */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The installed WeChat's API level, 0 when it is not installed. */
	int getWXAppSupportAPI();

	/** Hands the request to WeChat; false when WeChat is not installed. */
	boolean sendReq(BaseReq req);

	/** Passes an answer that WeChat put into the intent to the handler; false when it holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
