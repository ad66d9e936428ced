/*
 * Prepares the game directory on external storage and then starts ActivityMain. onCreate picks a
 * resource set (hostdir and a screen type) from the configured value or from the display's shorter
 * side, and checks the storage card. It then runs initThread on a worker thread, which checks or
 * resets the key cache, rewrites the config file and download address, refreshes the lcr file and
 * extracts the bundled zips. The marker files res.md and res.kd let later launches skip
 * extraction. When the worker is done it posts to ActicityHandler on the main thread, which
 * fetches the remote key file, applies it if its version is newer, and enters the game.
 */
package com.tencent.qqnbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.jaltalio.JaltaLioHall;
import com.tencent.qqnbg.download.HttpConnector;
import com.tencent.qqnbg.download.VersionCheckHandler;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every step keeps its state in the fields below, so the call order in onCreate and initThread
 * must be kept.
 */
public class FlashActicity extends Activity
{
	// 对应弹出对话框
	public static final int DIALOG_SD_DISABLE = 0;
	/**
	 * Dialog ids double as indexes into DIALOG_MESSAGE, though onCreateDialog replaces that text
	 * for each known id.
	 */
	public static final int DIALOG_GAME_DIR_DISABLE = 1;
	public static final int DIALOG_NET_ERROR = 2;
	public static final int GOTO_ENTRY_ACTICITY = 3;
	// 对应提示信息
	public static final String[] DIALOG_MESSAGE =
	{ "没有检测到存储卡，或存储卡无法使用，请检查后重新启动游戏。", "初始化游戏目录失败，请检查存储卡是否可以正常使用。", "没有检测到可用的网络连接，请先设置网络。" };
	/**
	 * Appended to hosturl to form the key download address, so hosturl must not end with a slash.
	 */
	private static final String KEY_URL = "/keys";
	public static final String CH_QZONE = "Qzone";
	public static final String CH_ZHANGQU = "zhangqu";
	public static final String CH_KUPAI = "kupai";
	/**
	 * Static, so it outlives this activity; it stays 0 when the launch intent has no "uin" extra.
	 */
	public static long _uin = 0;

	private GameApplication application = null;
	private ActicityHandler handler = null;
	/**
	 * Empty until checkGameConfig fills it on the worker thread, which happens before
	 * showDownloadKeyUI reads it.
	 */
	private String hosturl = "";
	/**
	 * One of "res", "ress" or "resb" after onCreate, or the raw configured value; every asset and
	 * URL name is derived from it.
	 */
	private String hostdir = "";
	/**
	 * True when hostdir was not configured (or was "dyn") and so was chosen from the screen size.
	 */
	private boolean _dynScreen = false;
	private String game_build = "";
	private String game_version = "";

