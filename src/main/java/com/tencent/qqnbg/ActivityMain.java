/*
 * Hosts the game view and a floating text field, relays login through a WtloginHelper, and exposes
 * static entry points that the game library calls for music, SMS, links, text input and login.
 * onCreate must run first, because it sets the static instance, mYujianLib, mLoginHelper, the
 * players and the layout that the static methods touch. Login requests go out through
 * mLoginHelper, and their outcomes come back on mListener. The listener reports success, a picture
 * to check, or an error text to mYujianLib. Text-field and link requests are queued as Message
 * codes on msgHandler, whose handleMessage applies them to s_textField or starts another activity.
 */
package com.tencent.qqnbg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltalio.JaltaLioHall;
import com.tencent.qqyujian.YujianLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginLastLoginInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;

public class ActivityMain extends Activity
{
  /**
   * Set in onCreate. Static methods reach the activity's handler, assets, application and model
   * string through it, so they fail if called before onCreate.
   */
  public static ActivityMain instance = null;
  public int m_platformVersionI = 0;
  public int m_screenWidth = 1;
  public int m_screenHeight = 1;

  /**
   * Set true in onResume, and false in onDestroy and terminateProcess.
   */
  public boolean _gameStarted = false;
  /**
   * Shared between openUrl/openWebView and msgHandler. A second call before the handler runs
   * overwrites the first URL, so both queued messages then open the later one.
   */
  public String m_url;

  boolean mKeepScreenOn = true;

  public static WtloginHelper mLoginHelper = null;
  public static long mAppid = 0L; // wtlogin app id placeholder

  /**
   * Extent written by setEditorExtent and read by the MSG_SET_TEXT_FIELD_EXTEND branch of
   * msgHandler to place the text field.
   */
  public static int editorX;
  public static int editorY;
  public static int editorW;
  public static int editorH;
	
  /**
   * Message codes dispatched by msgHandler.handleMessage; each value must stay unique within that
   * switch.
   */
  public static final int MSG_SHOW_STATIC_TEXTFIELD = 1;
  public static final int MSG_HIDE_STATIC_TEXTFIELD = 2;
  public static final int MSG_SET_TEXT_FIELD_EXTEND = 3;
  public static final int MSG_SET_TEXT_FIELD_PASSWORD = 4;
  public static final int MSG_SET_TEXT_FIELD_INPUTTYPE = 5;
  public static final int MSG_SET_TEXT_FIELD_SETTEXT = 6;
  public static final int MSG_SET_TEXT_FIELD_SETCOLOR = 7;
  public static final int MSG_SET_TEXT_FIELD_MAXLENGTH = 8;

  public static final int MSG_OPEN_URL = 9;

  public static final int MSG_OPEN_WEB_VIEW = 16;

  /**
   * Replaced by a new instance on every MSG_SET_TEXT_FIELD_EXTEND, so a reference kept from before
   * points at a view no longer in the layout.
   */
  public static MyEditText s_textField = null;

  private static RelativeLayout relLayout = null;   // 需要显示editText控件的容器，以便通过这个容器，显示和现在游戏
  private static RelativeLayout.LayoutParams relLayoutParam = null; // 该类相当于一个容器的字段 leftMargin（左边界）和 topMargin（上面边界）来标示的。
  String mPhoneplatform = "" ;

  /**
   * Created in onCreate and shared statically; the listener callbacks and most static methods
   * report to it.
   */
  static YujianLib mYujianLib;
  private static BackgroundPlayer m_BackgroundPlayer;
  private static MySmsManager m_SmsManager;
	
  public static final String SDCARD_RESOURCE_FILE_LOCATION = "/sdcard/qqlok";
  public static final String RESOURCE_FILENAME = "royalsword.big";

  private GameApplication application = null;


