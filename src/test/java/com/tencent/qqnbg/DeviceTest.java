/*
 * Robolectric tests for ActivityMain's static device helpers, BackgroundPlayer, TenpayActivity and
 * YujianLib. Each test gets a fresh ActivityMain from Host.main after the engine shadow is reset.
 * The media-player shadow gives every source a one-second length, so audio tests can run a track
 * to its end by advancing looper time. Most helpers keep static state, so each test depends on the
 * order of its own calls and checks results between them.
 */
package com.tencent.qqnbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tencent.qqyujian.ShadowYujianLib;
import com.tencent.qqyujian.YujianLib;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

/** Music, sound files and vibration, SMS, web pages, device calls and exit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	/**
	 * Activity created in setUp; tests read the activities it started through its shadow.
	 */
	private ActivityMain main;

	@Before
	public void setUp()
	{
		// Runs before Host.main so the activity is created against a freshly reset engine shadow.
		ShadowYujianLib.reset();
		// Robolectric's media player as the device: every source plays for a second
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		main = Host.main(null);
	}

	/**
	 * Runs every task queued on the main looper; needed after calls that post work there before
	 * their effect can be seen.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void musicFilePlaysPausesResumesAndStops() throws Exception
	{
		// The bytes are never decoded, because the media-info provider from setUp answers for any
		// source.
		File music = File.createTempFile("music", ".mp3");
		Files.write(music.toPath(), new byte[] { 1, 2, 3 });

		ActivityMain.playBackgroundMusic(music.getPath(), true);
		assertTrue(ActivityMain.isBackgroundMusicPlaying());
		ActivityMain.pauseBackgroundMusic();
		assertFalse(ActivityMain.isBackgroundMusicPlaying());
		ActivityMain.resumeBackgroundMusic();
		assertTrue(ActivityMain.isBackgroundMusicPlaying());
		ActivityMain.rewindBackgroundMusic();
		assertTrue(ActivityMain.isBackgroundMusicPlaying());
		ActivityMain.stopBackgroundMusic();
		assertFalse(ActivityMain.isBackgroundMusicPlaying());
		// After a stop, the reported volume is expected to be 0.
		assertEquals(0f, ActivityMain.getBackgroundMusicVolume(), 0f);
	}

	@Test
	public void rewindAfterPauseAndResumeRestartsEndedTrack() throws Exception
	{
		File music = File.createTempFile("music", ".mp3");
		ActivityMain.playBackgroundMusic(music.getPath(), false);
		ActivityMain.pauseBackgroundMusic();
		ActivityMain.resumeBackgroundMusic();
		// Two seconds of looper time passes the one-second length from setUp, so with false given
		// at play time the track finishes and is no longer playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ActivityMain.isBackgroundMusicPlaying());

		ActivityMain.rewindBackgroundMusic();
		assertTrue(ActivityMain.isBackgroundMusicPlaying());
	}

	@Test
	public void assetPlaysAndVolumeIsClamped()
	{
		// An asset path is accepted as well as a file path.
		ActivityMain.playBackgroundMusic("music/keys.jet", false);
		assertTrue(ActivityMain.isBackgroundMusicPlaying());

		// Volume is clamped to the range 0 to 1: 1.5 reads back as 1 and -0.5 reads back as 0.
		ActivityMain.setBackgroundMusicVolume(1.5f);
		assertEquals(1f, ActivityMain.getBackgroundMusicVolume(), 0f);
		ActivityMain.setBackgroundMusicVolume(-0.5f);
		assertEquals(0f, ActivityMain.getBackgroundMusicVolume(), 0f);

		BackgroundPlayer player = BackgroundPlayer.instance;
		// Setting 50 reads back as 0.5, and one step up on the left plus one step down on the
		// right leave that reading unchanged.
		player.volumeSetMP3(50);
		player.volumeUpMP3(BackgroundPlayer.MP3_SPEAKER_LEFT);
		player.volumeDownMP3(BackgroundPlayer.MP3_SPEAKER_RIGHT);
		assertEquals(0.5f, ActivityMain.getBackgroundMusicVolume(), 0.001f);
		// The test expects the reading to stay at 0.5 through these per-speaker maximum, minimum
		// and step calls.
		player.volumeMaxMP3(BackgroundPlayer.MP3_SPEAKER_BOTH);
		player.volumeUpMP3(BackgroundPlayer.MP3_SPEAKER_BOTH);
		player.volumeMinMP3(BackgroundPlayer.MP3_SPEAKER_RIGHT);
		player.volumeDownMP3(BackgroundPlayer.MP3_SPEAKER_RIGHT);
		assertEquals(0.5f, ActivityMain.getBackgroundMusicVolume(), 0.001f);
	}

	@Test
	public void assetDescriptorFollowsJetRule()
	{
		// An .ogg name under sound/ resolves to the keys.jet asset, so the descriptor length is
		// that file's size; a name with no asset gives null.
		AssetFD fd = ActivityMain.openAssetFileFD("sound/keys.ogg");
		assertEquals(new File("src/main/assets/keys.jet").length(), fd.len);
		assertTrue(fd.descriptor.valid());
		assertNull(ActivityMain.openAssetFileFD("sound/missing.ogg"));
	}

	@Test
	public void vibrationOnAndOff()
	{
		// Vibration for 150 ms is on the shadow; passing false with 0 stops it.
		BackgroundPlayer.instance.vibrationEvent(true, 150);
		assertTrue(shadowOf(BackgroundPlayer.instance.vibrator).isVibrating());
		assertEquals(150, shadowOf(BackgroundPlayer.instance.vibrator).getMilliseconds());
		BackgroundPlayer.instance.vibrationEvent(false, 0);
		assertFalse(shadowOf(BackgroundPlayer.instance.vibrator).isVibrating());
	}

	@Test
	public void smsIsSentAndFailureReported()
	{
		ActivityMain.sendSmsMessage("10086", "hello");
		// Sending is asynchronous; Host.idleUntil idles the looper and polls every 10 ms, for ten
		// seconds at most, until the status reads 2 after a success.
		Host.idleUntil(() -> ActivityMain.getSmsStatus() == 2);
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		ActivityMain.sendSmsMessage("", "hello");   // sending throws
		// A send that throws is expected to set status 3.
		Host.idleUntil(() -> ActivityMain.getSmsStatus() == 3);
	}

	@Test
	public void openUrlStartsBrowser()
	{
		ActivityMain.openUrl("http://example.com/news");
		// openUrl posts its work, so the looper must idle before the started intent is visible.
		idle();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/news", i.getDataString());
	}

	@Test
	public void payPageLoadsKeepsLinksCancelsSslAndClosesFromCorner()
	{
		ActivityMain.openWebView("http://example.com/pay");
		idle();
		Intent i = shadowOf(main).getNextStartedActivity();
		// The payment page is built from the exact intent that openWebView started, so its extras
		// carry the URL.
		TenpayActivity pay = Robolectric.buildActivity(TenpayActivity.class, i).setup().get();
		idle();
		WebView web = pay._webView;
		assertEquals("http://example.com/pay", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "http://example.com/pay", null);
		// The progress view is visible while a page loads and hidden once it finishes.
		assertEquals(View.VISIBLE, pay._progress.getVisibility());
		client.onPageFinished(web, "http://example.com/pay");
		assertEquals(View.INVISIBLE, pay._progress.getVisibility());
		// Returning true while loading the link in the same view keeps navigation inside the
		// payment page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/next"));
		assertEquals("http://example.com/next", shadowOf(web).getLastLoadedUrl());

		final boolean[] cancelled = { false };
		client.onReceivedSslError(web, new SslErrorHandler()
		{
			@Override
			public void cancel()
			{
				cancelled[0] = true;
			}
		}, null);
		// An SSL error is cancelled rather than allowed to proceed.
		assertTrue(cancelled[0]);

		int w = pay.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// A touch release 10 px from the left edge does nothing; one 5 px from the right edge,
		// near the top, finishes the activity.
		pay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
		assertFalse(pay.isFinishing());
		pay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w - 5, 5, 0));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void deviceCalls()
	{
		// The SD path ends in a slash.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ActivityMain.getSDPath());
		assertSame(main.getWindow().getDecorView().getRootView(), main.getRootView());
		// Under the test application the channel id reads "none".
		assertEquals("none", Host.app().loadChannelId());

		ShadowBuild.setModel("Pixel");
		ShadowBuild.setProduct("sdk");
		assertFalse(ActivityMain.isMeizuPhone());   // the model is read when the screen is made
		Host.main(null);
		assertFalse(ActivityMain.isMeizuPhone());
		// The product is read at call time, so changing it alone switches the answer without
		// recreating the screen.
		ShadowBuild.setProduct("meizu_mx2");
		assertTrue(ActivityMain.isMeizuPhone());
		ShadowBuild.setProduct("sdk");
		ShadowBuild.setModel("meizu MX");
		Host.main(null);
		assertTrue(ActivityMain.isMeizuPhone());

		// The shadow records the kill of this process's own pid, and the game-started flag is
		// cleared.
		ActivityMain.terminateProcess();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(ActivityMain.instance._gameStarted);
	}

	@Test
	public void yujianLibInitAddsFieldOnceActivityAndViewAreSet()
	{
		YujianLib lib = new YujianLib(0);
		// Static fields persist across tests, so they are cleared before the checks.
		YujianLib.s_textField = null;
		YujianLib.s_yjActivity = null;
		lib.init(new RelativeLayout.LayoutParams(10, 10));
		// With no activity set, init leaves the field unset.
		assertNull(YujianLib.s_textField);

		lib.setYujianActivity(main);
		lib.init(new RelativeLayout.LayoutParams(10, 10));
		ViewGroup content = main.findViewById(android.R.id.content);
		// Once an activity is set, init places the field in that activity's content view.
		assertTrue(content.indexOfChild(YujianLib.s_textField) >= 0);
	}
}
