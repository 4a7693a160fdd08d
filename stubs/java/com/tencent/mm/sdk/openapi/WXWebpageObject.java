// Stand-in for the old WeChat SDK (no registry serves this package): only the members the code calls.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