  /**
   * Each callback dispatches on the error code. Code 0 reports success via loginSucess, 2 asks for
   * a picture via checkPicture, and -1000 sends the wtlogin_neterror string resource. Other codes
   * send the helper's last error message when it is non-null.
   */
  WtloginListener mListener = new WtloginListener()
  {
    @Override
    public void OnCheckPictureAndGetSt(String account, byte[] sig, WUserSigInfo userSigInfo, int errCode)
    {
      switch (errCode) {
      case 0:
        loginSucess(account, userSigInfo._A2);
        break;
      case 2:
        checkPicture(account);
        break;
      case -1000:
        String text = getResources().getString(R.string.wtlogin_neterror);
        mYujianLib.loginFailed(text);
        break;
      default:
        text = mLoginHelper.GetLastErrMsg().getMessage();
        if (text != null) {
          mYujianLib.loginFailed(text);
        }
        break;
      }
    }

    // Same dispatch as the four-argument overload; the clientKey array is not read.
    @Override
	    public void OnCheckPictureAndGetSt(String account, byte[] imgPicture,
	        WUserSigInfo userSigInfo, byte[][] clientKey, int errorCode) {
    	  switch (errorCode) {
	      case 0:
	          loginSucess(account, userSigInfo._A2);
	        break;
	      case 2:
	        checkPicture(account);
	        break;
	      case -1000:
	        String text = getResources().getString(R.string.wtlogin_neterror);
	        mYujianLib.loginFailed(text);
	        break;
	      default:
	        text = mLoginHelper.GetLastErrMsg().getMessage();
	        if (text != null) {
	          mYujianLib.loginFailed(text);
	        }
	        break;
	      }
	    }

    @Override
    public void OnException(Exception exp, int requestId)
    {
      // A null message is dropped, so the game receives no failure text for such an exception.
      String text =exp.getMessage();
      if (text != null)
        mYujianLib.loginFailed(text);
    }

    @Override
    public void OnGetStWithPasswd(String username, long dwSrcAppid3rd, int nAppidAppid,
        long nStExpiretime, String nouse, WUserSigInfo userSigInfo, int errCode)
    {
      switch (errCode) {
      case 0:
        loginSucess(username, userSigInfo._A2);
        {
        	// Only this success path copies the key buffer into the hall object; success in the
        	// other callbacks skips that step.
        	byte[] a2Key = mLoginHelper.GetA2A2KeyBuf(username, mAppid);

        	JaltaLioHall qqgamehall = application.getJaltaLioHall();
        	qqgamehall.setA2Key(a2Key);
        }
        break;
      case 2:
        checkPicture(username);
        break;
      case -1000:
    	 String text2 = getResources().getString(R.string.wtlogin_neterror);
    	 mYujianLib.loginFailed(text2);
        break;
      default:

    	// Unlike the other default branches, this message is passed on even when it is null.
    	String text1 = mLoginHelper.GetLastErrMsg().getMessage();
        mYujianLib.loginFailed(text1);
        break;
      }
    }

    @Override
    public void OnGetStWithoutPasswd(String account, long srcAppid, long dstAppid, int mainSigMap, long subDstAppid,
        WUserSigInfo userSigInfo, int errCode)
    {
      switch (errCode) {
      case 0:
        loginSucess(account, userSigInfo._A2);
        break;
      case 2:
        checkPicture(account);
        break;
      case -1000:
    	 String text = getResources().getString(R.string.wtlogin_neterror);
         mYujianLib.loginFailed(text);
        break;
      case 15:
        // no usable signature, fall back to the stored password signature
        userSigInfo._userPasswdSig = mLoginHelper.GetA1ByAccount(account, mAppid);
        // When no stored value is found, the failure text is reported. Otherwise the login is
        // retried on the password path, whose result arrives in OnGetStWithPasswd.
        if (userSigInfo == null || userSigInfo._userPasswdSig == null) {
          String text1 = mLoginHelper.GetLastErrMsg().getMessage();
          if (text1 != null)
        	mYujianLib.loginFailed(text1);
          break;
        }
        // Passes an empty password together with the stored value placed in userSigInfo just
        // above.
        mLoginHelper.GetStWithPasswd(account, mAppid, "", userSigInfo, 0);
        break;

      default:
    	String text2 = mLoginHelper.GetLastErrMsg().getMessage();
        if (text2 != null)
          mYujianLib.loginFailed(text2);
      }
    }

    @Override
    public void OnRefreshPictureData(String account, byte[] picture, int errCode)
    {
      // Code 0 means new picture data is ready, so it is fetched and forwarded to the game again
      // through checkPicture.
      switch (errCode) {
      case 0:
        checkPicture(account);
        break;
      case -1000:
        String text = getResources().getString(R.string.wtlogin_neterror);
   	    mYujianLib.loginFailed(text);
        break;
      default:
    	String text2 = mLoginHelper.GetLastErrMsg().getMessage();
        if (text2 != null)
          mYujianLib.loginFailed(text2);
      }
    }
  };

