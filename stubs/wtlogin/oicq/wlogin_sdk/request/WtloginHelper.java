// Stand-in for the sign-in SDK, which can't be had here: a plain local sign-in service, not the
// real one. Per account it keeps A1 (the password signature: the password's MD5 as lower-case hex,
// in ASCII bytes) and A2 (16 random bytes issued at each password login, kept by a login with the
// A2 itself), and the last account that logged in, per device in the context's SharedPreferences.
// An account with no A1 on this device yet must pass a picture check, whose code is drawn into a
// PNG and written to the log under TAG; the right answer lets the waiting login succeed. Results
// reach the listener on the main thread after the call returns.
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;

public class WtloginHelper
{
	public static final String TAG = "WtloginStandIn";

	private static final int SUCCESS = 0;
	private static final int ERROR = 1;
	private static final int NEED_PICTURE = 2;
	private static final int NEED_PASSWORD = 15;

	/** The text of the last failure. */
	public static class ErrMsg
	{
		private final String message;

		ErrMsg(String message)
		{
			this.message = message;
		}

		public String getMessage()
		{
			return message;
		}
	}

	private final SharedPreferences prefs;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final SecureRandom random = new SecureRandom();
	private WtloginListener listener = null;
	private ErrMsg lastErr = new ErrMsg(null);

	// The login that waits for its picture check.
	private String waitAccount = null;
	private byte[] waitA1 = null;
	private String waitCode = null;

	public WtloginHelper(Context context)
	{
		prefs = context.getSharedPreferences("wtlogin", Context.MODE_PRIVATE);
	}

	public void SetListener(WtloginListener listener)
	{
		this.listener = listener;
	}

	public void SetTkTimeOut(long timeout)
	{
	}

	public ErrMsg GetLastErrMsg()
	{
		return lastErr;
	}

	public void GetStWithPasswd(final String account, long appid, String passwd, final WUserSigInfo userSigInfo, int flags)
	{
		byte[] a1 = passwd.length() > 0 ? md5Hex(passwd).getBytes() : userSigInfo._userPasswdSig;
		final int code = loginWithA1(account, a1, userSigInfo);
		post(() -> listener.OnGetStWithPasswd(account, appid, 0, 0, null, userSigInfo, code));
	}

	public void GetStWithPasswdMd5(final String account, long appid, String passwdMd5, final WUserSigInfo userSigInfo, int flags)
	{
		final int code = loginWithA1(account, passwdMd5.getBytes(), userSigInfo);
		post(() -> listener.OnGetStWithPasswd(account, appid, 0, 0, null, userSigInfo, code));
	}

	public void GetStWithoutPasswd(final String account, long srcAppid, long dstAppid, final WUserSigInfo userSigInfo, int flags)
	{
		final int code;
		if (GetA2A2KeyBuf(account, srcAppid) != null)
			code = succeed(account, GetA1ByAccount(account, srcAppid), GetA2A2KeyBuf(account, srcAppid), userSigInfo);
		else if (GetA1ByAccount(account, srcAppid) != null)
			code = NEED_PASSWORD;
		else
			code = fail("没有该帐号的登录记录");
		post(() -> listener.OnGetStWithoutPasswd(account, srcAppid, dstAppid, 0, 0, userSigInfo, code));
	}

	public void GetStWithoutPasswd(byte[] a2key, long appid, final WUserSigInfo userSigInfo, int flags)
	{
		String found = "";
		String hex = toHex(a2key);
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
		{
			if (e.getKey().startsWith("a2_") && hex.equals(e.getValue()))
				found = e.getKey().substring(3);
		}
		final String account = found;
		final int code = account.length() > 0 ? succeed(account, GetA1ByAccount(account, appid), a2key, userSigInfo) : fail("登录票据无效");
		post(() -> listener.OnGetStWithoutPasswd(account, appid, appid, 0, 0, userSigInfo, code));
	}

