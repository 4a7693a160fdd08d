/*
 * Takes the intent WeChat returns to this app, hands it with this activity as handler to
 * WeChatIntegration.Api.handleIntent, then finishes at once; only auth responses are forwarded to
 * Unity, and everything else is just logged.
 */
package com.allatra.talkingpets1001.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.allatra.WeChatIntegration;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		WeChatIntegration.Api.handleIntent(getIntent(), this);
    	
    	finish();
	}

	@Override
	public void onReq(BaseReq baseReq)
	{
		Log.d("Unity", "onReq");
	}

	@Override
	public void onResp(BaseResp resp)
	{
		Log.d("Unity", "onResp 1");
		String result = "";
		if (resp instanceof SendAuth.Resp) {
			int errCode = resp.errCode;
			// Error code and token are comma-joined for the Unity object App, so code 0 and token
			// abc give "0,abc"; a null token becomes the text null.
			result = (errCode + "," + ((SendAuth.Resp) resp).token);
			
			UnityPlayer.UnitySendMessage ("App", "OnAuthResponce", result);
		}
		Log.d("Unity", "onResp 2");
	}
}