  /**
   * Picture bytes from the helper are decoded and re-encoded as PNG at quality 100 before
   * setPiccode, so the game always gets PNG. A null from the helper sends nothing.
   */
  private void checkPicture(String account)
  {
    byte[] pictureData = mLoginHelper.GetPictureData(account);
    if (pictureData != null) {
      Bitmap bmp = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
      byte[] pngData = baos.toByteArray();
      mYujianLib.setPiccode(pngData);
    }
  }

  /**
   * Submits the user's answer as the string's platform-default bytes; the outcome arrives in one
   * of the OnCheckPictureAndGetSt callbacks.
   */
  public static void checkPicture(String account, String picture)
  {
    WUserSigInfo userSigInfo = new WUserSigInfo();
    mLoginHelper.CheckPictureAndGetSt(account, picture.getBytes(), userSigInfo, 0);
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();  
		mYujianLib.gameEnd();
		_gameStarted = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();  
		Log.e("onPause", "pause");
		mYujianView.onPause();
		mYujianLib.gamePause();
	}

	 @Override
	 protected void onResume() {
	   super.onResume();
	   Log.e("onResume", "resume");
	   // mLoginHelper is static and can outlive one activity, so the current instance's listener
	   // is bound again on every resume.
	   mLoginHelper.SetListener(mListener);
	   if (mYujianView != null) {
		   Log.e("mYujianView", "resume");
		   mYujianView.onResume();
		   }
	   _gameStarted = true;
	 }

  public void onCreate(Bundle savedInstanceState)
  {
    Log.i("ActivityMain", "onCreate");
    super.onCreate(savedInstanceState);

    // getScreenType, called further down, reads application, so this must be set before it.
    this.application = ((GameApplication)getApplication());

    instance = this;
    mPhoneplatform = android.os.Build.MODEL;
    m_platformVersionI = android.os.Build.VERSION.SDK_INT;

    Log.i("ActivityMain SDCard", Environment.getExternalStorageDirectory().toString());

    if (mKeepScreenOn) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
    		  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Display size is read once at creation and is not refreshed by onConfigurationChanged.
    Display display = getWindow().getWindowManager().getDefaultDisplay();
    m_screenWidth = display.getWidth();
    m_screenHeight = display.getHeight();

    // Players are created fresh on each onCreate and replace any static ones left by an earlier
    // instance.
    m_BackgroundPlayer = new BackgroundPlayer();
    m_SmsManager = new MySmsManager();

    this.application = ((GameApplication)getApplication());
    
    // A hostdir of null, empty or "dyn" means the screen type is measured from the display. Any
    // other value builds the library with type 0, and the name is mapped to a type below.
    String str = this.application.getProperty("hostdir");
    if ((str == null) || (str.length() == 0) || (str.equals("dyn"))){
	    int screentype = getScreenType();
	    if (this.application.getScreenType() != screentype)
	    {
	      this.application.setScreenType(screentype);
	      Log.e("set screentype form activity main 3", String.valueOf(this.application.getScreenType()));
	    }
	    mYujianLib = new YujianLib(screentype);
	    Log.i("lib type", String.valueOf(screentype));
    }
    else {
    	 mYujianLib = new YujianLib(0);
    	 Log.i("lib type", "11110");
	    }
    
    Log.i("lib loaded", "fuck");
    
    // Mapping is resb to 1, res to 2 and ress to 3. Any other fixed name leaves the application's
    // screen type as it was.
    String strTemp = this.application.getProperty("hostdir");
    if ((strTemp != null) && (strTemp.length() != 0) && (!strTemp.equals("dyn"))) {
      if (strTemp.equals("resb")) {
        this.application.setScreenType(1);
      }
      if (strTemp.equals("res")) {
        this.application.setScreenType(2);
      }
      if (strTemp.equals("ress")) {
        this.application.setScreenType(3);
      }
    }
    else {
      this.application.setScreenType(getScreenType());
    }
    
    // Frame size follows the screen type: 1 gives 960x640, 2 gives 800x480, and any other value
    // gives 480x320. Example: a 1280x720 display with hostdir "dyn" measures as type 2, so the
    // view gets 800x480.
    if (mYujianView == null)
    {
      this.mYujianView = new YujianView(getApplication());
      int tempW = 0;
      int tempH = 0;
      if(this.application.getScreenType() == 1)
      {
    	  tempW = 960;
    	  tempH = 640;
      }
      else if(this.application.getScreenType() == 2)
      {
    	  tempW = 800;
    	  tempH = 480;
      }      
      else
      {
    	  Log.e("set screentype form activity main 4", String.valueOf(this.application.getScreenType()));
    	  tempW = 480;
    	  tempH = 320;
      }
      this.mYujianView.setYujianLib(mYujianLib , tempW, tempH);
      this.mYujianLib.setYujianActivity(this);
      this.mYujianLib.setYujianView(this.mYujianView);
    }
    
    // The RelativeLayout is the content view, so the text field can be laid over the game view
    // with margins.
    relLayout = new RelativeLayout(this);
    setContentView(relLayout);
    mYujianView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    relLayout.addView(mYujianView);		
	
    // Placeholder field of 100x50 at 100,100. It stays hidden until setEditorExtent rebuilds it
    // and setEditorVisibility shows it.
    s_textField = new MyEditText(this);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 50);
	lp.leftMargin = 100;
	lp.topMargin = 100;
    relLayout.addView(s_textField ,lp);
    s_textField.setVisibility(View.GONE);

