/*
 * Fetches and installs the game package. onCreate picks a download URL from the shorter screen
 * side and the channel and host properties. onResume then either installs a package already on
 * disk that is at least as new as this app, or starts a DownloadHandler through an HttpConnector.
 * The download reports back through downloadHandlerCallBack, which posts to ActivityHandler so
 * that progress, retries and completion are handled on the thread that created it in onCreate. The
 * isinstall flag and the handler field are the shared state: they make onResume show the
 * redownload dialog after the installer returns, or leave a running download alone.
 */
package com.tencent.qqnbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.qqnbg.download.DownloadHandler;
import com.tencent.qqnbg.download.HttpConnector;

import java.io.File;

public class DownloadActiviy extends Activity {
    
	public static final String URL_JAVA_320_240="rs_240_320_java.apk";	
	public static final String URL_JAVA_480_320="rs_320_480_java";
	
	/**
	 * These prefixes are completed with a channel id and ".apk" when the URL is built.
	 */
	public static final String URL_NATIVE_800_480_F="rs_480_800_lite_";
	public static final String URL_NATIVE_640_960_F="rs_640_960_lite_";
	public static final String URL_NATIVE_480_320_F="rs_320_480_lite_";
	
	private DownloadHandler handler = null;
	private GameApplication application = null;
	private ActivityHandler activityhandler = null;
	private String url = "";
	/**
	 * Holds the remaining automatic retries after a download error; ActivityHandler spends it.
	 */
	private int autoConnection = 5;
	/**
	 * Set when the installer is launched, so the next onResume shows the redownload dialog instead
	 * of checking the package or downloading again.
	 */
	private boolean isinstall = false;  
	
	/**
	 * Holds the longer screen side, while screenHeight holds the shorter one; the fallback URL
	 * tiers are chosen by the shorter side.
	 */
	private int screenWidth = 0; 
	private int screenHeight = 0;  
	private Button  myButton;
	/**
	 * Replaced in onCreate by the "hosturl" property, so this initial value is only seen until
	 * then.
	 */
	public static String  hostUrl = "http://203.0.113.10:8080/NBG/install/";  
	
