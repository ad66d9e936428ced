// Stand-in for the native game engine, which is not rebuilt: a Robolectric shadow of YujianLib.
// Robolectric instruments YujianLib once this shadow is registered in robolectric.properties, so
// System.loadLibrary does nothing and each native call lands here. Every call is recorded with its
// arguments, in order, in calls (byte arrays as length:hex), and logged; runs and tests read what
// the engine was told from that list.
package com.tencent.qqyujian;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(YujianLib.class)
public class ShadowYujianLib
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Resetter
	public static void reset()
	{
		calls.clear();
	}

	private static void record(String name, Object... args)
	{
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				sb.append(',');
			if (args[i] instanceof byte[])
			{
				byte[] data = (byte[]) args[i];
				sb.append(data.length).append(':');
				for (byte b : data)
					sb.append(String.format("%02x", b & 0xFF));
			}
			else
				sb.append(args[i]);
		}
		String call = sb.append(')').toString();
		Log.i("engine", call);
		calls.add(call);
	}

	@Implementation
	protected void gameStartup(int ilayoutWidth, int ilayoutHeight, float kScaleX, float kScaleY)
	{
		record("gameStartup", ilayoutWidth, ilayoutHeight, kScaleX, kScaleY);
	}

	@Implementation
	protected void gameResume()
	{
		record("gameResume");
	}

	@Implementation
	protected void gameFrame()
	{
		record("gameFrame");
	}

	@Implementation
	protected void gamePause()
	{
		record("gamePause");
	}

	@Implementation
	protected void gameEnd()
	{
		record("gameEnd");
	}

	@Implementation
	protected void loginSuccess(String sId, byte[] byterKey)
	{
		record("loginSuccess", sId, byterKey);
	}

	@Implementation
	protected void loginFailed(String key)
	{
		record("loginFailed", key);
	}

	@Implementation
	protected void setLastAccount(String account)
	{
		record("setLastAccount", account);
	}

	@Implementation
	protected void setCanAutoLogin(int flag)
	{
		record("setCanAutoLogin", flag);
	}

	@Implementation
	protected void setSavePassword(int flag)
	{
		record("setSavePassword", flag);
	}

	@Implementation
	protected void setPiccode(byte[] piccode)
	{
		record("setPiccode", piccode);
	}

	@Implementation
	protected void motionEvent(long nowTime, int action, float posX, float posY, float pressure, float size, int mPointerId)
	{
		record("motionEvent", nowTime, action, posX, posY, pressure, size, mPointerId);
	}

	@Implementation
	protected void textChanged()
	{
		record("textChanged");
	}
}
