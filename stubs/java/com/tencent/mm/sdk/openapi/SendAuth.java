// Stand-in for the old WeChat SDK (no registry serves this package): only the members the code calls.
package com.tencent.mm.sdk.openapi;

/** Sign-in with WeChat. */
public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String token;
	}
}
