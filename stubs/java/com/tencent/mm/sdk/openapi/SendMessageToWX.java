// Stand-in for the old WeChat SDK (no registry serves this package): only the members the code calls.
package com.tencent.mm.sdk.openapi;

/** Sharing a message to a WeChat chat or to Moments. */
public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
