/*
 * Receives WeChat's callback intent, dispatches it through the shared WeChatIntegration.Api, which
 * InitWeChat must have set, and closes itself at once. Only authentication responses reach Unity:
 * onResp sends errCode and the token joined by a comma to the App object's OnAuthResponce method.
 */
package com.cyravik.talkingpets1108.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.allatra.WeChatIntegration;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatIntegration.Api.handleIntent(getIntent(), this);
		finish();
	}
	
	public void onReq(BaseReq baseReq) {
		Log.d("Unity", "onReq");
	}
	
	public void onResp(BaseResp resp) {
		Log.d("Unity", "onResp 1");
		if (resp instanceof SendAuth.Resp) {
			UnityPlayer.UnitySendMessage("App", "OnAuthResponce", resp.errCode + "," + ((SendAuth.Resp) resp).token);
		}
		Log.d("Unity", "onResp 2");
	}
}