	/**
	 * Hands the downloaded package to the system installer through an ACTION_VIEW intent with the
	 * package-archive MIME type; the result comes back to onActivityResult under request code 0.
	 */
	private void installAction() {
		String m_apk_name = application.getGamePath() + "/qqnbg.apk";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + m_apk_name),
				"application/vnd.android.package-archive");
		this.startActivityForResult(intent, 0);
		isinstall = true;
	}
	
	/**
	 * Only posts message 0, so ActivityHandler reads the download state on its own thread rather
	 * than the caller's.
	 */
	public void downloadHandlerCallBack(DownloadHandler handler) {
		activityhandler.sendEmptyMessage(0);
	}
	
	/**
	 * 获得apk版本
	 */
	public int getApkVersion() {
		// Returns 0 when the file is missing or cannot be read as a package, since a null result
		// from getPackageArchiveInfo throws and is caught. onResume then treats the file as older
		// than any positive versionCode and downloads again.
		try {
			File apkFile = new File(application.getGamePath() + "/qqnbg.apk");
			
			if(apkFile.exists()) {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageArchiveInfo( apkFile.getPath() , PackageManager.GET_ACTIVITIES);				
				return pi.versionCode;
			}
		}catch(Exception e){}
		return 0;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Whatever the installer's result code, the dialog with id 0 is shown, which offers a full
		// redownload or going back.
		showDialog(GameApplication.SD_CARD_ERROR);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (GameApplication)(getApplication());
		activityhandler = new ActivityHandler();
		
        setContentView(R.layout.download_activity_view);	
        myButton = findViewById(R.id.bt_cancel); 
        		
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int w = outMetrics.widthPixels;
		int h = outMetrics.heightPixels;

		// Swaps the values so that w is the shorter side and h the longer, whatever the
		// orientation; for example, 800x480 becomes w=480, h=800.
		if (w >= h) {
			int x = w;
			w = h;
			h = x;
		}
		
		myButton.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View v) {  
	            	// Ends the whole process, not just this activity.
	            	System.exit(0);	
	            }  
	     });  
		
		String channelid = application.getProperty("channel");		
		String  hostdir = application.getProperty("hostdir"); 
		screenWidth = h;
		screenHeight = w;
		
		// Tiers by the shorter side: below 320 gets the Java package, 320 to 479 the 320x480 file,
		// 480 to 639 the 480x800 file, and 640 and up the 640x960 file. For example, a 720x1280
		// display gives w=720 and the 640x960 name.
		hostUrl = application.getProperty("hosturl");  
		if(w < 320){
			//240x320
			url = hostUrl + "install/" + URL_JAVA_320_240;
			
		}else if(w >= 320 && w < 480) {		
			//320x480
			url = hostUrl + "install/" + URL_NATIVE_480_320_F + channelid + ".apk";
			
		}else if(w >= 480 && w < 640) {		
			//480x800
			url = hostUrl + "install/" + URL_NATIVE_800_480_F + channelid + ".apk";
			
		}else {	
			//640x960
			url = hostUrl + "install/" + URL_NATIVE_640_960_F + channelid + ".apk";
			
			// With no host directory, or with "dyn", the largest screens get the 480x800 package
			// instead, so a 720x1280 display then downloads that file.
			if(hostdir == null || hostdir.length() == 0 || hostdir.equals("dyn"))
			{
				url = hostUrl + "install/" + URL_NATIVE_800_480_F + channelid + ".apk";
			}
		}
	}

    

	protected Dialog onCreateDialog(int id) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Id 1 is the network-failure dialog: its retry starts a fresh download of the current
		// URL, and cancelling it finishes the activity. The other id shown here,
		// GameApplication.SD_CARD_ERROR (0), offers a full redownload or going back.
		if(id != 1) {			
			builder.setMessage("游戏未安装，如果安装错误，请重新下载！");
			builder.setPositiveButton("重新下载",
					new android.content.DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							reDownloadAction();
						}
					});
			
			builder.setNegativeButton("返回",
					new android.content.DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			
			builder.setCancelable(true);
			
		}else {										
			builder.setMessage("网络不畅，请重新尝试更新！");			
			builder.setPositiveButton("重新尝试",
					new android.content.DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							// This retry does not refill autoConnection, which is already 0, so
							// another error brings this dialog straight back.
							handler = new DownloadHandler(DownloadHandler.NET_STATE_GPRS,url,application.getGamePath(),DownloadActiviy.this);
							HttpConnector connector = new HttpConnector(handler);		
							connector.start();
						}
					});
			
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		
		return builder.create();
	}

	protected void onPause() {
		super.onPause();		
		// Asks the running download to stop; the field stays set until ActivityHandler sees a
		// state that clears it.
		if(handler != null) {
			handler.onCancelConnector();
		}		
	}

	protected void onResume() {
		super.onResume(); 
	
		// Coming back from the installer takes the else branch, which resets the flag and shows
		// the redownload dialog.
		if(isinstall == false) {			
			// A handler that is still set means a download whose end has not yet been handled, so
			// nothing is started twice.
			if(handler != null)
				return;
			
			int nApkVersion =  getApkVersion();			   
			// A package on disk whose versionCode is at least this app's is installed without
			// downloading. For example, file 12 against app 12 installs, while 0 (no file)
			// downloads.
			if(nApkVersion >= application.getPackageInfo().versionCode)
			{
				installAction();				
			}else
			{		 
				handler = new DownloadHandler(DownloadHandler.NET_STATE_GPRS,url,application.getGamePath(),DownloadActiviy.this);
		        HttpConnector connector = new HttpConnector(handler);		
		        connector.start();
			}
		}else {
			isinstall = false;
			showDialog(GameApplication.SD_CARD_ERROR);
		}
		
	}

	protected void onStart() {
		super.onStart();		
	}
	
	
	/**
	 * Deletes the package, the pak file and d.cofig from the game directory, then downloads the
	 * current url again; this may already be the fallback URL chosen after errors.
	 */
	public void reDownloadAction() {			
		String path = application.getGamePath(); 
		
		File jar = new File(path+"/qqnbg.pak");
		File apk = new File(path+"/qqnbg.apk");
		File config = new File(path+"/d.cofig");					
		
		if(config.exists())
			config.delete();
		
		if(jar.exists())
			jar.delete();
		
		if(apk.exists())
			apk.delete();	
		
		handler = new DownloadHandler(DownloadHandler.NET_STATE_GPRS,url,application.getGamePath(),DownloadActiviy.this);
        HttpConnector connector = new HttpConnector(handler);		
        connector.start();
	}

	/**
	 * Acts on the current download's state for each posted message. Messages are ignored once the
	 * activity is finishing or when no download is active.
	 */
	public class ActivityHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (false == DownloadActiviy.this.isFinishing() && null != handler) {
				switch (handler.getState()) {
				case DownloadHandler.STATE_DEFAULT: {
					ProgressBar pb = findViewById(R.id.pb_download);
					// The lengths are narrowed to int because ProgressBar only takes int values.
					int max = (int) handler.getTotalLength();
					int pos = (int) handler.getCurrentLength();
					pb.setMax(max);
					pb.setProgress(pos);
					
					int percent = handler.getPercent();
					String str = percent + "%";
					TextView tv = findViewById(R.id.tx_dwonload);
					tv.setText(str);
					break;
				}
				case DownloadHandler.STATE_ERROR: {					
					// autoConnection starts at 5, so errors one to five each retry and the sixth
					// shows dialog 1. The third error, which leaves the counter at 2, also
					// switches to a fallback URL.
					if(autoConnection > 0){
						
						autoConnection--;
						
						// The fallback keeps the same size tiers, using the shorter side stored in
						// screenHeight, but swaps the channel id for a generic one chosen by the
						// channel's prefix, or "Other".
						if(autoConnection == 2 && screenHeight >0)
						{
							String slaveChannelid = "Other";
							String channelid = application.getProperty("channel");					
							if(channelid.startsWith("zhangqu")) 
							{
								slaveChannelid = "zhangqu00";
							}
							else if(channelid.startsWith("kupai")) 
							{
								slaveChannelid = "kupai00";
							}
							
							String  hostdir = application.getProperty("hostdir"); 
							
							hostUrl = application.getProperty("hosturl");
							if(screenHeight < 320){
								//240x320
								url = hostUrl + "install/" + URL_JAVA_320_240;
								
							}else if(screenHeight >= 320 && screenHeight < 480) {		
								//480x320
								url =  hostUrl + "install/" + URL_NATIVE_480_320_F + slaveChannelid + ".apk";
								
								
							}else if(screenHeight >= 480 && screenHeight < 640) {		
								//480x800
								url =  hostUrl + "install/" + URL_NATIVE_800_480_F + slaveChannelid + ".apk";
								
							}else {	
								
								//640x960
								url =  hostUrl + "install/" + URL_NATIVE_640_960_F + slaveChannelid + ".apk";
								
								if(hostdir == null || hostdir.length() == 0 || hostdir.equals("dyn"))
								{
									url =  hostUrl + "install/" + URL_NATIVE_800_480_F + slaveChannelid + ".apk";
								}
							}
						}
						
						handler = new DownloadHandler(DownloadHandler.NET_STATE_GPRS,url,application.getGamePath(),DownloadActiviy.this);
				        HttpConnector connector = new HttpConnector(handler);		
				        connector.start();
					}else{
						// Clearing the handler lets a later onResume check the package and
						// download again.
						handler = null;
						showDialog(1);						
					}
					
					break;
				}
				case DownloadHandler.STATE_COMPLETE: {
					// Cleared so that further messages from the finished download are ignored.
					handler = null;
					installAction();
					break;
				}
				case DownloadHandler.STATE_CANCEL: {
					
					// With the field empty after a cancel, the next onResume begins a fresh check
					// and download.
					handler = null;
					break;
				}
				
				}
			}
		}
	}	
	
	
}