	public void CheckPictureAndGetSt(final String account, byte[] answer, final WUserSigInfo userSigInfo, int flags)
	{
		if (waiting(account) && waitCode.equals(new String(answer)))
		{
			// the waiting password login succeeds, and its own callback hears of it
			succeed(account, waitA1, null, userSigInfo);
			waitAccount = null;
			waitA1 = null;
			waitCode = null;
			post(() -> listener.OnGetStWithPasswd(account, 0, 0, 0, null, userSigInfo, SUCCESS));
			return;
		}
		final int code = waiting(account) ? newPicture(account, waitA1) : fail("没有等待验证的登录");
		post(() -> listener.OnCheckPictureAndGetSt(account, null, userSigInfo, code));
	}

	public void RefreshPictureData(final String account, int flags)
	{
		final int code = waiting(account) ? newPicture(account, waitA1) : fail("没有等待验证的登录");
		final byte[] picture = GetPictureData(account);
		post(() -> listener.OnRefreshPictureData(account, picture, code == NEED_PICTURE ? SUCCESS : code));
	}

	/** The waiting code drawn as text, as PNG; null when nothing waits for this account. */
	public byte[] GetPictureData(String account)
	{
		if (!waiting(account))
			return null;
		Bitmap bmp = Bitmap.createBitmap(80, 32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		canvas.drawText(waitCode, 8, 26, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public WloginLastLoginInfo GetLastLoginInfo()
	{
		String last = prefs.getString("last", null);
		if (last == null)
			return null;
		WloginLastLoginInfo info = new WloginLastLoginInfo();
		info.mAccount = last;
		return info;
	}

	public boolean IsNeedLoginWithPasswd(String account, long appid)
	{
		return GetA2A2KeyBuf(account, appid) == null;
	}

	public byte[] GetA1ByAccount(String account, long appid)
	{
		return fromHex(prefs.getString("a1_" + account, null));
	}

	public byte[] GetA2A2KeyBuf(String account, long appid)
	{
		return fromHex(prefs.getString("a2_" + account, null));
	}

	public void ClearUserLoginData(String account)
	{
		SharedPreferences.Editor editor = prefs.edit().remove("a1_" + account).remove("a2_" + account);
		if (account.equals(prefs.getString("last", null)))
			editor.remove("last");
		editor.commit();
	}

	public void GetBasicUserInfo(String account, WloginSimpleInfo info)
	{
		info._uin = Long.parseLong(account);
	}

	/** Whether a login of this account waits for its picture check. */
	private boolean waiting(String account)
	{
		return waitCode != null && waitAccount.equals(account);
	}

	private int loginWithA1(String account, byte[] a1, WUserSigInfo userSigInfo)
	{
		if (!account.matches("[0-9]+"))
			return fail("帐号必须是数字");
		if (a1 == null)
			return fail("请输入密码");
		byte[] stored = GetA1ByAccount(account, 0);
		if (stored == null)
			return newPicture(account, a1);
		if (!Arrays.equals(stored, a1))
			return fail("密码错误");
		return succeed(account, a1, null, userSigInfo);
	}

	/** Logs the account in; a2 is the valid A2 it logged in with, or null to issue a new one. */
	private int succeed(String account, byte[] a1, byte[] a2, WUserSigInfo userSigInfo)
	{
		if (a2 == null)
		{
			a2 = new byte[16];
			random.nextBytes(a2);
		}
		prefs.edit().putString("a1_" + account, toHex(a1)).putString("a2_" + account, toHex(a2))
				.putString("last", account).commit();
		userSigInfo._A2 = a2;
		return SUCCESS;
	}

	private int newPicture(String account, byte[] a1)
	{
		waitAccount = account;
		waitA1 = a1;
		String code;
		do
			code = String.format("%04d", random.nextInt(10000));
		while (code.equals(waitCode));
		waitCode = code;
		Log.i(TAG, "picture code for " + account + ": " + waitCode);
		return NEED_PICTURE;
	}

	private int fail(String message)
	{
		lastErr = new ErrMsg(message);
		return ERROR;
	}

	private void post(Runnable result)
	{
		mainHandler.post(() -> {
			if (listener != null)
				result.run();
		});
	}

	private static String md5Hex(String text)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	private static byte[] fromHex(String hex)
	{
		if (hex == null)
			return null;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
