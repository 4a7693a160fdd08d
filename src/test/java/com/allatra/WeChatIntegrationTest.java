/*
 * Drives WeChatIntegration under Robolectric against the WeChat SDK stub. WeChat counts as
 * installed only once com.tencent.mm is added to the shadow package manager, and its versionCode
 * is the API level the stub reports. Requests appear as activities started from the game activity.
 * Answers are played back by building each WXEntryActivity with the answer's extras. What reaches
 * the game is counted among the log entries UnityPlayer writes under the tag Unity.
 */
package com.allatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeChatIntegrationTest {
	/**
	 * Every app package has its own entry activity, and each must hand answers to the game the
	 * same way.
	 */
	private static final Class<?>[] ENTRY_ACTIVITIES = {
			com.allatra.talkingpets1001.wxapi.WXEntryActivity.class,
			com.allatra.talkingpets1003.wxapi.WXEntryActivity.class,
			com.allatra.talkingpets1004.wxapi.WXEntryActivity.class,
			com.allatra.talkingpets1108.wxapi.WXEntryActivity.class,
			com.cyravik.talkingpets1108.wxapi.WXEntryActivity.class };

	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).create().get();
		UnityPlayer.currentActivity = game;
	}

	private void installWeChat(int apiLevel) {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// The SDK stub reports versionCode as WeChat's API level, so the tests choose it to fall
		// on either side of the level Moments sharing needs.
		weChat.versionCode = apiLevel;
		shadowOf(game.getPackageManager()).installPackage(weChat);
	}

	/** Plays WeChat answering through one of the entry activities; returns whether it finished. */
	@SuppressWarnings("unchecked")
	private static boolean answer(Class<?> entryActivity, Intent answer) {
		// create() runs onCreate with the answer intent; the tests expect the activity to have
		// called finish by then.
		return Robolectric.buildActivity((Class<Activity>) entryActivity, answer).create().get().isFinishing();
	}

	private static long messagesToGame(String message) {
		return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals(message)).count();
	}

	@Test
	public void signsInAndHandsTheAnswerToTheGame() {
		installWeChat(0x21020001);
		WeChatIntegration.Instance().InitWeChat("wx-app");
		assertTrue(WeChatIntegration.Instance().IsWeChatInstalled());

		WeChatIntegration.Instance().Authenticate();
		Intent request = shadowOf(game).getNextStartedActivity();
		assertEquals("com.tencent.mm", request.getPackage());
		assertEquals("snsapi_userinfo", request.getStringExtra("scope"));

		for (Class<?> entryActivity : ENTRY_ACTIVITIES) {
			// The token is unique per entry activity, so a count of exactly 1 proves that this
			// activity sent its own answer and not an earlier one's.
			String token = "token-" + entryActivity.getName();
			Intent auth = new Intent().putExtra("type", "auth").putExtra("errCode", 0).putExtra("token", token);
			assertTrue(answer(entryActivity, auth));
			// The message goes to game object App, method OnAuthResponce, with payload
			// errCode,token; for example, "0,token-...".
			assertEquals(1, messagesToGame("UnitySendMessage(App, OnAuthResponce, 0," + token + ")"));
		}
	}

	private Intent share(boolean isMoments) {
		WeChatIntegration.Instance().ShareWebPage(isMoments, new byte[] {7, 8}, "https://example.com/p", "Title", "Text");
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void sharesToMomentsOnlyWhenAskedAndSupported() {
		installWeChat(0x21020001);
		WeChatIntegration.Instance().InitWeChat("wx-app");
		Intent moments = share(true);
		assertEquals(1, moments.getIntExtra("scene", -1));
		assertEquals("https://example.com/p", moments.getStringExtra("webpageUrl"));
		assertEquals("Title", moments.getStringExtra("title"));
		assertEquals("Text", moments.getStringExtra("description"));
		assertArrayEquals(new byte[] {7, 8}, moments.getByteArrayExtra("thumbData"));
		// Passing false asks for a chat, scene 0.
		assertEquals(0, share(false).getIntExtra("scene", -1));

		// Installing again with the lower level replaces the package info. At 0x21020000 a Moments
		// request falls back to scene 0, while 0x21020001 gave scene 1.
		installWeChat(0x21020000);
		assertEquals(0, share(true).getIntExtra("scene", -1));
	}

	@Test
	public void startsNothingWithoutWeChatAndSendsTheGameOnlyAuthAnswers() {
		WeChatIntegration.Instance().InitWeChat("wx-app");
		assertFalse(WeChatIntegration.Instance().IsWeChatInstalled());
		WeChatIntegration.Instance().Authenticate();
		// With WeChat absent the stub's sendReq starts nothing.
		assertNull(shadowOf(game).getNextStartedActivity());

		for (Class<?> entryActivity : ENTRY_ACTIVITIES)
			assertTrue(answer(entryActivity, new Intent().putExtra("type", "share").putExtra("errCode", 0)));
		assertEquals(0, ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.startsWith("UnitySendMessage")).count());
	}
}
