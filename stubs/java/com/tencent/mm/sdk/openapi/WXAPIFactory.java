// Stand-in for the old WeChat SDK (no registry serves this package): only the members the code calls.
// WeChat the app is reached through intents for its package; its answers come back as intent extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/**
	 * The checkSignature argument is ignored in this stub, and every call returns a new instance;
	 * the WeChat SDK uses checkSignature to decide whether to verify the installed WeChat's
	 * signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI(context, appId);
	}

	private static final class WXAPI implements IWXAPI {
		private static final String WECHAT_PACKAGE = "com.tencent.mm";
		private final Context context;
		private String appId;

		WXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		public boolean isWXAppInstalled() {
			return weChat() != null;
		}

		public int getWXAppSupportAPI() {
			PackageInfo weChat = weChat();
			return weChat == null ? 0 : weChat.versionCode;
		}

		private PackageInfo weChat() {
			try {
				return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) return false;
			Intent intent = new Intent("com.tencent.mm.sdk.openapi.REQUEST").setPackage(WECHAT_PACKAGE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("appId", appId).putExtra("transaction", req.transaction);
			if (req instanceof SendAuth.Req) {
				SendAuth.Req auth = (SendAuth.Req) req;
				intent.putExtra("type", "auth").putExtra("scope", auth.scope).putExtra("state", auth.state);
			} else if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req share = (SendMessageToWX.Req) req;
				intent.putExtra("type", "share").putExtra("scene", share.scene)
						.putExtra("webpageUrl", share.message.mediaObject.webpageUrl)
						.putExtra("title", share.message.title)
						.putExtra("description", share.message.description)
						.putExtra("thumbData", share.message.thumbData);
			}
			context.startActivity(intent);
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra("errCode")) return false;
			BaseResp resp = new BaseResp();
			if ("auth".equals(intent.getStringExtra("type"))) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.token = intent.getStringExtra("token");
				resp = auth;
			}
			resp.errCode = intent.getIntExtra("errCode", 0);
			handler.onResp(resp);
			return true;
		}
	}
}
