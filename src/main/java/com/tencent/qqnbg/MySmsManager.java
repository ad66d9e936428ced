/*
 * Sends one SMS on a new thread per start call. setSmsInfo stores the number and text first, start
 * spawns the thread, and callers poll getStatus. The field is volatile, so the sending thread's
 * updates are visible to them.
 */
package com.tencent.qqnbg;

import android.telephony.SmsManager;
import android.util.Log;

public final class MySmsManager implements Runnable {

	/**
	 * 状态：
	 * 0,空闲
	 * 1,正在发送
	 * 2,发送成功
	 * 3,发送失败 
	 */
	private volatile int status;
	private String messageTel;
	private String messageText;
	
	private String messageTips;
	
	
	public MySmsManager() {
		status = 0;
		messageTel = null;
		messageText = null;
		messageTips = null;
	}
	
	public int getStatus(){
		return status;
	}
	
	
	/**
	 * 执行发送短信动作
	 */
	public final void run() {
		Log.i("SmsManager","begin run");
		status = 1;
		try {
			// Any exception, such as one from an empty number or text, sets status 3. Status 2
			// only means the message was handed to the platform, since no sent or delivery intents
			// are given.
			SmsManager.getDefault().sendTextMessage(messageTel, null, messageText, null, null);
			
			status = 2;
		} catch(Exception e) {			
			status = 3;
		}
	}

	/**
	 * 设置需要发送的短信信息
	 */
	public void setSmsInfo(String phoneNumber, String text) {
		Log.i("SmsManager, tel=", phoneNumber);
		Log.i("SmsManager, text=", text);
		messageTel = phoneNumber;
		messageText = text;
		
	}

	public final void start() {
		new Thread(this).start();
	}	
}
