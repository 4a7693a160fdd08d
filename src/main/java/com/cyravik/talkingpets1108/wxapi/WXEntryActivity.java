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
	public void onCreate(Bundle b) {
		super.onCreate(b);
		WeChatIntegration.Api.handleIntent(getIntent(), this);
		finish();
	}
	
	public void onReq(BaseReq arg0) {
		Log.d("Unity", "onReq");
	}
	
	public void onResp(BaseResp p) {
		Log.d("Unity", "onResp 1");
		if (p instanceof SendAuth.Resp) {
			UnityPlayer.UnitySendMessage("App", "OnAuthResponce", String.valueOf(p.errCode) + "," + ((SendAuth.Resp) p).token);
		}
		Log.d("Unity", "onResp 2");
	}
}
