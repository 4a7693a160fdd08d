// The start: on a phone Unity is the host; here this example does its part, with Robolectric as
// Android. It builds the game's activity, sets UnityPlayer.currentActivity, calls the plug-ins as
// the game's scripts do and prints what each returns or starts. It asserts nothing and is not a test.
// mvn -q test -Dtest=UnityHostExample -Dwav=example/hello.wav [-DappId=..] [-Dpkg=..] [-Dapk=..]

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.zalravan.libtmfe.Wrapper;
import com.allatra.WeChatIntegration;
import com.allatra.applauncher.ApplicationLauncher;
import com.allatra.appupdater.ApplicationUpdater;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// Any created Activity can act as the game; the plug-ins find it only through
		// UnityPlayer.currentActivity, so that field must be set before the first plug-in call.
		Activity game = Robolectric.buildActivity(Activity.class).create().get();
		UnityPlayer.currentActivity = game;

		String wav = System.getProperty("wav", "example/hello.wav");
		// The output names drop a trailing .wav from the input path; for example,
		// example/hello.wav gives example/hello.voice and example/hello.decoded.wav.
		String voice = wav.replaceAll("\\.wav$", "") + ".voice";
		String decoded = wav.replaceAll("\\.wav$", "") + ".decoded.wav";
		// The concatenation evaluates left to right, so the sizes are read after Encode returns;
		// File.length gives 0 for a file that was not written.
		System.out.println("Wrapper.Encode(" + wav + ", " + voice + ") = " + Wrapper.Encode(wav, voice)
				+ "; " + new File(wav).length() + " -> " + new File(voice).length() + " bytes");
		System.out.println("Wrapper.Decode(" + voice + ", " + decoded + ") = " + Wrapper.Decode(voice, decoded)
				+ "; " + new File(decoded).length() + " bytes");

		WeChatIntegration weChat = WeChatIntegration.Instance();
		weChat.InitWeChat(System.getProperty("appId", "wx-example"));
		System.out.println("IsWeChatInstalled() = " + weChat.IsWeChatInstalled());
		weChat.Authenticate();
		weChat.ShareWebPage(true, new byte[0], "https://example.com/pet", "My pet", "Listen to my pet");
		printStarted(game, "sent to WeChat");

		// Defaults to the host activity's own package name.
		String pkg = System.getProperty("pkg", game.getPackageName());
		System.out.println("isApplicationInstalled(" + pkg + ") = " + ApplicationLauncher.isApplicationInstalled(pkg)
				+ ", version code " + ApplicationLauncher.getApplicationVersionCode(pkg)
				+ ", version name " + ApplicationLauncher.getApplicationVersionName(pkg));
		ApplicationLauncher.openApplicationWithIntent(pkg, "from=unity");
		ApplicationUpdater.installApplicationUpdate(System.getProperty("apk", "/sdcard/Download/update.apk"));
		printStarted(game, "started");

		// UnitySendMessage logs every message under the tag Unity, so filtering those entries
		// shows what the game would receive; peek prints each entry as count consumes the stream.
		long received = ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.startsWith("UnitySendMessage"))
				.peek(log -> System.out.println("the game received " + log.msg)).count();
		System.out.println("messages to the game: " + received);
	}

	/**
	 * getNextStartedActivity removes each intent it returns, so a call prints every activity
	 * started since the previous call, or "nothing" when none was started.
	 */
	private static void printStarted(Activity game, String what) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		if (intent == null) System.out.println(what + ": nothing");
		for (; intent != null; intent = shadowOf(game).getNextStartedActivity())
			System.out.println(what + ": " + intent + " " + intent.getExtras());
	}
}
