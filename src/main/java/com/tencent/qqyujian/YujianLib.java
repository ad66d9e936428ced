/*
 * Bridges Java code to a native game library: the constructor loads one native build, the setters
 * record the shared activity and view, and init then adds a text field to that activity. Game
 * lifecycle, login and touch input are passed to native methods of the loaded library.
 */
package com.tencent.qqyujian;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tencent.qqnbg.ActivityMain;
import com.tencent.qqnbg.YujianView;

public class YujianLib {
	
	/**
	 * Three distinct touch codes, 10, 11 and 12.
	 */
	public static final int Touch_Pinch_ScaleUp 	= 0xA; 
	public static final int Touch_Pinch_ScaleDown 	= 0xB; 
	public static final int TOUCH_GOBACK 			= 0xC; 

	public static final boolean MY_NEED_STL  = false;
	
	/**
	 * Static, so every instance shares one text field, view and activity; setting them through one
	 * instance changes them for all.
	 */
	public static EditText	s_textField  		= null;
	public static View	    s_textFieldView  	= null;
	public static YujianView	s_yjView  		= null;
	public static ActivityMain  s_yjActivity  	= null;

	// Picks the native library build: 0 and 2 load "yujiann", 1 loads "yujianbn", anything else "yujiansn".
	public YujianLib(int iLibType) {
		if(iLibType == 0 || iLibType == 2) {
			System.loadLibrary("yujiann");
		} else if(iLibType == 1) {
			System.loadLibrary("yujianbn");
		} else {
			System.loadLibrary("yujiansn");
		}
	}

	public void init(RelativeLayout.LayoutParams params){
		// Requires setYujianActivity and setYujianView first; if either is still null, no text
		// field is created and s_textField keeps its previous value.
		if(s_yjActivity != null && s_yjView != null) {
			s_textField = new EditText(s_yjActivity);
			s_yjActivity.addContentView(s_textField, params);
		}
	}

	/**
	 * Native methods only resolve if the constructor loaded a library that provides them;
	 * otherwise calling one throws UnsatisfiedLinkError.
	 */
	public native void gameStartup(int ilayoutWidth, int ilayoutHeight, float kScaleX, float kScaleY);
	
	public native void gameResume();

	public native void gameFrame();

	public native void gamePause();

	public native void gameEnd();

	public native void loginSuccess(String sId, byte[] byterKey);
	
	public native void loginFailed(String key);
	
	public native void setLastAccount(String account);
	
	public native void setCanAutoLogin(int flag);
	
	public native void setSavePassword(int flag);
	
	public native void setPiccode(byte[] piccode);

	public native void motionEvent(long nowTime, int action, float posX, float posY, float pressure,
			float size, int mPointerId);
	
	public native void textChanged();
	
	public void setYujianActivity(ActivityMain yjAct) { 
		s_yjActivity = yjAct;
	}
	
	public void setYujianView(YujianView yjView) { 
		s_yjView = yjView;
	}

}