	/**
	 * Created in onCreate on the main thread, so its messages run there even when they are sent
	 * from the worker or network threads.
	 */
	public class ActicityHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Ignores results that arrive after the user has left through a dialog's exit button.
			if (FlashActicity.this.isFinishing())
			{
				return;
			}
			// 1000 is the marker that initThread sends when setup is finished; any other message
			// carries a VersionCheckHandler in obj.
			if (msg.arg1 == 1000)
			{
				showDownloadKeyUI();
			}
			else
			{
				VersionCheckHandler h = (VersionCheckHandler) msg.obj;
				switch (h.getState())
				{
					case VersionCheckHandler.STATE_NET_ERROR:
					{
						showDialog(DIALOG_NET_ERROR);
						break;
					}
					case VersionCheckHandler.STATE_COMPLETE:
					{
						// The key is replaced only when the downloaded version is newer; files
						// that old.isDisabled flags are deleted before the new cache is written.
						Key newKey = h.getKey();
						Key old = getLocalKey();
						byte[] buffer = h.getBuffer();
						if (old.getVersion() < newKey.getVersion())
						{
							refurbish(old, newKey);
							saveLocalKey(buffer);
						}
						entryGame();
						return;
					}
				}
				// States other than STATE_COMPLETE, STATE_NET_ERROR among them, reach this call.
				Log.i("handleMessage", "entryGame");
				entryGame();
			}
		}
	}

	/*
	 * 更新key文件，出错或存在与当前屏幕模式不符的资源时重置游戏目录
	 */
	public boolean checkGameDirEnable()
	{
		// A missing or unreadable keys_cache, or one whose screen type differs from the display's,
		// makes updateKeyFile throw, and the catch rebuilds the directory.
		try
		{
			this.updateKeyFile();
			String path = application.getGamePath();
			// Files that belong to the other mode trigger a rebuild: the dyn-only files in fixed
			// mode, and the fixed-mode marker res.md in dyn mode.
			if (!_dynScreen)
			{
				File resKd = new File(path + "/res.kd");
				File dftd = new File(path + "/dftd");
				File frames = new File(path + "/framesd");
				File pages = new File(path + "/pagesd");
				File panels = new File(path + "/panelsd");
				if (resKd.exists() || dftd.exists() || frames.exists() || pages.exists() || panels.exists())
				{
					resetKeyFile();
				}
			}
			else
			{
				File resMd = new File(path + "/res.md");
				if (resMd.exists())
					resMd.delete();
			}
		}
		catch (Exception e)
		{
			resetKeyFile();
		}
		// Always true, so initThread always goes on to the next step.
		return true;
	}

	/**
	 * Returns false only when the first four bytes of lcr, read as a big-endian int, equal the
	 * length of the big file; any other value or any read error returns true, meaning the
	 * resources must be extracted again.
	 */
	public boolean doubleCheckLcrBig(File big, File lcr)
	{
		// The file length is cast to int, so it matches the stored int only for files under 2 GB.
		int bigSize = (int) big.length();
		FileInputStream in = null;
		DataInputStream dataInputFile = null;
		try
		{
			in = new FileInputStream(lcr);

			dataInputFile = new DataInputStream(in);
			int tem = dataInputFile.readInt();
			if (tem == bigSize)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (dataInputFile != null)
			{
				try
				{
					dataInputFile.close();
				}
				catch (Exception e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return true;
	}

	/**
	 * Extracts only when something is missing or stale, and uses a marker file to record that
	 * extraction finished.
	 */
	public void UnzipResFile()
	{
		String path = application.getGamePath();
		File ljkprrs = new File(application.getGamePath() + "/ljkprrs");
		File big = new File(application.getGamePath() + "/royalsword.big");
		File lcr = new File(application.getGamePath() + "/lcr");
		boolean deleteresmd = false;
		boolean deleteresmobao = false;
		if (!_dynScreen)
		{
			File resMd = new File(path + "/res.md");
			// The marker is deleted before extraction and created only when it succeeds, so an
			// interrupted unzip leaves no marker and the next launch tries again.
			if (!resMd.exists() || !ljkprrs.exists() || !big.exists() || !lcr.exists() || doubleCheckLcrBig(big, lcr))
			{
				deleteresmd = resMd.exists();
				if (deleteresmd)
					resMd.delete();
				boolean ret = unzipFileToSD("ljkprrs.zip");
				if (ret)
				{
					File resOk = new File(path + "/res.md");
					try
					{
						resOk.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// In dyn mode ljkprrs.zip is extracted only when ljkprrs is missing; the
			// screen-specific archive follows its own checks below.
			if (!ljkprrs.exists())
			{
				unzipFileToSD("ljkprrs.zip");
			}
			File resKd = new File(path + "/res.kd");
			File dftd = new File(path + "/dftd");
			File frames = new File(path + "/framesd");
			File pages = new File(path + "/pagesd");
			File panels = new File(path + "/panelsd");
			if (!resKd.exists() || !lcr.exists() || !dftd.exists() || !frames.exists() || !pages.exists() || !panels.exists() || !big.exists()
			        || doubleCheckLcrBig(big, lcr))
			{
				deleteresmobao = resKd.exists();
				if (deleteresmobao)
					resKd.delete();
				boolean ret = unzipFileToSD(getDynAssertResFileName());
				if (ret)
				{
					// The key asset that matches the extracted archive is copied as well, so the
					// key cache and the resources stay at the same version.
					copyFileToSD(this.getDynAssertKeyFileName(), path + "/" + "keys_cache");
					File resOk = new File(path + "/res.kd");
					try
					{
						resOk.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/*
	 * 删除游戏目录后，把assets中的key文件写到SD卡
	 */
	private void resetKeyFile()
	{
		// deleteGameDir removes only the direct children before removing the directory, and mkdir
		// creates only the last path level.
		this.deleteGameDir();
		String gameDir = application.getGamePath();
		File f = new File(gameDir);
		f.mkdir();
		if (!_dynScreen)
			copyFileToSD("keys.jet", gameDir + "/keys_cache");
		else
			copyFileToSD(this.getDynAssertKeyFileName(), gameDir + "/keys_cache");
	}

	/**
	 * Maps hostdir to the bundled key asset: "ress" gives keyss.jet, "resb" gives keysb.jet, and
	 * anything else gives keys.jet.
	 */
	private String getDynAssertKeyFileName()
	{
		String keyFileName = "keys.jet";
		if (hostdir.equals("ress"))
		{
			Log.i("load dyn keys", "keyss");
			keyFileName = "keyss.jet";
		}
		else if (hostdir.equals("resb"))
		{
			keyFileName = "keysb.jet";
		}
		return keyFileName;
	}

	/**
	 * Same mapping as the key asset, in the other order: "resb" gives lcrb.jet, "ress" gives
	 * lcrs.jet, and anything else gives lcr.jet.
	 */
	private String getDynAssertLcrFileName()
	{
		String lcrFileName = "lcr.jet";
		if (hostdir.equals("resb"))
		{
			Log.i("load dyn lcr", "lcrss");
			lcrFileName = "lcrb.jet";
		}
		else if (hostdir.equals("ress"))
		{
			lcrFileName = "lcrs.jet";
		}
		return lcrFileName;
	}

	private String getDynAssertResFileName()
	{
		String resFileName = "res.zip";
		if (hostdir.equals("ress"))
		{
			Log.i("load dyn res", "ress");
			resFileName = "ress.zip";
		}
		else if (hostdir.equals("resb"))
		{
			resFileName = "resb.zip";
		}
		return resFileName;
	}

	/**
	 * Each key id names a file in the game directory; a file is deleted when the old key reports
	 * it disabled for the new key's version of that id.
	 */
	private void refurbish(Key old, Key newKey)
	{
		int[] keys = newKey.getKeys();
		for (int i = 0; i < keys.length; i++)
		{
			if (old.isDisabled(keys[i], newKey.getKeyVersion(keys[i])))
			{
				String filePath = application.getGamePath() + "/" + keys[i];
				File f = new File(filePath);
				if (f.exists())
					f.delete();
			}
		}
	}

	/**
	 * 获取当前的key文件
	 */
	private Key getLocalKey()
	{
		FileInputStream in = null;
		// On any load failure the Key is returned as far as it got, and the handler still compares
		// versions against it.
		Key k = new Key();
		try
		{
			in = new FileInputStream(application.getGamePath() + "/" + "keys_cache");
			k.load(in);
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return k;
	}

	private boolean isSDEnable()
	{
		boolean isSDEnable = false;
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED))
		{
			// Removes the /qqnbg directory at the storage root, with its whole subtree, before
			// measuring free space.
			File sdCardDir = Environment.getExternalStorageDirectory();// 去除原game目录
			File file = new File(sdCardDir.getPath() + "/qqnbg");
			if (file.exists())
			{
				delete(file);
			}
			StatFs sf = new StatFs(sdCardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();

			// Both factors are long, so the product does not overflow; for example, 1280 free
			// blocks of 4096 bytes is 5,242,880 bytes, exactly 5 MB, which passes.
			if ((blockSize * availCount) / 1024 / 1024 >= 5)// 控制在5M空间以上
			{
				isSDEnable = true;
			}
		}
		return isSDEnable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Window mywindow = getWindow();

		// Keeps the display on while the slow setup work runs.
		mywindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		application = (GameApplication) getApplication();
		handler = new ActicityHandler();
		setContentView(R.layout.version_check_view);
		game_build = application.getProperty("game_build");
		game_version = application.getProperty("game_version");
		// 读取cofig文件,根据dyn硬编码的屏幕类型,确定下载的资源和key
		hostdir = application.getProperty("hostdir");
		// Uses the shorter display side, so orientation does not matter: 480x800 gives 480, which
		// picks "res" and type 2, while 240x320 gives 240, which picks "ress" and type 3.
		if (hostdir == null || hostdir.length() == 0 || hostdir.equals("dyn"))
		{
			_dynScreen = true;
			DisplayMetrics dm = new DisplayMetrics();
			mywindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeith = dm.heightPixels;
			if (screenWidth < screenHeith)
			{
				screenHeith = screenWidth;
			}
			if (screenHeith < 320)
			{
				hostdir = "ress";
				application.setScreenType(3);
			}
			else if (screenHeith >= 320 && screenHeith < 480)
			{
				hostdir = "ress";
				application.setScreenType(3);
			}
			else if (screenHeith >= 480 && screenHeith < 640)
			{
				hostdir = "res";
				application.setScreenType(2);
			}
			else
			{
				hostdir = "res";
				application.setScreenType(2);
			}
		}
		else
		{
			_dynScreen = false;
			// A configured value outside the three known names sets no screen type here.
			if (hostdir.equals("resb"))
				application.setScreenType(1);
			if (hostdir.equals("res"))
				application.setScreenType(2);
			if (hostdir.equals("ress"))
				application.setScreenType(3);
		}

		JaltaLioHall gameHall = new JaltaLioHall(this, getIntent());
		application.setJaltaLioHall(gameHall);
		Intent i = this.getIntent();
		if (i != null)
		{
			FlashActicity._uin = i.getLongExtra("uin", 0);
		}
		// When the card fails the check, the dialog is the only way out and the setup thread never
		// starts.
		if (!isSDEnable())
		{
			this.showDialog(DIALOG_SD_DISABLE);
		}
		else
		{
			// 检查目录文件：初始化游戏目录，检查游戏目录文件，资源文件，请求更新游戏keys
			new Thread(new initThread()).start();
		}
	}

	/**
	 * The order matters. checkGameConfig sets hosturl for the key download, checklcrFile may
	 * delete a marker so that UnzipResFile extracts again, and the arg1 1000 message must come
	 * last.
	 */
	public class initThread implements Runnable
	{

		@Override
		public void run()
		{
			if (!checkGameDirEnable())
			{
				return;
			}
			// 2.写入配置信息到配置文件
			if (!checkGameConfig())

			{
				return;
			}
			checklcrFile();
			// 3.展开游戏资源文件到指定目录中,游戏真正运行过程中需要使用其中内容
			UnzipResFile();

			Message m = new Message();
			m.arg1 = 1000;
			handler.sendMessage(m);
			Log.i("initThread", "end");
		}

	}

	/**
	 * Compares the bundled lcr asset with the copy on disk by getHashCode. A difference, or any
	 * exception such as a missing lcr, replaces the copy and deletes the mode's marker to force
	 * extraction again; always returns false.
	 */
	private boolean checklcrFile()
	{
		FileInputStream lcrInfileStream = null;
		InputStream in = null;
		String assert_name = "lcr.jet";
		if (_dynScreen)
			assert_name = getDynAssertLcrFileName();
		try
		{
			in = getAssets().open(assert_name);
			// Sizes each buffer with available() and fills it with a single read call.
			byte[] newBuffer = new byte[in.available()];
			in.read(newBuffer, 0, newBuffer.length);
			lcrInfileStream = new FileInputStream(application.getGamePath()+"/lcr");
			byte[] oldBuffer = new byte[lcrInfileStream.available()];
			lcrInfileStream.read(oldBuffer, 0, oldBuffer.length);

			if (getHashCode(newBuffer) != getHashCode(oldBuffer))
			{
				copyFileToSD(assert_name, application.getGamePath() + "/lcr");
				if(!_dynScreen) new File(application.getGamePath()+"/res.md").delete();
				else new File(application.getGamePath()+"/res.kd").delete();
			}
		}
		catch (Exception e)
		{
			copyFileToSD(assert_name, application.getGamePath() + "/" + "lcr");
			if(!_dynScreen) new File(application.getGamePath()+"/res.md").delete();
			else new File(application.getGamePath()+"/res.kd").delete();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (lcrInfileStream != null)
			{
				try
				{
					lcrInfileStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void showDownloadKeyUI()
	{
		setContentView(R.layout.version_check_view);

		VersionCheckHandler h = new VersionCheckHandler(handler);
		// For example, hostdir "res" gives downip followed by "res/keys".
		h.setUrl(hosturl + KEY_URL);
		HttpConnector conn = new HttpConnector(h);
		conn.start();
	}

	/**
	 * Throws when keys_cache is missing or its screen type differs, and resets the directory when
	 * the bundled key has a newer version. Calling getScreenType also rewrites hostdir with the
	 * same value onCreate derived.
	 */
	private void updateKeyFile() throws Exception
	{
		String keyFilePath = application.getGamePath() + "/" + "keys_cache";
		FileInputStream fin = new FileInputStream(keyFilePath);
		Key local = new Key();
		try
		{
			local.load(fin);
		}
		finally
		{
			fin.close();
		}
		if (local.getScreenType() != this.getScreenType())
			throw new Exception();
		InputStream in = null;
		Log.i("updateKeyFile fuck fuck", String.valueOf(_dynScreen));
		if (!_dynScreen)
			in = getAssets().open("keys.jet");
		else
			in = getAssets().open(this.getDynAssertKeyFileName());
		Key key = new Key();
		key.load(in);
		in.close();
		if (local.getVersion() < key.getVersion())
		{
			resetKeyFile();
		}
	}

	/**
	 * Writes each entry straight into the game directory by name, replacing any existing file.
	 * Returns true only when every entry was written; on failure, entries already extracted stay
	 * on disk.
	 */
	private boolean unzipFileToSD(String fileName)
	{
		ZipEntry zipEntry = null;
		FileOutputStream outputStream = null;
		ZipInputStream zipInputStream = null;
		// A 500 KB buffer, also used as the BufferedOutputStream size.
		byte[] buffer = new byte[500 * 1024];
		try
		{
			AssetManager asg = getAssets();
			InputStream iStream = asg.open(fileName);// 得到当前应用的资源
			zipInputStream = new ZipInputStream(iStream);// 使用java.util.zip的类，用于解压缩文件时使用
			while ((zipEntry = zipInputStream.getNextEntry()) != null)// 从第一个开始循环，直到为空
			{
				String szName = zipEntry.getName();
				File tmp = new File(application.getGamePath() + "/" + szName);

				if (tmp.exists())// 如果存在先删除
				{
					tmp.delete();
				}
				outputStream = new FileOutputStream(tmp);// 建立输出流
				BufferedOutputStream bfOutputStream = new BufferedOutputStream(outputStream, buffer.length);
				int readByteLen = 0;
				while ((readByteLen = zipInputStream.read(buffer, 0, buffer.length)) != -1)
				{
					bfOutputStream.write(buffer, 0, readByteLen);
				}
				bfOutputStream.flush();
				bfOutputStream.close();
				outputStream.close();
				// Cleared so the finally block does not close a stream that was already closed.
				outputStream = null;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (zipInputStream != null)
			{
				try
				{
					zipInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	// 载入主游戏Activity
	public void entryGame()
	{
		Log.i("entryGame", "start");
		Intent entryIntent = new Intent(this, ActivityMain.class);
		startActivity(entryIntent);
		this.finish();
		Log.i("entryGame", "finish");
	}

	/**
	 * A prefix match, so any channel name that starts with "kupai" counts.
	 */
	public boolean IsKupaiChannel()
	{
		String ch = application.getProperty("channel");
		return ch.startsWith(CH_KUPAI);
	}

	public boolean IsZhangquChannel()
	{
		String ch = application.getProperty("channel");
		return ch.startsWith(CH_ZHANGQU);
	}

	/*
	 * 把渠道、屏幕模式、版本和登录信息写入配置文件，用户QQ号变化则删除原有GUID，并确定下载地址
	 */
	private boolean checkGameConfig()
	{
		// Password and sig entries are always removed first, so only the credentials written
		// during this run remain in the saved file.
		JaltaLioHall qgh = application.getJaltaLioHall();
		Hashtable config = application.readCofigFile();
		String ch = application.getProperty("channel");
		Log.d("channel", ch);
		if (!ch.equals("none"))
		{
			config.remove("channel");
			config.put("channel", ch);
		}
		// 先将原有的密码和sig删除
		config.remove("password");
		config.remove("a2sig");
		config.remove("dynscreen");
		config.put("dynscreen", _dynScreen ? "1" : "0");
		config.remove("gamebuild");
		config.put("gamebuild", this.game_build);
		config.remove("gameversion");
		config.put("gameversion", this.game_version);
		config.remove("report_chid");
		config.remove("report_statchannel");
		// 已接入游戏大厅
		if (qgh.isEnable())
		{
			Log.e("config", "" + config);
			String cachedQQ = getConfigValue(config, "guid");
			String qq = getConfigValue(config, "qq");
			String entryQQ = qgh.getAccount();
			String chid = qgh.getChid();
			String statCh = qgh.getStatChannel();
			// getConfigValue never returns null, so in effect guid is dropped whenever the stored
			// qq differs from the account.
			if ((qq != null) && (cachedQQ != null)&&!qq.equals(entryQQ))
			{
				config.remove("guid");
			}
			config.put("qq", entryQQ);
			// A sig is stored in preference to the password, and each is Base64-encoded.
			if (qgh.getA2Sig() != null && qgh.getA2Sig().length > 0)
			{
				Log.i("", "has sig value, length: " + qgh.getA2Sig().length);
				config.put("a2sig", Base64.encode(qgh.getA2Sig()));
				Log.i("", "add qq and sig to config file");
			}
			else
			{
				config.put("password", Base64.encode(qgh.getPassword()));
				Log.i("", "add qq and passwd to config file");
			}
			if (chid != null)
			{
				config.put("report_chid", chid);
			}
			if (statCh != null)
			{
				config.put("report_statchannel", statCh);
			}
		}
		else
		{
			if (ch.equals(CH_QZONE) && _uin > 0)
			{
				String cachedQQ = getConfigValue(config, "qq");
				String qq = Long.toString(_uin);
				// A changed uin replaces qq and drops the password; an unchanged uin leaves both
				// entries.
				if (!cachedQQ.equals(qq))
				{
					config.put("qq", qq);
					config.remove("password");
				}
			}
            else
                if (true == this.IsZhangquChannel())
                {
                    config.put("report_chid", "10000006");
                    config.put("report_statchannel", "WXQQGAME_8810000006");
                }
                else 
                    if (true == this.IsKupaiChannel())
                    {
                        config.put("report_chid", "73386");
                        config.put("report_statchannel", "WXQQGAME_8873386");
                    }
		}
		application.saveCofigFile(config);
		String downip = getConfigValue(config, "downip");
		// An empty downip falls back to the hosturl property; otherwise it is parsed as a packed
		// numeric address.
		if (downip.length() == 0)
		{
			downip = application.getProperty("hosturl");
		}
		else
		{
			downip = getUrlFromCofig(downip);
		}
		application.setProperty("hosturl", downip);
		// hostdir has been set by this point, including any update made through getScreenType.
		hosturl = downip + hostdir;
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Each known id overrides this array text with a shorter message below.
		builder.setMessage(DIALOG_MESSAGE[id]);
		if (id == DIALOG_SD_DISABLE)
		{
			builder.setMessage("存储卡不可用！");
		}
		else if (id == DIALOG_GAME_DIR_DISABLE)
		{
			builder.setMessage("游戏文件错误！");
		}
		else if (id == DIALOG_NET_ERROR)
		{
			builder.setMessage("网络连接错误！");
		}
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				FlashActicity.this.finish();
			}
		});
		// The dialog cannot be cancelled, so the exit button, which finishes the activity, is the
		// only way to close it.
		builder.setCancelable(false);
		// The dialog is shown here rather than returned, and the return value comes from the
		// superclass.
		builder.create().show();

		return super.onCreateDialog(id);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	public String getConfigValue(Hashtable config, String key)
	{
		Object v = config.get(key);
		// A missing key gives "", so callers may call equals or length on the result without a
		// null check.
		return v == null ? "" : (String) v;
	}

	private String getUrlFromCofig(String downip)
	{

		// Takes the address as a signed decimal int, with the most significant byte first;
		// 16909060 (0x01020304) gives the octets 1, 2, 3 and 4. A non-numeric value throws
		// NumberFormatException.
		int ip = Integer.parseInt(downip);
		StringBuffer url = new StringBuffer();
		url.append("http://");
		url.append((ip >> 24) & 0xff);
		url.append('.');
		url.append((ip >> 16) & 0xff);
		url.append('.');
		url.append((ip >> 8) & 0xff);
		url.append('.');
		url.append(ip & 0xff);
		url.append('/');
		return url.toString();
	}

	private void saveLocalKey(byte[] data)
	{
		// Overwrites keys_cache with the downloaded bytes as they are, after refurbish has used
		// the old cache.
		String keyFilePath = application.getGamePath() + "/" + "keys_cache";
		File f = new File(keyFilePath);
		if (f.exists())
			f.delete();
		FileOutputStream o = null;
		try
		{
			o = new FileOutputStream(f);
			o.write(data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (o != null)
			{
				try
				{
					o.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * 删除游戏目录中所有的文件，然后删除该目录
	 */
	private boolean deleteGameDir()
	{
		String path=application.getGamePath();
		File file=new File(path);
		if (file.exists())
		{
			File[] files = file.listFiles();
			int size = files.length;
			for (int i = 0; i < size; i++)
			{
				files[i].delete();
			}
			file.delete();
		}
		return true;
	}

	/**
	 * Recursive: a directory's children are removed before the directory itself.
	 */
	public static void delete(File file)
	{
		if (file.isFile())
		{
			file.delete();
			return;
		}

		if (file.isDirectory())
		{
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0)
			{
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++)
			{
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Walks from the last byte to the first, computing hash*147 XOR each sign-extended byte and
	 * wrapping on overflow. An empty array gives 147, and the single byte 1 gives 21609 ^ 1 =
	 * 21608.
	 */
	public final long getHashCode(byte[] str)
	{
		long hash = 147;

		for (int i = str.length; i > 0;)
		{
			hash = hash * 147 ^ str[--i];
		}

		return hash;
	}

	/**
	 * Uses the same thresholds as onCreate, so it returns 3 or 2 in dyn mode, 1, 2 or 3 for a
	 * known configured name, and 0 otherwise; it also overwrites the hostdir field.
	 */
	public int getScreenType()
	{
		 Window mywindow = getWindow();
		DisplayMetrics dm = new DisplayMetrics();
		mywindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeith = dm.heightPixels;
		if (screenWidth < screenHeith)
		{
			screenHeith = screenWidth;
		}
		int scaleType = 0;
		hostdir = application.getProperty("hostdir");
		if (hostdir == null || hostdir.length() == 0 || hostdir.equals("dyn"))
		{
			if (screenHeith < 320)
			{
				hostdir = "ress";
				scaleType = 3;
			}
			else if (screenHeith >= 320 && screenHeith < 480)
			{
				hostdir = "ress";
				scaleType = 3;
			}
			else if (screenHeith >= 480 && screenHeith < 640)
			{
				hostdir = "res";
				scaleType = 2;
			}
			else
			{
				hostdir = "res";
				scaleType = 2;
			}
		}
		else
		{

			if (hostdir.equals("resb"))
				scaleType = 1;
			if (hostdir.equals("res"))
				scaleType = 2;
			if (hostdir.equals("ress"))
				scaleType = 3;
		}
		return scaleType;
	}

	/**
	 * 复制assets中的文件到指定文件
	 */
	private boolean copyFileToSD(String fileName, String filePath)
	{
		InputStream inputStream = null;
		OutputStream ouput = null;
		File file = new File(filePath);
		// The target is deleted first, so a failed copy leaves either no file or a partial one,
		// and the method returns false.
		if (file.exists())
		{
			file.delete();
		}
		try
		{
			ouput = new FileOutputStream(file);
			inputStream = getAssets().open(fileName);
			byte[] bt = new byte[1024];
			int count = inputStream.read(bt);
			while (count > -1)
			{
				ouput.write(bt, 0, count);
				count = inputStream.read(bt);
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (ouput != null)
			{
				try
				{
					ouput.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}

}
