/*
 * Connects the Unity game to the WeChat SDK through the static Api and AppID, which InitWeChat
 * creates and registers and which Authenticate, ShareWebPage and WXEntryActivity all use. Call
 * InitWeChat before Authenticate or ShareWebPage; IsWeChatInstalled returns false until then.
 * ShareWebPage chooses a scene into _reqType, wraps the link in a media message and passes it to
 * _weChatShare, which reads that scene back. Instance creates one object lazily, but the Api and
 * AppID state is static.
 */
package com.allatra;

import android.os.Environment;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.unity3d.player.UnityPlayer;

public class WeChatIntegration {	
	private static WeChatIntegration self = null;
	private int _reqType;
	
	private final int THUMB_SIZE = 150;
	private final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	private final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static IWXAPI Api;
	public static String AppID;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static WeChatIntegration Instance() {
		if (self == null) {
			self = new WeChatIntegration();
		}
	
		return self;
	}
	
	public boolean IsWeChatInstalled() {
		boolean installed;
		try {
			installed = Api.isWXAppInstalled();
		}
		catch (Exception e) {
			installed = false;
		}
		return installed;
	}
	
	public void InitWeChat(String appId) {
		Log.d("Unity", "InitWeChat " + appId);
		AppID = appId;
		// Replaces any earlier Api, then registers the same appId with WeChat.
		Api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId, true);
		Api.registerApp(appId);
		Log.d("Unity", "InitWeChat 2");
	}
	
	/**
	 * The login result does not come back from this method; WeChat returns it later through
	 * WXEntryActivity.onResp.
	 */
	public void Authenticate() {
		Log.d("Unity", "Authenticate 1");
		final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        Api.sendReq(req);
        Log.d("Unity", "Authenticate 2");
	}
		
	public void ShareWebPage(boolean isMoments, byte[] thumbImageArray, String linkurl, String title, String desc) {
		// Timeline is used only when it is requested and the client supports it. For example,
		// isMoments true on a client below the threshold falls back to the chat session scene.
		if (IsMomentsSupported() && isMoments) 
			_reqType = SendMessageToWX.Req.WXSceneTimeline;
		else _reqType = SendMessageToWX.Req.WXSceneSession;

		WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkurl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        
        msg.title = title;
        msg.description = desc;
        msg.thumbData = thumbImageArray; 
        
        _weChatShare(msg, "webpage");
	}
	
	private boolean IsMomentsSupported() {
		// Compares the installed client's reported API level against the
		// TIMELINE_SUPPORTED_VERSION threshold.
		if (Api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) return true;
		else return false;
	}
	
	private void _weChatShare(WXMediaMessage msg, String transactionString) {            
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = _buildTransaction(transactionString);
        req.message = msg;
        req.scene = _reqType;
        
        Api.sendReq(req);
	}
	
	private String _buildTransaction(final String type) {
        // For type "webpage" at 12345 ms the id is "webpage12345"; a null type gives just "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private byte[] _thumbImageDataArray;
}
