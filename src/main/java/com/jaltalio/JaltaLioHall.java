/*
 * Holds the login state a game receives when a hall app starts it, and sends that state back to
 * the hall as broadcasts. The constructor reads the account, a sig or a fallback password, and two
 * report strings from the start intent, but only when the intent carries the start-from-hall flag,
 * which becomes isEnable. Setters let the game replace the account, password, sig and save choice
 * afterwards. login() packs the current values into a permission-guarded broadcast and does
 * nothing while isEnable is false. launch() sends a separate notification and needs a non-null
 * context from the constructor.
 */
package com.jaltalio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JaltaLioHall implements CommonKey, GameToHallBroadcast
{
    private boolean isEnable;
    private long account;
    /**
     * Stays null unless setPassword runs or the constructor takes the fallback branch, so login
     * may broadcast a null extra.
     */
    private byte[] password;
    private byte[] a2sig;
    private boolean savePassword;
    /**
     * Both report strings stay null unless the start intent carried them.
     */
    private String report_chid = null;
    private String report_statchannel = null;
    private Context context;

    public byte[] getA2Sig() {
	// An empty array is returned instead of null so callers can read a length; otherwise the
	// stored array itself is returned, so edits by the caller change what login sends.
	if (a2sig == null)
	    return new byte[0];

	return a2sig;
    }

    public String getAccount()
    {
	// With no account known this yields "0".
	return Long.toString(account);
    }

    public String getChid()
    {
	return report_chid;
    }

    public byte[] getPassword()
    {
	if (password == null)
	    return new byte[0];

	return password;
    }

    public String getStatChannel()
    {
	return report_statchannel;
    }

    public boolean isEnable()
    {
	return isEnable;
    }

    public void launch()
    {
	Log.e("launch", "launch is ok!");
	// Unlike login, this is sent whatever isEnable holds, carries no credentials and passes no
	// receiver permission.
	Intent intent = new Intent("com.tencent.jaltalio.gamenotification");
	intent.putExtra("KEY_ID", 3);
	intent.putExtra("KEY_GAME_ID", 20014);
	context.sendBroadcast(intent);
    }

    public void login()
    {
	if (isEnable == true) {
	    Intent intent = new Intent("com.tencent.jaltalio.gamenotification");
	    intent.putExtra("KEY_ID", 1);

	    intent.putExtra("KEY_LOGIN_ACCOUNT", account);
	    intent.putExtra("KEY_LOGIN_PWD", password);
	    intent.putExtra("KEY_SAVE_PWD", savePassword);
	    // Auto-login is always reported as off, whatever the hall supplied.
	    intent.putExtra("KEY_AUTO_LOGIN", false);
	    intent.putExtra("KEY_LOGIN_A2A2KEY", a2sig);
	    // the password and key reach only apps that hold the hall's permission
	    context.sendBroadcast(intent, "com.tencent.jaltalio.permission.GAME_NOTIFICATION");
	}
    }

    public void setA2Key(byte[] a2key)
    {
	a2sig = a2key;
    }

    public void setAccount(String Account)
    {
	// Non-numeric text such as "abc" makes parseLong throw NumberFormatException and leaves the
	// old account in place.
	account = Long.parseLong(Account);
    }

    public void setPassword(byte[] passwd)
    {
	password = passwd;
    }

    public void setSavePassword(boolean isSave)
    {
	savePassword = isSave;
    }

    public JaltaLioHall(Context cx, Intent startIntent) {
	isEnable = false;

	account = 0;
	password = null;
	a2sig = null;
	savePassword = true;
	report_chid = null;
	report_statchannel = null;
	context = null;

	// The context is kept for later broadcasts, so a null context here makes launch and an enabled
	// login fail later.
	context = cx;
	if (startIntent == null) {
	    isEnable = false;
	}
	else {
	    // A missing flag reads as false, so an ordinary launch leaves every credential field at
	    // its reset value.
	    isEnable = startIntent.getBooleanExtra("KEY_START_FROM_HALL", false);

	    if (isEnable) {
		Log.i("", "start from qqhall");

		account = startIntent.getLongExtra("KEY_WTLOGINACCOUNT", 0L);
		a2sig = startIntent.getByteArrayExtra("a2_a2key");
		// The fallback only runs when neither a wtlogin account nor a sig arrived: account 0 and
		// no a2_a2key extra leads to reading KEY_CURACCOUNT and KEY_CUR_PWD. A non-zero account
		// without a sig skips it, leaving password null.
		if ((account == 0) && (a2sig == null))
		{
		    account = startIntent.getLongExtra("KEY_CURACCOUNT", 0L);
		    password = startIntent.getByteArrayExtra("KEY_CUR_PWD");
		}

		report_chid = startIntent.getStringExtra("KEY_REPORT_CHID");
		report_statchannel = startIntent.getStringExtra("KEY_REPORT_STATCHANNEL");
		Log.i("", "get account and sig from hall");
	    }
	}
    }
}
