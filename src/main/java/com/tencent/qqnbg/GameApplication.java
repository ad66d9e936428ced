/*
 * Application object that loads the "version.property" asset into a Properties table and caches
 * this package's PackageInfo at startup, then serves both to activities. It also builds the game
 * directory path on external storage, reads and rewrites a key=value qqnbg.cfg there, reads the
 * channel id from the channel.ini asset, and logs the hall object in with the stored account.
 * getProperty and setProperty need onCreate to have run, because the table is created there.
 */
package com.tencent.qqnbg;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.jaltalio.JaltaLioHall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class GameApplication extends Application {	
	private static final String CHANNEL_KEY = "CHANNEL";			
	private static final String GAME_DIR = "/qqlok"; 	
	private static final String DAT_FILE_NAME = "/entry.property";	
	
	private JaltaLioHall qqgamehall = null;
	/**
	 * DownloadActiviy passes SD_CARD_ERROR (0) to showDialog, where it selects the redownload
	 * dialog.
	 */
	public static final int SD_CARD_ERROR = 0;	
	public static final int GAME_DIR_ERROR = 1;
	public static final int INIT_COMPLETE = 2;
	public static final int NET_TYPE_WIFI = 0;
	public static final int NET_TYPE_GPRS = 1;
	
	private Properties property = null;	
	private PackageInfo pi = null;
	private String channelId = null;
	private int _screenType = 0;
	
	/**
	 * Rebuilt on each call from the current external storage directory.
	 */
	public String getGamePath() {		
		return Environment.getExternalStorageDirectory().getPath()+GAME_DIR;				
	}	
	
	/**
	 * Null when the lookup in onCreate failed.
	 */
	public PackageInfo getPackageInfo() {
		return pi;
	}
		
	public String getProperty(String name) {
		return property.getProperty(name);
	}
	
	public JaltaLioHall getJaltaLioHall() {
		return qqgamehall;
	}
	
	public int getScreenType() {		
		return _screenType; 
	}		
	
	public String loadChannelId() {		
		InputStream inputStream=null;
		String line="";
		try {			
			// Takes the first line whose text before the first '=' equals CHANNEL, and the value
			// keeps any later '=', so "CHANNEL=a=b" gives "a=b". With no match or on a read error,
			// it returns whatever channelId already held, which is null on the first call.
			inputStream = this.getAssets().open("channel.ini");
			
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			
			while((line=br.readLine())!=null) {
				int n = line.indexOf("=");						
				if(n > -1) {					
					String key = line.substring(0,n);
					String value = line.substring(n+1, line.length());										
					if(key.equals(CHANNEL_KEY)) {						
						channelId = value;
						break;
					}
				}				
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}								
			}
		}
		
		return channelId;
	}
	
	public void loginHall() {
		
		if(qqgamehall == null)
			return;
		
		if(qqgamehall.isEnable()==false)
			return;
		
		// A missing file yields an empty table, so both values are null and login runs with
		// whatever the hall already holds.
		Hashtable hash = readCofigFile();
		String qq = (String)hash.get("qq");
		String ps = (String)hash.get("password");
		
		if(qq != null)
			qqgamehall.setAccount(qq);
		
		if(ps != null)
			qqgamehall.setPassword(Base64.decode(ps));
		
		qqgamehall.login();
		
	}
	
	public void onCreate() {
		super.onCreate();
		
		property = new Properties();		
		
		try {
			// A missing asset leaves the table empty, so getProperty returns null for every name.
			InputStream in = getAssets().open("version.property");
			property.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		try{
			// A failure here is swallowed, and pi stays null.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		}catch(Exception e){ }
	}
	
	public Hashtable readCofigFile() {
		String configPath = getGamePath();				
		File configFile=new File(configPath+"/qqnbg.cfg");
		FileInputStream fis = null;		
		Hashtable hash = new Hashtable();
		
		try
		{		
			fis=new FileInputStream(configFile);						
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = null;			
			while ((line = br.readLine()) != null) {
				// Splits each line at its first '='. Lines without one, such as the "[general]"
				// header that saveCofigFile writes, are skipped, and a repeated key keeps its last
				// value. A missing or unreadable file gives an empty or partial table rather than
				// an error.
				int n = line.indexOf("=");
				if(n > -1) {
					String key = line.substring(0,n);
					String data = line.substring(n+1, line.length());
					hash.put(key, data);
				}
			}
			
		} catch (Exception e) {						
			
		}finally {
		
			try {
				if(fis != null)
					fis.close();												
			} catch (IOException e) {
				e.printStackTrace();
			}	
		} 
		
		return hash;
	}
	
	public void saveCofigFile(Hashtable data) {
		 
		String configPath = getGamePath();				
		File configFile=new File(configPath+"/qqnbg.cfg");
		
		// The file is always rebuilt from scratch: the header first, then one key=value line per
		// entry in Hashtable enumeration order.
		if(configFile.exists())
			configFile.delete();
		
		FileWriter fw = null;
		
		try {
			fw=new FileWriter(configFile);   						
			BufferedWriter bw=new BufferedWriter(fw);					
			bw.write("[general]");
			bw.newLine();
			bw.flush();
			
			Enumeration enumeration = data.keys();
			
			while(enumeration.hasMoreElements()) {
				// Keys and values must be Strings; any other type throws, the error is swallowed,
				// and the file keeps only the lines already flushed.
				String key = (String)enumeration.nextElement();
				String value = (String)data.get(key);								
				bw.write(key+"="+value);
				bw.newLine();
				bw.flush();						
			}							
		
		}catch(Exception e) {
			
		}finally {
			try {
				if(fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}						
		} 
	}
	
	public void setProperty(String name,String value) {
		property.put(name, value);
	}
	
	public void setJaltaLioHall(JaltaLioHall qqgamehall) {
		this.qqgamehall = qqgamehall;
	}
	
	public void setScreenType(int type) {
		_screenType = type;
	}
	
}
