/*
 * Robolectric tests of login through ActivityMain's static entry points and the WtloginHelper
 * stub. Results are observed as the calls that ShadowYujianLib records for the engine, with last()
 * giving the newest. The stub logs each picture's code under its tag, and pictureCode reads it
 * back to answer the check. Hall tests either build ActivityMain directly with a hall intent
 * through Host.main, or go through the full FlashActicity launch, which needs storage and the
 * update server.
 */
package com.tencent.qqnbg;

import com.tencent.qqyujian.ShadowYujianLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.jaltalio.JaltaLioHall;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import oicq.wlogin_sdk.request.WtloginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Password login, auto login, picture check, game-hall start and login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Before
	public void resetEngine()
	{
		// Clears the recorded engine calls so each test sees only its own.
		ShadowYujianLib.reset();
	}

	@After
	public void tearDown()
	{
		// Only the hall launch tests start a server; stopping a missing one does nothing.
		Host.stopServer();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String last()
	{
		List<String> calls = Host.calls();
		// An empty string keeps startsWith checks failing with a readable message instead of
		// throwing.
		return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
	}

	/** The picture's code, as the person who reads the picture would give it. */
	private static String pictureCode()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(WtloginHelper.TAG);
		String msg = logs.get(logs.size() - 1).msg;
		// The code follows the last ": " in the newest log message under the stub's tag.
		return msg.substring(msg.lastIndexOf(": ") + 2);
	}

	private static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		// Masking stops sign extension: byte -1 prints as "ff", not "ffffffff".
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/** A first password login on this device: the picture, then the right answer. */
	private static void loginFirstTime(String account, String password)
	{
		ActivityMain.loginWithPassword(account, password);
		idle();
		// A first password login on this device must ask for a picture before it succeeds.
		assertTrue(last(), last().startsWith("setPiccode("));
		ActivityMain.checkPicture(account, pictureCode());
		idle();
	}

	@Test
	public void passwordLoginTellsGameAndHall()
	{
		Host.main(null);
		loginFirstTime("10001", "secret");

		byte[] a2 = ActivityMain.mLoginHelper.GetA2A2KeyBuf("10001", ActivityMain.mAppid);
		// Success reports the account, the key length 16, then the key in hex; the hall receives
		// the same key.
		assertEquals("loginSuccess(10001,16:" + hex(a2) + ")", last());
		assertArrayEquals(a2, Host.app().getJaltaLioHall().getA2Sig());

		// a second account clears the first one's data
		ActivityMain.loginWithPassword("10002", "other");
		idle();
		// Logging in with another account removes the first account's stored A1 and A2.
		assertNull(ActivityMain.mLoginHelper.GetA1ByAccount("10001", ActivityMain.mAppid));
		assertNull(ActivityMain.mLoginHelper.GetA2A2KeyBuf("10001", ActivityMain.mAppid));
	}

	@Test
	public void failedLoginTellsGameTheMessage()
	{
		Host.main(null);
		ActivityMain.loginWithPassword("no-number", "secret");
		idle();
		// A non-numeric account fails, and the message passed to the game is not empty.
		assertEquals("loginFailed(" + ActivityMain.mLoginHelper.GetLastErrMsg().getMessage() + ")", last());
		assertTrue(last().length() > "loginFailed()".length());
	}

	@Test
	public void autoLoginUsesLastAccountsSignature()
	{
		Host.main(null);
		ActivityMain.login();   // no account yet: nothing
		idle();
		// With no saved account, login does nothing beyond the two startup calls.
		assertEquals(Arrays.asList("setCanAutoLogin(0)", "setSavePassword(1)"), Host.calls());

		loginFirstTime("10001", "secret");
		Host.clearCalls();
		Host.main(null);
		// A new ActivityMain reports the last account first and enables auto login.
		assertEquals(Arrays.asList("setLastAccount(10001)", "setCanAutoLogin(1)", "setSavePassword(1)"), Host.calls());

		ActivityMain.login();
		idle();
		assertTrue(last(), last().startsWith("loginSuccess(10001,16:"));
	}

	@Test
	public void pictureCheckWrongAnswerAndRefreshBringNewPictures()
	{
		Host.main(null);
		ActivityMain.loginWithPassword("10001", "secret");
		idle();
		// the picture reaches the game as PNG
		assertTrue(last(), last().matches("setPiccode\\(\\d+:89504e470d0a1a0a.*\\)"));
		String first = pictureCode();

		Host.clearCalls();
		ActivityMain.checkPicture("10001", "wrong");
		idle();
		assertTrue(last(), last().startsWith("setPiccode("));
		// A wrong answer brings a new picture, and so does a refresh, each with a different code.
		String second = pictureCode();

		Host.clearCalls();
		ActivityMain.refreshPicture("10001");
		idle();
		assertTrue(last(), last().startsWith("setPiccode("));
		String third = pictureCode();
		assertNotEquals(second, third);

		Host.clearCalls();
		// An earlier picture's code is rejected once a newer picture has been issued.
		ActivityMain.checkPicture("10001", second);   // the old code no longer works
		idle();
		assertTrue(last(), last().startsWith("setPiccode("));
		ActivityMain.checkPicture("10001", pictureCode());
		idle();
		assertTrue(last(), last().startsWith("loginSuccess(10001,"));
		assertNotEquals(first, second);
	}

	private static Intent fromHall()
	{
		Intent i = Host.launcherIntent();
		// Extras the hall adds to the launcher intent: the hall flag and the two report channels.
		i.putExtra("KEY_START_FROM_HALL", true);
		i.putExtra("KEY_REPORT_CHID", "77");
		i.putExtra("KEY_REPORT_STATCHANNEL", "STAT_77");
		return i;
	}

	private static ActivityMain startFromHall(Intent start) throws Exception
	{
		// The full launch runs the key update, so it needs mounted storage and the server.
		Host.storage(64);
		Host.serve();
		ActivityMain main = org.robolectric.Robolectric.buildActivity(ActivityMain.class, Host.launch(start)).setup().get();
		idle();
		return main;
	}

	@Test
	public void hallWithA2KeyLogsInByKey() throws Exception
	{
		Host.main(null);
		loginFirstTime("10001", "secret");
		byte[] a2 = ActivityMain.mLoginHelper.GetA2A2KeyBuf("10001", ActivityMain.mAppid);

		Intent start = fromHall();
		// The account goes as a long and the key as bytes, as the hall sends them.
		start.putExtra("KEY_WTLOGINACCOUNT", 10001L);
		start.putExtra("a2_a2key", a2);
		Host.clearCalls();
		startFromHall(start);

		Hashtable cfg = Host.app().readCofigFile();
		assertEquals("10001", cfg.get("qq"));
		// The cfg keeps the account and the Base64 of the key, with no password, plus both report
		// channels.
		assertEquals(Base64.encode(a2), cfg.get("a2sig"));
		assertNull(cfg.get("password"));
		assertEquals("77", cfg.get("report_chid"));
		assertEquals("STAT_77", cfg.get("report_statchannel"));
		// From the hall, the last account is reported after the two flags rather than before.
		assertEquals(Arrays.asList("setCanAutoLogin(1)", "setSavePassword(1)", "setLastAccount(10001)"), Host.calls());

		ActivityMain.loginHall();
		idle();
		assertTrue(last(), last().startsWith("loginSuccess(10001,16:"));
	}

	@Test
	public void hallKeyFromBroadcastLogsInAgain()
	{
		Host.main(null);
		loginFirstTime("10001", "secret");
		Intent start = fromHall();
		start.putExtra("KEY_WTLOGINACCOUNT", 10001L);
		start.putExtra("a2_a2key", ActivityMain.mLoginHelper.GetA2A2KeyBuf("10001", ActivityMain.mAppid));
		Host.main(start);
		ActivityMain.loginHall();
		idle();
		ActivityMain.loginSucessNotify();
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// The login notice broadcast carries the current key under KEY_LOGIN_A2A2KEY.
		byte[] key = sent.get(sent.size() - 1).getByteArrayExtra("KEY_LOGIN_A2A2KEY");

		// the hall starts the game again with the key that it was sent
		start.putExtra("a2_a2key", key);
		Host.main(start);
		ActivityMain.loginHall();
		idle();
		// Starting again with the broadcast key logs in with exactly that key.
		assertEquals("loginSuccess(10001,16:" + hex(key) + ")", last());
	}

	@Test
	public void hallWithPasswordLogsInByMd5AndNotifiesHall() throws Exception
	{
		// The hall's password is the MD5 as 32 lowercase hex characters, not the 16 raw digest
		// bytes.
		byte[] md5 = hex(MessageDigest.getInstance("MD5").digest("secret".getBytes("UTF-8"))).getBytes();
		Intent start = fromHall();
		start.putExtra("KEY_CURACCOUNT", 10003L);
		start.putExtra("KEY_CUR_PWD", md5);
		startFromHall(start);
		assertEquals(Base64.encode(md5), Host.app().readCofigFile().get("password"));

		ActivityMain.loginHall();
		idle();
		assertTrue(last(), last().startsWith("setPiccode("));
		ActivityMain.checkPicture("10003", pictureCode());
		idle();
		assertTrue(last(), last().startsWith("loginSuccess(10003,16:"));
		// The stored A1 for the account equals those hex bytes.
		assertArrayEquals(md5, ActivityMain.mLoginHelper.GetA1ByAccount("10003", ActivityMain.mAppid));

		ActivityMain.loginSucessNotify();
		Host.app().getJaltaLioHall().launch();
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// After the notice and the hall launch, the second-to-last broadcast is the login one with
		// KEY_ID 1, and the last has KEY_ID 3.
		Intent login = sent.get(sent.size() - 2);
		assertEquals("com.tencent.jaltalio.gamenotification", login.getAction());
		assertEquals(1, login.getIntExtra("KEY_ID", 0));
		assertEquals(10003L, login.getLongExtra("KEY_LOGIN_ACCOUNT", 0));
		assertArrayEquals(md5, login.getByteArrayExtra("KEY_LOGIN_PWD"));
		assertEquals(3, sent.get(sent.size() - 1).getIntExtra("KEY_ID", 0));
	}

	@Test
	public void hallLoginBroadcastReachesOnlyPermittedAppsAndKeepsSaveChoice()
	{
		Intent start = fromHall();
		start.putExtra("KEY_CURACCOUNT", 10003L);
		start.putExtra("KEY_CUR_PWD", "md5".getBytes());
		Host.main(start);
		// an app that does not hold the hall's permission
		final List<Intent> heard = new ArrayList<Intent>();
		// A receiver registered without the hall's permission must hear none of these broadcasts.
		Host.app().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		}, new IntentFilter("com.tencent.jaltalio.gamenotification"));

		JaltaLioHall hall = Host.app().getJaltaLioHall();
		hall.login();
		hall.setSavePassword(false);
		hall.login();
		idle();
		assertEquals(Collections.emptyList(), heard);
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// The first login broadcast carries the default save choice, true; the second carries
		// false after setSavePassword(false).
		assertTrue(sent.get(sent.size() - 2).getBooleanExtra("KEY_SAVE_PWD", false));
		assertFalse(sent.get(sent.size() - 1).getBooleanExtra("KEY_SAVE_PWD", true));
	}
}