    // The helper is bound to the application context rather than the activity, and is kept
    // statically.
    mLoginHelper = new WtloginHelper(getApplicationContext());
    mLoginHelper.SetListener(mListener);
    mLoginHelper.SetTkTimeOut(0);
    
	JaltaLioHall qqgamehall = application.getJaltaLioHall();

	// When the hall is enabled, its account is offered for auto-login and the helper's last-login
	// data is not consulted.
	if (qqgamehall.isEnable())
	{
		mYujianLib.setCanAutoLogin(1);
        mYujianLib.setSavePassword(1);
        mYujianLib.setLastAccount(qqgamehall.getAccount());
	}
	else
	{
	  WUserSigInfo userSigInfo = new WUserSigInfo();
	  // With no last account, auto-login is off. With one, auto-login is on, unless the password
	  // path is needed and no stored value exists for the account; then both flags go to 0.
	  WloginLastLoginInfo lastLoginInfo = mLoginHelper.GetLastLoginInfo();
  	  if (lastLoginInfo == null || lastLoginInfo.mAccount == null)
  	  {
        mYujianLib.setCanAutoLogin(0);
        mYujianLib.setSavePassword(1);
  	  } 
  	  else 
  	  {
  	    mYujianLib.setLastAccount(lastLoginInfo.mAccount);
  		  
  	    boolean bNeedLoginWithPasswd = mLoginHelper.IsNeedLoginWithPasswd(lastLoginInfo.mAccount, mAppid); 
  	    if (bNeedLoginWithPasswd)
  	    {
  		  userSigInfo._userPasswdSig = mLoginHelper.GetA1ByAccount(lastLoginInfo.mAccount, mAppid);
  		  if (lastLoginInfo == null || userSigInfo._userPasswdSig == null)	{
  			mYujianLib.setCanAutoLogin(0);
  			mYujianLib.setSavePassword(0);
  		    }
  		  else {
            mYujianLib.setCanAutoLogin(1);
            mYujianLib.setSavePassword(1);
		   }	
  	    } 
    	else
    	{
          mYujianLib.setCanAutoLogin(1);
          mYujianLib.setSavePassword(1);
        }
      } 
	  
	  }

  }  
  
  @Override
  public boolean onKeyDown( int keyCode , KeyEvent event ) {
	   // Only the first press (repeat count 0) goes to the game as TOUCH_GOBACK, and super is
	   // skipped for it. Repeats fall through to super.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
	   {
		   // the back key is handed to the game instead of closing the activity
		   try {
		        mYujianLib.motionEvent(0, YujianLib.TOUCH_GOBACK, 0, 0, 0, 0, 0);
		  } catch (Exception e){ 
			  return false; 
		  }
		  return false;
	  }
	return super.onKeyDown(keyCode, event);
  }
  
  /**
   * The music helpers forward straight to the BackgroundPlayer created in onCreate.
   */
  public static float getBackgroundMusicVolume()
  {
    return m_BackgroundPlayer.getVolumMp3();
  }
  
  /**
   * Returns null until onCreate has created the text field.
   */
  public static String getEditorText()
  {
    if (s_textField != null)
      return String.valueOf(s_textField.getText());
    return null;
  }
  
  public static String getSDPath()
  {
    // The path ends in a separator, so callers can append a file name directly.
    String rt = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    Debug.log(rt);
    return rt;
  }

  public static int getSmsStatus()
  {
    return m_SmsManager.getStatus();
  }

  public static boolean isMeizuPhone()
  {
    // Compares the model saved in onCreate, ignoring case, against a fixed list, or checks
    // Build.PRODUCT for either of two prefixes.
    return (instance.mPhoneplatform.equalsIgnoreCase("MEIZU MX")) || (instance.mPhoneplatform.equalsIgnoreCase("M030")) || (instance.mPhoneplatform.equalsIgnoreCase("M8")) || (instance.mPhoneplatform.equalsIgnoreCase("M9")) || (instance.mPhoneplatform.equalsIgnoreCase("meizu_m9")) || (Build.PRODUCT.startsWith("meizu")) || (Build.PRODUCT.startsWith("MEIZU"));
  }

  public static boolean isBackgroundMusicPlaying()
  {
    return m_BackgroundPlayer.isMP3Playing();
  }
  
  public static void openUrl(String url)
  {
    Debug.log("call openurl");
    Debug.log(url);
    // The URL is stored before the message is sent, so handleMessage reads the new value.
    instance.m_url = url;
    instance.msgHandler.sendEmptyMessage(MSG_OPEN_URL);
  }

  public static void openWebView(String url)
  {
    Debug.log("call openWebview");
    Debug.log(url);
    instance.m_url = url;
    instance.msgHandler.sendEmptyMessage(MSG_OPEN_WEB_VIEW);
  }

  /**
   * Returns silently when no account logged in before, or when the password path is needed but has
   * no stored value. Otherwise the request runs asynchronously and its outcome reaches mListener.
   */
  public static void login()
  {
    WUserSigInfo userSigInfo = new WUserSigInfo();
    WloginLastLoginInfo lastLoginInfo = mLoginHelper.GetLastLoginInfo();
    if ((lastLoginInfo == null) || (lastLoginInfo.mAccount == null)) {
      return;
    }
    boolean bNeedLoginWithPasswd = mLoginHelper.IsNeedLoginWithPasswd(lastLoginInfo.mAccount, mAppid);
    if (bNeedLoginWithPasswd) {
      userSigInfo._userPasswdSig = mLoginHelper.GetA1ByAccount(lastLoginInfo.mAccount, mAppid);
      if ((lastLoginInfo == null) || (userSigInfo._userPasswdSig == null)) {
        return;
      }
      mLoginHelper.GetStWithPasswd(lastLoginInfo.mAccount, mAppid, "", userSigInfo, 0);
    }
    else {
      mLoginHelper.GetStWithoutPasswd(lastLoginInfo.mAccount, mAppid, mAppid, userSigInfo, 0);
    }
  }

  public static void loginHall()
  {
	// Does nothing unless the hall is enabled. A non-empty key takes precedence over the password
	// digest, and when both are empty no request is made.
	JaltaLioHall qqgamehall = instance.application.getJaltaLioHall();
	if (qqgamehall.isEnable())
	{
		String account = qqgamehall.getAccount();
		byte[] a2key = qqgamehall.getA2Sig();
		byte[] passwdmd5 = qqgamehall.getPassword();
		mYujianLib.setCanAutoLogin(1);
		mYujianLib.setSavePassword(1);
		mYujianLib.setLastAccount(qqgamehall.getAccount());
		if (a2key.length > 0)
		{
			WUserSigInfo userSigInfo = new WUserSigInfo();
			mLoginHelper.GetStWithoutPasswd(a2key, mAppid, userSigInfo, 0);
		}
		else if (passwdmd5.length > 0)
		{
			WloginLastLoginInfo lastLoginInfo = mLoginHelper.GetLastLoginInfo();
			if ((lastLoginInfo != null) && (lastLoginInfo.mAccount != null)) {
				// The previous user's saved login data is cleared before logging in with the
				// hall's credential.
				mLoginHelper.ClearUserLoginData(lastLoginInfo.mAccount);
			}
			WUserSigInfo userSigInfo = new WUserSigInfo();
			// The digest bytes are turned into a String with the platform default charset.
			mLoginHelper.GetStWithPasswdMd5(account, mAppid, new String(passwdmd5), userSigInfo, 0);  
		}
	}
  }
  
  public static void loginSucessNotify()
  {
	instance.application.loginHall();
  }

  /**
   * Reports the numeric _uin from GetBasicUserInfo rather than the account string, together with
   * the signature bytes.
   */
  private void loginSucess(String account, byte[] a2sig)
  {
    WloginSimpleInfo loginInfo = new WloginSimpleInfo();
    mLoginHelper.GetBasicUserInfo(account, loginInfo);
    mYujianLib.setCanAutoLogin(1);
    mYujianLib.loginSuccess(Long.toString(loginInfo._uin), a2sig);
  }

  /**
   * Clears the last user's saved login data, then requests a ticket for the given account; the
   * result arrives in OnGetStWithPasswd.
   */
  public static void loginWithPassword(String account, String password)
  {
    WloginLastLoginInfo lastLoginInfo = mLoginHelper.GetLastLoginInfo();
    if ((lastLoginInfo != null) && (lastLoginInfo.mAccount != null)) {
      mLoginHelper.ClearUserLoginData(lastLoginInfo.mAccount);
    }
    WUserSigInfo userSigInfo = new WUserSigInfo();

    mLoginHelper.GetStWithPasswd(account, mAppid, password, userSigInfo, 0);
  }

  public static AssetFD openAssetFileFD(String filename)
  {
    // Keeps only the base name between the last slash and the last dot, and opens "<base>.jet"
    // from assets. Example: "sound/bgm.mp3" gives start 5 and end 9, so the base is "bgm" and the
    // asset is "bgm.jet". With no dot, the whole tail after the slash is kept.
    int start = filename.lastIndexOf("/");
    int end = filename.lastIndexOf(".");
    if (end == -1) {
      end = filename.length();
    }
    filename = filename.substring(start + 1, end);
    Log.d("openAssetFileFD", filename + ".jet");
    try {
      AssetFileDescriptor afd = instance.getAssets().openFd(filename + ".jet");
      return new AssetFD(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }catch (IOException e) {
      Log.d("openAssetFileFD error", e.getMessage());
    }
    return null;
  }

  public static void pauseBackgroundMusic()
  {
    m_BackgroundPlayer.pauseMP3();
  }

  public static void playBackgroundMusic(String path, boolean loop)
  {
    Debug.log("call playBackgroundMusic");
    Debug.log(path);
    m_BackgroundPlayer.playMP3(path, loop, instance.getAssets());
  }

  public static void refreshPicture(String account)
  {
    mLoginHelper.RefreshPictureData(account, 0);
  }

  public static void resumeBackgroundMusic()
  {
    m_BackgroundPlayer.resumeMP3();
  }

  public static void rewindBackgroundMusic()
  {
    // Rewinding is a seek to position 0.
    m_BackgroundPlayer.seekToMP3(0);
  }
	
  public static void sendSmsMessage(String aimed, String text)
  {
    Log.i("ActivityMain", "sendSmsMessage!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    // Target and text are stored before start is called on the manager.
    m_SmsManager.setSmsInfo(aimed, text);
    m_SmsManager.start();
  }

  public static void setBackgroundMusicVolume(float volume)
  {
    m_BackgroundPlayer.volumeSetMP3(volume);
  }

  /**
   * Only records the extent; the field is rebuilt with it when the handler processes the message.
   */
  public static void setEditorExtent(int x, int y, int w, int h)
  {
    editorX = x;
    editorY = y;
    editorW = w;
    editorH = h;
    instance.msgHandler.sendEmptyMessage(MSG_SET_TEXT_FIELD_EXTEND);
  }

  public static void setEditorInputMode(int mode)
  {
    Message m = new Message();
    m.what = MSG_SET_TEXT_FIELD_INPUTTYPE;
    m.arg1 = InputType.TYPE_CLASS_TEXT;
    // Devices matched by isMeizuPhone always get plain text input. Otherwise mode 1 gives number
    // input, and 0, 2 or any other value gives text.
    if (!isMeizuPhone())
      switch (mode)
      {
      case 0:
    	m.arg1 = InputType.TYPE_CLASS_TEXT; 
    	break;
      case 1:
        m.arg1 = InputType.TYPE_CLASS_NUMBER;
        break;
      case 2:
    	m.arg1 = InputType.TYPE_CLASS_TEXT; 
        break;
      }
    instance.msgHandler.sendMessage(m);
  }

  public static void setEditorMaxLength(int max)
  {
    Message m = new Message();
    m.what = MSG_SET_TEXT_FIELD_MAXLENGTH;
    m.arg1 = max;
    instance.msgHandler.sendMessage(m);
  }

  public static void setEditorPassword(boolean password)
  {
    Message m = new Message();
    m.what = MSG_SET_TEXT_FIELD_PASSWORD;
    // The password flag travels as arg1: 1 for on, 0 for off.
    m.arg1 = (password ? 1 : 0);
    instance.msgHandler.sendMessage(m);
  }

  public static void setEditorText(String text)
  {
    // Nothing is queued when the field does not exist yet.
    if (s_textField != null) {
      Message m = new Message();
      m.what = MSG_SET_TEXT_FIELD_SETTEXT;
      m.obj = text;
      instance.msgHandler.sendMessage(m);
    }
  }

  public static void setEditorTextColor(int color)
  {
    Message m = new Message();
    m.what = MSG_SET_TEXT_FIELD_SETCOLOR;
    m.arg1 = color;
    instance.msgHandler.sendMessage(m);
  }

  public static void setEditorVisibility(boolean visible)
  {
    if (visible)
      instance.msgHandler.sendEmptyMessage(MSG_SHOW_STATIC_TEXTFIELD);
    else
      instance.msgHandler.sendEmptyMessage(MSG_HIDE_STATIC_TEXTFIELD);
  }

  public static void stopBackgroundMusic()
  {
    m_BackgroundPlayer.stopAndDestroyMP3();
  }

  public static void terminateProcess()
  {
    // The flag is cleared before killing the process; nothing after killProcess runs in this
    // process.
    if (instance != null)
      instance._gameStarted = false;
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  public static void updateClient(String updateUrl){
	  
	  	// The URL is saved on the application under "hosturl" before the download activity starts.
	  	instance.application.setProperty("hosturl", updateUrl);
	  	Log.i("down load ip url is ",updateUrl  );
	
		Intent intent = new Intent(instance,DownloadActiviy.class);
		instance.startActivity(intent);
		}
  
   /**
    * Returns true without copying when the target already exists. Otherwise it copies the asset in
    * 1024-byte chunks, and returns false if any exception occurs.
    */
   private boolean copyFileToSD(String assetPath, String sdcardPath)
        {
          FileOutputStream output = null;
          File file = new File(sdcardPath);
          
         
           
          if (file.exists()) {
            return true;
          }
          try {
            output = new FileOutputStream(file); InputStream is = null;
            try {
              is = getAssets().open(assetPath);
              byte[] buffer = new byte[1024];
              int size = is.read(buffer);
              while (size > -1) {
                output.write(buffer, 0, size);
                size = is.read(buffer);
              } } finally {
              if (output != null)
                try {
                  output.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              if (is != null)
                try {
                  is.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
            }return true; } catch (Exception e) {
          }
          return false;
        }
   /**
    * Classifies by the shorter side: below 480 gives 3, 480 to 639 gives 2, and 640 and above
    * gives 1. The 1 applies only for fixed hostdir values; with null, empty or "dyn" it becomes 2.
    * Example: an 800x480 landscape display swaps to width 480, which gives type 2.
    */
   public int getScreenType()
   {
     Display display = getWindow().getWindowManager().getDefaultDisplay();
     DisplayMetrics metrics = new DisplayMetrics();
     display.getMetrics(metrics);
     int width = metrics.widthPixels;
     int height = metrics.heightPixels;

     int ret = 3;
     // Swaps so that width holds the shorter side in either orientation; ret serves as the
     // temporary.
     if (width >= height) {
       ret = width;
       width = height;
       height = ret;
     }
     String str = application.getProperty("hostdir");
     if (width < 320)
       ret = 3;
     else if ((width >= 320) && (width < 480))
       ret = 3;

     if ((width >= 480) && (width < 640)) {
       ret = 2;
     }
     else if ((width >= 640)) {
       ret = 1;
       if ((str == null) || (str.length() == 0)|| (str.equals("dyn"))) {
         ret = 2;
       }
     }
	return ret;    
   }

    public View getRootView() {
        return getWindow().getDecorView().findViewById(
                android.R.id.content).getRootView();
    }
  
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
  YujianView mYujianView;
  /**
   * Created on the thread that constructs the activity, so view changes queued by the static
   * setters run on that thread's looper.
   */
  public Handler msgHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case ActivityMain.MSG_SHOW_STATIC_TEXTFIELD:
        ActivityMain.s_textField.setVisibility(View.VISIBLE);
        ActivityMain.s_textField.setFocusable(true);
        ActivityMain.s_textField.requestFocus();
        InputMethodManager imm = (InputMethodManager)ActivityMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
          imm.showSoftInput(ActivityMain.s_textField, 0);
        break;
      case ActivityMain.MSG_HIDE_STATIC_TEXTFIELD:
    	ActivityMain.s_textField.setFocusable(false);
        ActivityMain.s_textField.setVisibility(View.GONE);
        InputMethodManager imm2 = (InputMethodManager)ActivityMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm2 != null)
          imm2.hideSoftInputFromWindow(ActivityMain.s_textField .getWindowToken(), 0);


        break;
      // Removes the old field and builds a new one, so input type, password mode, color, max
      // length and text set earlier are lost; set the extent before those. Margins shift 10 left
      // and 5 up, and the size grows by 10. Example: extent 50,100,200,40 gives a 210x50 field at
      // left 40, top 95, with text size 20.
      case ActivityMain.MSG_SET_TEXT_FIELD_EXTEND:
        ActivityMain.relLayout.removeView(ActivityMain.s_textField);
        ActivityMain.s_textField = new MyEditText(instance);
        ActivityMain.s_textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ActivityMain.s_textField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
          public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
          {
            Debug.log("EditorAction" + actionId);
            // Only the Done action notifies the game; returning false lets the default handling of
            // the action continue.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
              ActivityMain.mYujianLib.textChanged();
            }
            return false;
          }
        });
        ActivityMain.s_textField.setTextSize(ActivityMain.editorH / 2);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ActivityMain.editorW + 10, ActivityMain.editorH + 10);
        lp.leftMargin = (ActivityMain.editorX - 10);
        lp.topMargin = (ActivityMain.editorY - 5);
        ActivityMain.relLayout.addView(ActivityMain.s_textField, lp);
        ActivityMain.s_textField.setBackgroundColor(Color.TRANSPARENT);
        break;
      case ActivityMain.MSG_SET_TEXT_FIELD_PASSWORD:
        // Turning password on ORs the password variation into the current type; turning it off
        // masks that bit back out.
        int mode = ActivityMain.s_textField.getInputType();
        if(msg.arg1 == 1)
        {
        	 ActivityMain.s_textField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | mode);
        	 ActivityMain.s_textField.setTransformationMethod(new PasswordTransformationMethod());
        }
        else
        {
        	// Turning password off clears the flag and the mask set earlier.
        	ActivityMain.s_textField.setInputType((~InputType.TYPE_TEXT_VARIATION_PASSWORD) & mode);
        	ActivityMain.s_textField.setTransformationMethod(null);
        }
        break;
      case ActivityMain.MSG_SET_TEXT_FIELD_INPUTTYPE:
        ActivityMain.s_textField.setInputType(msg.arg1);
        break;
      case ActivityMain.MSG_SET_TEXT_FIELD_SETTEXT:
        ActivityMain.s_textField.setText((String)msg.obj);
        break;
      case ActivityMain.MSG_SET_TEXT_FIELD_SETCOLOR:
        ActivityMain.s_textField.setTextColor(msg.arg1);
        break;
      case ActivityMain.MSG_SET_TEXT_FIELD_MAXLENGTH:
        // Replaces any earlier filters with a single length limit.
        InputFilter[] filters = { 
          new InputFilter.LengthFilter(msg.arg1)
        };
        ActivityMain.s_textField.setFilters(filters);
        break;
      case ActivityMain.MSG_OPEN_URL:
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ActivityMain.this.m_url));
        ActivityMain.this.startActivity(i);
        break;
      case ActivityMain.MSG_OPEN_WEB_VIEW:
        
        // The URL is passed under TenpayActivity.KEY_TENPAY_URL.
        Intent intent = new Intent(instance, TenpayActivity.class);
        intent.putExtra(TenpayActivity.KEY_TENPAY_URL,ActivityMain.this.m_url);
        ActivityMain.this.startActivity(intent);
        
        break;
      default:
    	break;
      }
    }
  };
}
