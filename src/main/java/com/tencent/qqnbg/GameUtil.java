package com.tencent.qqnbg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameUtil 
{
	/** Fills in bits 0-3 (0-15). */
	public static final char b00001111 = 0xF;
	/** Fills in bits 0-5 (0-63). */
	public static final char b00111111 = 0x3F;
	/** Fills in bits 6-10. */
	public static final char b0000011111000000 = 0x7C0;
	/** Fills in bits 6-11. */
	public static final char b0000111111000000 = 0xFC0;
	/** Fills in just the high bit. */
	public static final char b10000000 = 0x80;
	/** Fills in the highest two bits. */
	public static final char b11000000 = 0xC0;
	/** Fills in the highest three bits. */
	public static final char b11100000 = 0xE0;
	
	
	public static final String LINE_BREAK = "\n";
	
	/** Anchor flag: For vertical alignment, do the following to the top edge. */
	public static final int ANCHOR_TOP = 1;
	/** Anchor flag: For horizontal alignment, do the following to the left edge. */
	public static final int ANCHOR_LEFT = 2;
	/** Anchor flag: For vertical alignment, do the following to the bottom edge. */
	public static final int ANCHOR_BOTTOM = 4;
	/** Anchor flag: For horizontal alignment, do the following to the right edge. */
	public static final int ANCHOR_RIGHT = 8;
	
	/** The number of bits to shift for blend weights (a full weight is 1 << BLEND_SHIFT). */
	public static final int BLEND_SHIFT = 7;
	
	public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0x00FFFFFF, 0x00D38100);
	public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0x00FFFFFF, 0x00A0A0A0);
	public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0x00FFFFFF, 0x00464646);
	
	
	/** Reused paint for drawing gradients. */
	public static Paint m_gradientPaint = null;
	
	public static final int ANDROID_OS_1_0 = 1;
	public static final int ANDROID_OS_1_1 = 2;
	public static final int ANDROID_OS_1_5 = 3;
	public static final int ANDROID_OS_1_6 = 4;
	public static final int ANDROID_OS_2_0 = 5;
	public static final int ANDROID_OS_2_0_1 = 6;
	public static final int ANDROID_OS_2_1 = 7;
	public static final int ANDROID_OS_2_2 = 8;
	public static final int ANDROID_OS_2_3 = 9;
	public static final int ANDROID_OS_3_0 = 10;
	
	
	public static Random randomizer = null;
	
	/** 90 degrees in radians (pi/2). */
	public static final float RAD_90DEG = 1.5707964F;
	
	/** Notification ID for when a download is done. */
	public static final int NOTIFICATION_DOWNLOAD_DONE = 1;
	public static int sm_notID = 100;
	
	/** Default parameter types used by getMethod(String, String). */
	public static final Class[] DIALOG_CALLBACK_PARAMS = { int.class };
	
	public static void createRandomizer()
	{
		randomizer = new Random(System.currentTimeMillis());
	}
	
	/** Note that this is inclusive! */
	public static int getRandomInt(final int min, final int max)
	{
		// The bounds are inclusive. If max - min + 1 is zero or negative, nextInt throws.
		// createRandomizer must have been called first, or randomizer is null.
		return randomizer.nextInt((max-min) + 1) + min;
	}
	
	/** Same thing as getRandomInt(0, num - 1). */
	public static int getRandomInt(final int num)
	{
		// num must be at least 1.
		return getRandomInt(0, num - 1);
	}
	
	public static boolean getRandomBoolean ()
	{
		return randomizer.nextBoolean();
	}
	
	public static String grabVersionString () throws Exception
	{
		String desc = ActivityMain.instance.getPackageManager().getPackageInfo(ActivityMain.instance.getPackageName(), 0).versionName;
		Debug.log("Base version string: " + desc);
		if (desc.length() == 0)	// Don't bother trying to parse it.
			return "";
		
		char[] cArr = desc.toCharArray();
		int found = 0;
		// The string keeps only its leading run of digits and dots. For example, "1.2.3b" gives
		// "1.2.3", and a name starting with a letter gives "".
		while (found < cArr.length && (cArr[found] == '.' || (cArr[found] >= '0' && cArr[found] <= '9')))
		{
			found++;
		}
		
		return (found == 0 ? "" : desc.substring(0, found));
	}

	public static String safeString(String s) 
	{
		return (s == null ? "null" : s);
	}

	public static boolean safeStringNullCheck(String s) 
	{
		return (s == null ? true : s.equals("null"));
	}

	public static int safeParseInt(String s) 
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static Vector<String> simpleTokenizer(final String str, final String delimiter)
	{
		return simpleTokenizer(str, delimiter, null);
	}
	
	/** Splits str on delimiter, appending the pieces to v (or to a new vector if v is null). */
	public static Vector<String> simpleTokenizer(final String str, final String delimiter, Vector<String> v)
	{
		if(v == null)
			v = new Vector<String>();
		
		// Every delimiter produces a piece, so empty pieces are kept. For example, "a,,b" gives
		// "a", "", "b", and an empty str gives one empty string.
		int tmpPos = str.indexOf(delimiter);
		int lastPos = 0;
		
		while(tmpPos != -1)
		{
			v.addElement(str.substring(lastPos, tmpPos));
			lastPos = tmpPos + delimiter.length();
			tmpPos = str.indexOf(delimiter, lastPos);
		}
		v.addElement(str.substring(lastPos));
		
		return v;
	}
	
	/** Return (Java) char array converted to byte array. Pretty simple. */
	public static final byte[] charArrayToByteArray(char[] data)
	{
		return charArrayToByteArray(data, false);
	}
	
	/** Return (Java) char array converted to byte array. Pretty simple. */
	public static final byte[] charArrayToByteArray(char[] data, boolean appendZero)
	{
		byte[] res = new byte[data.length + (appendZero?1:0)];
		for(int i=0; i<data.length; i++)
			res[i] = (byte)(data[i]);
		if (appendZero)
			res[data.length] = 0;
		return res;
	}

	public static String viewVisibilityToString(final int v)
	{
		if(v == View.VISIBLE)
			return "VISIBLE";
		else if(v == View.INVISIBLE)
			return "INVISIBLE";
		else if(v == View.GONE)
			return "GONE";
		else
			return "INVALID";
	}

	public static int scaleRelativeToG1(int normalVal)
	{
		// Values are scaled by the short screen side against a base of 320. For example, 10 on a
		// 480-pixel short side gives 15.
		return ((normalVal * Math.min(getScreenWidth(), getScreenHeight())) / 320);
	}
	
	public static int scaleRelativeToDroid(int normalVal)
	{
		// Same as above, but against a base of 480.
		return ((normalVal * Math.min(getScreenWidth(), getScreenHeight())) / 480);
	}
	
	/** Note that this assumes that ActivityMain.instance is NOT null! */
	public static final int getScreenWidth()
	{
		return ActivityMain.instance.m_screenWidth;
	}
	
	/** Note that this assumes that ActivityMain.instance is NOT null! */
	public static final int getScreenHeight()
	{
		return ActivityMain.instance.m_screenHeight;
	}

	/** Used for converting strings from the external resource file to usable strings. */
	public static final char[] stringToNativeCharArray(String str)
	{
		char[] strChars = str.toCharArray();
		char[] res = new char[strChars.length + 1];
		for(int i=0; i<strChars.length; i++)
			res[i] = strChars[i];
		res[strChars.length] = 0;
		return res;
	}
	
	/** Used for converting strings from the external resource file to usable strings. */
	public static final byte[] stringToNativeByteArray(String str)
	{
		return charArrayToByteArray(str.toCharArray(), true);
	}
	
	/** The reverse of stringToNativeByteArray(). */
	public static String nativeBAToString(byte[] bytes)
	{
		int len = 0;
		// Reading stops at the first zero byte or at the end of the array. Each byte is widened
		// unsigned, so bytes above 0x7F become chars 0x80-0xFF again.
		while(len < bytes.length && bytes[len] != 0)
			len++;
		char[] res = new char[len];
		for(int i=0; i<res.length; i++)
			res[i] = (char)(bytes[i] & 0xFF);
		return new String(res);
	}
	
	/** Wrapper for copyFile(). */
	public static boolean copyFile(File src, File dest)
	{
		return copyFile(src, dest, 0);
	}
	
	/** True if the copy was successful. False otherwise. */
	public static boolean copyFile(File src, File dest, int skipBytes)
	{
		Debug.log("Copying " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
		try
		{
			FileInputStream srcFIS = new FileInputStream(src);
			FileOutputStream destFOS = new FileOutputStream(dest, false);
			
			if(skipBytes > 0)
			{
				// The skip result is not checked, so a shorter skip would copy extra bytes.
				srcFIS.skip(skipBytes);
			}
			
			int bytesRead = 0;
			byte[] buffer = new byte[32768];
			while((bytesRead = srcFIS.read(buffer)) > 0)
				destFOS.write(buffer, 0, bytesRead);
			
			srcFIS.close();
			destFOS.close();
			// The skipped bytes are not in dest, so a full copy is that much shorter than src.
			return (dest.exists() && (src.length() - Math.max(skipBytes, 0) == dest.length()));
		}
		catch (Exception e)
		{
			Debug.log("Warning: Cannot copy " + getRelativeFilename(src.getAbsolutePath()) + ": " + e, e);
			return false;
		}
	}
	
	/** Copies a raw resource into the local save directory under the given name. */
	public static void copyRawResourceToNative(int resourceId, String basename)
	{
		try
		{
			Debug.log("Copying raw resource: " + getIntHexNice(resourceId) + "   to " + basename);
			InputStream is = ActivityMain.instance.getResources().openRawResource(resourceId);
			File dest = getNativeFilePointer(basename);
			FileOutputStream destFOS = new FileOutputStream(dest, false);
			int nextByte;
			while((nextByte = is.read()) != -1)
				destFOS.write(nextByte);
			destFOS.close();
			is.close();
		}
		catch (Exception e)
		{
			Debug.log("Error: Could not copy file: " + basename, e);
		}
	}
	
	/** Opens a connection to the given URL, requesting data starting at startByte when it is positive. */
	public static HttpURLConnection createURLConnection(String url, int startByte) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		if(startByte > 0)
			conn.addRequestProperty("Range", "bytes=" + startByte + "-");
		conn.setReadTimeout(60000);
		return conn;
	}
	
	public static File getNativeFilePointer(String basename)
	{
		return new File(getLocalSaveDirectory() + basename);
	}
	
	public static FileInputStream getFISCrc32(File f) throws Exception
	{
		FileInputStream dest = new FileInputStream(f);
		// The first 4 bytes are skipped, so the caller reads from the byte after them.
		dest.skip(4);
		return dest;
	}
	
	public static byte[] getFileContentsAsByteArray(File f) throws Exception
	{
		return getFileContentsAsByteArray(f,0);
	}
	
	public static byte[] getFileContentsAsByteArray(File f, int skipBytes) throws Exception
	{
		if(f.length() - skipBytes > 8192)
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		FileInputStream fis = new FileInputStream(f);
		// The buffer is sized to the file length minus skipBytes. Only one read() call fills it,
		// so a short read leaves the tail zero.
		byte[] data = new byte[(int)f.length() - skipBytes];
		if(skipBytes != 0)
			fis.skip(skipBytes);
		fis.read(data);
		fis.close();
		return data;
	}
	
	public static boolean isQVGA()
	{
		return Math.min(getScreenWidth(), getScreenHeight()) == 240;
	}
	
	public static boolean isHVGA()
	{
		return Math.min(getScreenWidth(), getScreenHeight()) == 320;
	}
	
	public static boolean isWVGA()
	{
		return Math.min(getScreenWidth(), getScreenHeight()) == 480;
	}
	
	public static Vector<String> getFileContentsAsVector(File f) throws Exception
	{
		FileReader fr = new FileReader(f);
		Vector<String> res = new Vector<String>();
		String next = null;
		while ((next = GameUtil.readLine(fr)) != null)
		{
			res.addElement(next);
		}
		fr.close();
		return res;
	}
	
	/** Reads one line, trimmed. Returns null once the end of the file is reached with nothing left to read. */
	public static String readLine(FileReader fr) throws Exception
	{
		StringBuffer buf = new StringBuffer("");
		int next;
		while((next = fr.read()) != -1)
		{
			char c = (char)next;
			if(c == '\n')
				return buf.toString().trim();
			buf.append(c);
		}
		// A final line without a newline is still returned. Because of the end-of-file check, a
		// trailing newline does not add an extra empty line. A blank line inside the file returns
		// "" rather than null.
		return (buf.toString().equals("") ? null : buf.toString().trim());
	}
	
	public static String getFileExtension(String filename)
	{
		return (filename.lastIndexOf(".") == -1 ? null : filename.substring(filename.lastIndexOf(".") + 1));
	}
	
	public static String getMiniHexValue(int bin)
	{
		// This only handles values 0-15.
		return ""+(bin <= 9 ? ((char)(bin+'0')) : ((char)(bin+'A'-10)));
	}
	
	public static String getHexValue(byte b)
	{
		int binVal = b;
		// The signed byte is mapped to 0-255 before it is split into nibbles.
		if(binVal < 0)
			binVal += 256;
		return getMiniHexValue(binVal>>4) + getMiniHexValue(binVal&0xF);
	}
	
	/** Writes each element as a line to the given file in the local save directory. */
	public static File saveTextFileToNative(Vector<String> data, String filename)
	{
		File res = getNativeFilePointer(filename);
		try
		{
			FileWriter fw = new FileWriter(res, false);
			for(int i=0; i<data.size(); i++)
			{
				fw.write(data.elementAt(i) + LINE_BREAK);
			}
			fw.close();
		}
		catch (Exception e)
		{
			Debug.log("Error: Could not save native file " + filename, e);
		}
		return res;
	}
	
	/** Returns an actual path name... e.g., "" gets "." returned. */
	public static final String filePathNoEnder(String basepath)
	{
		String res = basepath;
		if(res == null || res.equals(""))
			res = ".";
		else if(res.endsWith("/"))
			res = res.substring(0, res.length() - 1);
		
		// A path of just "/" becomes "" once its slash is cut, so it falls back to ".".
		if(res == null || res.equals(""))
			res = ".";
		return res;
	}
	
	/** Always adds a forward-slash (/) to the end of the given path name. */
	public static final String filePathWithEnder(String basepath)
	{
		return filePathNoEnder(basepath) + "/";
	}
	
	public static String getRelativeFilename(String arg)
	{
		String res = filePathNoEnder(arg);
		if(res.lastIndexOf('/') != -1)
			res = res.substring(res.lastIndexOf('/') + 1);
		return res;
	}
	
	public static String getFileDirectoryWithEnder(String arg)
	{
		String res = filePathNoEnder(arg);
		// A name with no slash gets "/" here, not the current directory.
		if((res.lastIndexOf('/') == -1))
			return "/";
		return res.substring(0, res.lastIndexOf('/') + 1);
	}
	
	public static String getLocalSaveDirectory()
    {
		return filePathWithEnder(ActivityMain.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
    }
	
	public static String getSecureSaveDirectory()
	{
		return filePathWithEnder(ActivityMain.instance.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	/** A temporary file inside the secure save directory. */	
	public static File getTmpSecureFile()
	{
		return new File(getSecureSaveDirectory() + "tmp");
	}
	
	public static String getAltSDCardFilename()
	{
		return replaceAllNotRegex(getSDCardFilename(), "sdcard/", "sdcard/sd/");
	}
	
	public static String getOldLocalSaveDirectory()
    {
		if (ActivityMain.instance.getCacheDir() == null)
			return null;
		
    	return filePathWithEnder(ActivityMain.instance.getCacheDir().getAbsolutePath());
    }
	
	public static String getDiskFilename()
	{
		return getLocalSaveDirectory() + "royalsword.big";
	}
	
	public static boolean resFileExists()
	{
		return (findResourceFile() != null);
	}
	
	/** Makes sure the SD card is mounted and the game directories on it exist. */
	public static boolean prepareSDCard()
	{
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
		    // We can only read the media
			Debug.log("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
		}
		else if (!state.equals(Environment.MEDIA_MOUNTED))
		{
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    return false;
		}
		
		// Both directories are created with mkdir rather than mkdirs, so /sdcard must already
		// exist.
		File p = new File("/sdcard/glu/");
		File sdcardDir = new File("/sdcard/qqlok");
		if (!p.exists())
		{
			if (!p.mkdir())
				return false;
		}
		
		if (!sdcardDir.exists())
		{
			if (!sdcardDir.mkdir())
				return false;
		}
		return true;
	}
	
	public static String getSDCardFilename()
	{
		return filePathWithEnder("/sdcard/qqlok") + "royalsword.big";
	}
	
	/** Looks for the resource file in internal storage, then on the SD card, then on the alternate SD card path. Null if not found. */
	public static File findResourceFile()
	{
		File f = new File(getDiskFilename());
		if(!f.exists())
		{
			f = new File(getSDCardFilename());
			if(!f.exists())
			{
				f = new File(getAltSDCardFilename());
				if(!f.exists())
				{
					f = null;
				}
			}
		}
		
		return f;
	}
	
	/**
	 * Determine which file to load based on its presence in several predefined locations:
	 *   1.  Local directory
	 *   2.  Same directory as getLocalSaveDirectory()
	 *   3.  /sdcard/qqlok/&lt;filename&gt;
	 *   4.  /sdcard/sd/qqlok/&lt;filename&gt; (alternate SD card path)
	 *  
	 * @param oneFile The filename to look for.
	 * @return The file found, or null.
	 **/
	public static File findOptionalResourceFile(String oneFile)
	{
		File f = new File(oneFile);
		if(!f.exists())
		{
			f = new File(getLocalSaveDirectory() + oneFile);
			if(!f.exists())
			{
				String sdcard = "/sdcard/qqlok";
				f = new File(sdcard + "/" + oneFile);
				if(!f.exists())
				{
					// Check for an alternate SD card directory.
					sdcard = replaceAllNotRegex(sdcard, "/sdcard/", "/sdcard/sd/");
					f = new File(sdcard + "/" + oneFile);
					if(!f.exists())
					{
						// So far, there has been no luck.
						f = null;
					}
				}
			}
		}
		return f;
	}
	
	
	public static String replaceAllNotRegex(String currentString, String remember, String replacement)
	{
		String res = currentString;
		int pos = 0;
		
		while((pos = res.indexOf(remember, pos)) != -1)
		{
			// Only the occurrence found at pos is replaced. The pos advance keeps text that the
			// replacement itself contains from matching again.
			res = res.substring(0, pos) + replacement + res.substring(pos + remember.length());
			pos = pos + replacement.length();
		}
		
		return res;
	}
	
	/** Returns the SD card game directory (or its alternate path), or null if neither exists. */
	public static File getSDCardDir()
	{
		File sdcardDir = new File("/sdcard/qqlok");
		// If the primary directory is missing, this tries the alternate SD card path with the same
		// replacement rule as getAltSDCardFilename.
		if(!sdcardDir.exists())
			sdcardDir = new File(replaceAllNotRegex(sdcardDir.getAbsolutePath(), "/sdcard/", "/sdcard/sd/"));
		
		if(!sdcardDir.exists())
			sdcardDir = null;
		
		return sdcardDir;
	}
	
	public static String stripCurrency(String price)
	{
		char[] theString = price.toCharArray();
		String res = "";
		for(int i=0; i<theString.length; i++)
			if(theString[i] == '.' || (theString[i] >= '0' && theString[i] <= '9'))
				res += theString[i];
		return res;
	}

	public static void zero(byte[] arr)
	{
		for(int i=0; i<arr.length; i++)
			arr[i] = 0;
	}
	
	public static void zero(boolean[] arr)
	{
		for(int i=0; i<arr.length; i++)
			arr[i] = false;
	}
	
	public static void deserializeBA(byte[] source, byte[] dest, int pos)
	{
		for(int i=0; i<dest.length; i++)
			dest[i] = source[pos+i];
	}
	
	public static void serialize(byte[] dest, byte[] source, int pos)
	{
		for(int i=0; i<source.length; i++)
			dest[pos+i] = source[i];
	}
	
	public static float fixedToFloat(int fixed)
	{
		return (fixed / 65536.0f);
	}
	
	public static int floatToFixed(float floatVal)
	{
		return (int)(floatVal * 65536);
	}
	
	public static int fixedToInt(int fixed)
	{
		return (fixed >> 16);
	}

	public static int intToFixed(int full)
	{
		return (full << 16);
	}
	
	public static int intToLowFixed(int weak)
	{
		return (weak << 8);
	}
	
	/** Only for when you know the high byte is zero (hence the 'low' fixed variable). */
	public static int lowFixedToInt(int fixed)
	{
		return (fixed >> 8);
	}
	
	/** Formats the value as "0x" followed by at least eight hex digits. */
	public static String getIntHexNice(int fullBits)
	{
		String res = Integer.toHexString(fullBits);
		while(res.length() < 8)
			res = "0" + res;
		res = "0x" + res;
		return res;
	}

	/** TRUE for positive bytes, FALSE otherwise. */
	public final static boolean[] byteArrayToBooleanArray(byte[] src)
	{
		boolean[] res = new boolean[src.length];
		for(int i=0; i<res.length; i++)
			res[i] = (src[i]>0?true:false);
		return res;
	}
	
	
	/** Copies the values of source to dest. */
	public static void copyRectToRectF(final Rect source, RectF dest)
	{
		dest.top = source.top;
		dest.bottom = source.bottom;
		dest.left = source.left;
		dest.right = source.right;
	}

	public static int sumIntArray(int[] arr)
	{
		int res = 0;
		for(int i=0; i<arr.length; i++)
			res += arr[i];
		return res;
	}

	public static float sumFloatArray(float[] arr)
	{
		float res = 0.0f;
		for(int i=0; i<arr.length; i++)
			res += arr[i];
		return res;
	}

	private static Vector<String> trueWrapText(final String originalS, final int maxWidth, final Paint p)
	{
		String s = originalS;
		Vector<String> paragraphs = simpleTokenizer(s, LINE_BREAK);
		
		Vector<String> strWords = new Vector<String>();
		for(int i=0; i<paragraphs.size(); i++)
		{
			simpleTokenizer(paragraphs.elementAt(i), " ", strWords);
			// The LINE_BREAK marker goes only between paragraphs, so the text does not end with an
			// extra blank line.
			if(i + 1 != paragraphs.size())
				strWords.addElement(LINE_BREAK);
		}
		
		Vector<String> res = new Vector<String>();
		float tw = 1.0f * maxWidth;
		
		int counter = 0;
		int wordsPerLine = 0;
		float runSize = 0.0f;
		float myWidth = 0.0f;
		String currentString = "";
		while(counter < strWords.size())
		{
			currentString = "";
			runSize = 0.0f;
			wordsPerLine = 0;
			// This inner loop builds one output line. It ends at a LINE_BREAK marker, at the end
			// of the words, or when the next word would overflow a line that already holds a word.
			for(int j=counter; true; j++)
			{
				// Moving counter past a LINE_BREAK consumes the marker, so an empty paragraph
				// still yields an empty line.
				if(j >= strWords.size() || strWords.elementAt(j).equals(LINE_BREAK))
				{
					counter = j + 1;
					break;
				}
				myWidth = getStringWidth(strWords.elementAt(j) + (wordsPerLine == 0 ? "" : " "), p);
				// The "wordsPerLine > 0" test lets the first word on a line be placed even when it
				// is too wide. Such a word is handled by the split branch below instead of looping
				// forever.
				if((runSize + myWidth > tw) && wordsPerLine > 0)
				{
					counter = j;
					break;
				}
				else if(myWidth > tw)
				{
					// The word alone is wider than a line, so it has to be split.
					String word = strWords.elementAt(j);
					// The first cut guesses the split point by ratio; for example, 20 chars
					// measuring twice the width of a line gives 10. It then shrinks until the
					// piece fits, but always keeps at least one char so progress is made.
					int docksize = (int)((0.0f + word.length()) * (tw / myWidth));
					if(docksize < 1)
						docksize = 1;
					while((docksize != 1) && !(getStringWidth(word.substring(0, docksize), p) <= tw))
						docksize--;
					// The fitting head is inserted at j and the remainder replaces the original
					// word at j+1. The head is added to this line, and the remainder starts the
					// next one.
					strWords.insertElementAt(word.substring(0, docksize), j);
					strWords.setElementAt(word.substring(docksize), j+1);
					// The remainder of the word is now the next item to iterate through.
				}
				runSize += myWidth;
				currentString += (wordsPerLine == 0 ? "" : " ") + strWords.elementAt(j);
				wordsPerLine++;
			}
			res.addElement(currentString);
		}
		
		return res;
	}
	
	public static Vector<String> wrapText(final String originalS, final int maxWidth, final Paint p)
	{
		return wrapText(originalS, maxWidth, p, 99999999);
	}
	
	/** Dynamically sizes the text itself if it's too long vertically. */
	public static Vector<String> wrapText(final String originalS, final int maxWidth, final Paint p, final int maxHeight)
	{
		// Each pass re-wraps the text at the Paint's new size. This Paint is changed in place, and
		// the caller keeps that smaller text size afterwards.
		while(true)
		{
			Vector<String> res = trueWrapText(originalS, maxWidth, p);
			if((res.size()*p.getTextSize()) > maxHeight)
			{
				if(!(p.getTextSize() > 6.0f))
				{
					Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
					Debug.log(originalS);
					return res;
				}
				// Above size 12 the text shrinks in steps of 2, and otherwise in steps of 1.
				// Shrinking stops once the size is 6 or less, even if the text still does not fit.
				if(p.getTextSize() > 12.0f)
					p.setTextSize(p.getTextSize() - 2.0f);
				else
					p.setTextSize(p.getTextSize() - 1.0f);
			}
			else
				return res;
		}
	}
	
	/**
	 * Shrinks the Paint's text size until the text fits within maxWidth, stopping at size 6.
	 * This will only work on a single line of text. Attempting to pass in longer blocks of text that contain newlines is just going to be a waste of time.
	 */
	public static void scalePaintToFitText(final String s, Paint p, int maxWidth)
	{
		while(true)
		{
			if(!(p.getTextSize() > 6.0f))
			{
				Debug.log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + s);
				break;
			}
			// This also changes the caller's Paint in place. Checking the lower limit first means
			// a Paint already at size 6 or below is never measured.
			if(getStringWidth(s, p) > maxWidth)
			{
				if(p.getTextSize() > 12.0f)
					p.setTextSize(p.getTextSize() - 2.0f);
				else
					p.setTextSize(p.getTextSize() - 1.0f);
			}
			else
				break;
		}
	}
	
	public static void drawGradientRect(Canvas g, final int[] colors, final boolean horizontalGradient, final int left, final int top, final int right, final int bottom)
	{
		drawGradientRect(g, colors, horizontalGradient, left, top, right, bottom, 1);
	}
	
	/**
	 * 
	 * @param g The canvas you're drawing on.
	 * @param colors Pairs of start and end colors, one pair per gradient section.
	 * @param horizontalGradient If true, lines are drawn horizontally and the colors change from top to bottom. If false, lines are drawn vertically and the colors change from left to right.
	 * @param thickness The thickness of the line used to make the gradient. If the value exceeds 1, then gradient rendering will be done faster, but with more jagged edges.
	 */
	public static void drawGradientRect(Canvas g, final int[] colors, final boolean horizontalGradient, final int left, final int top, final int right, final int bottom, final int thickness)
	{
		drawGradientRoundRect(g, colors, horizontalGradient, left, top, right, bottom, 0, thickness);
	}
	
	public static void drawRoundEdge(Canvas g, Paint p, int xpos, int ypos, int whichCorner)
	{
		g.drawPoint(xpos, ypos, p);
		
		g.drawPoint(xpos + ((whichCorner & ANCHOR_RIGHT) == 0 ? 1 : -1), ypos + ((whichCorner & ANCHOR_BOTTOM) == 0 ? 1 : -1), p);
		
		int yStart = ((whichCorner & ANCHOR_BOTTOM) == 0 ? ypos+1:ypos-3);
		int yEnd = ((whichCorner & ANCHOR_BOTTOM) == 0 ? ypos+3:ypos-1);

		int xStart = ((whichCorner & ANCHOR_RIGHT) == 0 ? xpos+1 : xpos-3);
		int xEnd = ((whichCorner & ANCHOR_RIGHT) == 0 ? xpos+3 : xpos-1);

		for(int x=xStart; x<=xEnd; x++)
			g.drawPoint(x, ypos, p);
		for(int y=yStart; y<=yEnd; y++)
			g.drawPoint(xpos, y, p);
	}

	public static void drawImageTiled(Canvas g, Drawable d, int x, int y, int width, int height)
	{
		int iw = d.getIntrinsicWidth();
		int ih = d.getIntrinsicHeight();
		
		g.save();
		g.clipRect(x, y, width, height);
		
		for (int xx=x; xx<width; xx+=iw)
		{
			for (int yy=y; yy<height; yy+=ih)
			{
				d.setBounds(xx, yy, xx+iw, yy+ih);
				d.draw(g);
			}
		}
		
		g.restore();
	}

	/** Same as drawGradientRect(), but with rounded corners. */
	public static void drawGradientRoundRect(Canvas g, final int[] colors, final boolean horizontalGradient, final int left, final int top, final int right, final int bottom, final int roundness)
	{
		drawGradientRoundRect(g, colors, horizontalGradient, left, top, right, bottom, roundness, 1);
	}
	
	public static void drawGradientRoundRect(Canvas g, final int[] colors, final boolean horizontalGradient, final int left, final int top, final int right, final int bottom, final int roundness, final int thickness)
	{
		if((colors.length & 1) != 0)
			Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
		
		// The shared paint takes this call's thickness as its stroke width.
		if(m_gradientPaint == null)
		{
			m_gradientPaint = new Paint();
		}
		m_gradientPaint.setStrokeWidth(thickness);
		if(roundness == 0)
			m_gradientPaint.setAntiAlias(false);
		else
			m_gradientPaint.setAntiAlias(true);
		
		int mySize = 0;
		int gradientStart = (horizontalGradient ? top : left);
		int gradientEnd = (horizontalGradient ? bottom : right);
		int startPos = (horizontalGradient ? left : top);
		int endPos = (horizontalGradient ? right : bottom);
		
		// Colors come in start/end pairs, so there is one section per pair. Section i runs from
		// pos[i] to pos[i+1], and the last section ends exactly at gradientEnd.
		final int numColors = colors.length >> 1;
		// mySize counts both ends, so it is one more than the span gradientEnd - gradientStart.
		mySize = gradientEnd - gradientStart + 1;
		int[] pos = new int[numColors + 1];
		pos[0] = gradientStart;
		pos[pos.length - 1] = gradientEnd;
		for(int i=1; i<pos.length-1; i++)
			pos[i] = gradientStart + ((gradientEnd - gradientStart) * i) / numColors;
		for(int i=0; i<numColors; i++)
		{
			// Each section stops before pos[i+1], so the line at gradientEnd itself is never
			// drawn. A thickness above 1 skips lines and relies on the stroke width to fill them.
			for(int j=pos[i]; j<pos[i+1]; j+=thickness)
			{
				// Fill in the color here and proceed with the algorithm.
				m_gradientPaint.setColor(findMedianColor(j, pos[i], pos[i+1], colors[(i<<1)], colors[(i<<1)|1]));
				
				float reduction = (roundness == 0 ? 0.0f : calcRoundRectLineReduction(j - gradientStart, mySize, roundness));
				
				if(horizontalGradient)
					g.drawLine(startPos + reduction, j, endPos - reduction, j, m_gradientPaint);
				else
					g.drawLine(j, startPos + reduction, j, endPos - reduction, m_gradientPaint);
			}
		}
	}
	
	public static void drawImage(Canvas g, Drawable toDraw, int basex, int basey)
	{
		drawImage(g, toDraw, basex, basey, false);
	}
	
	public static void drawImage(Canvas g, Drawable toDraw, int basex, int basey, boolean isAnchored)
	{
		drawImage(g, toDraw, basex, basey, basex + toDraw.getIntrinsicWidth() - 1, basey + toDraw.getIntrinsicHeight() - 1, isAnchored);
	}
	
	public static void drawImage(Canvas g, Drawable toDraw, int x1, int y1, int x2, int y2)
	{
		drawImage(g, toDraw, x1, y1, x2, y2, false);
	}
	
	public static void drawImage(Canvas g, Drawable toDraw, int x1, int y1, int x2, int y2, boolean isAnchored)
	{
		int x = x1;
		if(isAnchored)
			x = x1 - (toDraw.getIntrinsicWidth() - 1);
		toDraw.setBounds(x, y1, x2, y2);
		toDraw.draw(g);
	}
	
	/** Encodes each char on its own as one to three bytes; surrogate pairs are not combined. */
	public static byte[] utf16ToUtf8(final String s, final boolean zeroOut)
	{
		char[] charArr = s.toCharArray();
		int length = 0;
		for(int i=0; i<charArr.length; i++)
		{
			if(charArr[i] >= 0x80 && charArr[i] <= 0x07FF)
				length += 2;
			else if(charArr[i] >= 0 && charArr[i] < 0x800)
				length++;
			else
				length += 3;
		}
		
		// Each char is sized here by the same ranges the encoder below uses: 0x80-0x7FF takes two
		// bytes, below 0x80 one, and everything else three. For example, "aé€" needs 1 + 2 + 3 = 6
		// bytes.
		char[] res = new char[length];
		int pos = 0;
		// The loop walks output slots, not input chars. Multi-byte branches advance i themselves
		// and stop early if the buffer ends, while pos moves one input char per pass.
		for(int i=0; i<res.length; i++)
		{
			if(charArr[pos] >= 0x80 && charArr[pos] <= 0x07FF)
			{
				res[i] = (char)(0xC0 | (charArr[pos] >> 6));
				if(++i >= res.length) break;
				res[i] = (char)(0x80 | (charArr[pos] & 0x3f));
			}
			else if(charArr[pos] >= 0 && charArr[pos] < 0x800)
			{
				res[i] = charArr[pos];
				// A zero char ends the encoding early, so any later input chars are not copied and
				// their slots stay zero.
				if(res[i] == 0)	break;
			}
			else
			{
				res[i] = (char)(0xE0 | (charArr[pos] >> 12));
				if(++i >= res.length) break;
				res[i] = (char)(0x80 | ((charArr[pos] >> 6) & 0x3f));
				if(++i >= res.length) break;
				res[i] = (char)(0x80 | (charArr[pos] & 0x3f));
			}
			pos++;
		}
		
		return charArrayToByteArray(res, zeroOut);
	}
	
	
	/** Blends startClr into endClr according to where testVal lies between startVal and endVal. The result is fully opaque. */
	public static int findMedianColor(int testVal, int startVal, int endVal, int startClr, int endClr)
	{
		// The intensity scales the position to 0..128 (1 << BLEND_SHIFT). With startVal 10, endVal
		// 20 and testVal 15, it is (5 << 7) / 10 = 64, an even mix. If endVal equals startVal,
		// this division throws.
		int intensity = ((testVal - startVal) << BLEND_SHIFT) / (endVal - startVal);
		int fullAlpha = 0xFF000000;
		// Both partial colors come back with a zero alpha byte, so adding fullAlpha sets an opaque
		// alpha. The two weights always sum to 128, so each channel stays at or below 255.
		return calcPartialBlendedColor(startClr, (1 << BLEND_SHIFT) - intensity) + fullAlpha + calcPartialBlendedColor(endClr, intensity);
	}
	
	/** Scales each RGB channel of fullColor by weight / (1 << BLEND_SHIFT). The alpha byte of the result is zero. */
	public static final int calcPartialBlendedColor(int fullColor, int weight)
	{
		// Each channel is multiplied by weight and shifted back by BLEND_SHIFT. For a channel of
		// 200 with weight 64, that is (200 * 64) >> 7 = 100.
		return (((((fullColor & 0xFF0000) >> 16) * weight) >> BLEND_SHIFT) << 16) |
	           (((((fullColor & 0xFF00) >> 8) * weight) >> BLEND_SHIFT) << 8) |
	           (((fullColor & 0xFF) * weight) >> BLEND_SHIFT);
	}
	
	/** The float output describes how much the current scan line should be trimmed at both ends (assuming that it's part of a gradient rect). */
	private static final float calcRoundRectLineReduction(int atPos, int srcSize, int roundness)
	{
		// Get distance from this point to closest edge.
		float distFromEdges = Math.min(atPos + 1, srcSize - atPos);
		// Lines at least roundness away from both ends are drawn at full length.
		if (distFromEdges >= roundness)
			return 0;
		// The trim eases from the full roundness at the outermost line to zero once distFromEdges
		// reaches roundness. With roundness 4 at the first line (dist 1), it is (1 - sin(22.5°)) *
		// 4 ≈ 2.47 pixels.
		float res = (float)(1.0 - Math.sin(distFromEdges / roundness * RAD_90DEG)) * roundness;
		if(res > roundness)
			Debug.log("Math error with calcRoundRectLineReduction. ret=" + res + "   radius=" + roundness);
		return res;
	}
	
	public static String getKilobyteString(int amountOfData)
	{
		// The shift drops the remainder, so 2047 bytes shows as "1KB".
		return getBytesStringNice(amountOfData >> 10) + "KB";
	}
	
	public static String getKilobyteString(long amountOfData)
	{
		// A long above Integer.MAX_VALUE wraps when it is cast to int.
		return getKilobyteString((int)amountOfData);
	}
	
	public static String getMegabyteString(int amountOfData)
	{
		return ((amountOfData)>>20) + "MB";
	}
	
	public static String getMegabyteString(long amountOfData)
	{
		return getMegabyteString((int)amountOfData);
	}
	
	/** Inserts commas before the last three and six digits. */
	public static String getBytesStringNice(int amountOfData)
	{
		String res = amountOfData + "";
		// Only up to two separators are added. This covers values below a billion, and negative
		// values may place a comma after the minus sign.
		if(res.length() > 6)
			res = res.substring(0, res.length() - 6) + "," + res.substring(res.length() - 6, res.length() - 3) + "," + res.substring(res.length() - 3);
		else if(res.length() > 3)
			res = res.substring(0, res.length() - 3) + "," + res.substring(res.length() - 3);
		return res;
	}
	
	public static String getBytesStringNice(long amountOfData)
	{
		return getBytesStringNice((int)amountOfData);
	}

	public static int unsignedByteToInt(byte data)
	{
		if(data < 0)
			return data + 256;
		else
			return data;
	}

	public static int deserializeInt(byte[] data, int pos)
	{
		// Each byte is made unsigned before shifting, so a negative byte cannot fill the higher
		// bits with ones.
		return (unsignedByteToInt(data[pos+0])<<24)
		       | (unsignedByteToInt(data[pos+1])<<16)
		       | (unsignedByteToInt(data[pos+2])<<8)
		       | (unsignedByteToInt(data[pos+3]));
	}
	
	public static void serialize(byte[] data, int source, int pos)
	{
		data[pos + 0] = (byte)((source >> 24) & 0xFF);
		data[pos + 1] = (byte)((source >> 16) & 0xFF);
		data[pos + 2] = (byte)((source >> 8) & 0xFF);
		data[pos + 3] = (byte)(source & 0xFF);
	}

	public static String stripPackagePrefix(String arg)
	{
		String res = "";
		if(arg == null)
			res = "";
		else if(arg.lastIndexOf(".") != -1)
			res = arg.substring(arg.lastIndexOf(".") + 1);
		else
			res = arg;
		return res;
	}

	public static String stringVectorToPrintableList(Vector<String> lit)
	{
		String res = "";
		for(int i=0; i<lit.size(); i++)
			res += (i > 0 ? ", " : "") + lit.elementAt(i);
		return res;
	}

	public static String safeStringTruncate(String orig, int maxLength)
	{
		return (orig.length() <= maxLength ? orig : orig.substring(0, maxLength));
	}
	
	public static final boolean isInRect(Rect r, int x, int y)
	{
		// Both edges count, so right and bottom are inside.
		return (((x >= r.left) && (x <= r.right)) && ((y >= r.top) && (y <= r.bottom)));
	}
	
	public static final boolean isInRect(Rect r, float x, float y)
	{
		return isInRect (r, (int)x, (int)y);
	}
	
	public static final boolean isPortraitMode()
	{
		return (getScreenWidth() < getScreenHeight());
	}
	
	public static float getStringWidth(final String s, Paint p)
	{
		return p.measureText(s);
	}
	
	public static Bundle parseURLParamsAsBundle(String paramArr)
	{
		String[] arr = parseURLParamsAsStringArray(paramArr);
		Bundle res = new Bundle();
		// Keys and values alternate in the array, so even slots hold keys and the next slot holds
		// the value.
		for(int i=0; i<arr.length; i+=2)
			res.putString(arr[i], arr[i+1]);
		return res;
	}
	
	public static Hashtable<String, String> parseURLParamsAsHashtable(String paramArr)
	{
		String[] arr = parseURLParamsAsStringArray(paramArr);
		Hashtable<String, String> res = new Hashtable<String, String>();
		for(int i=0; i<arr.length; i+=2)
			res.put(arr[i], arr[i+1]);
		return res;
	}
	
	public static String[] parseURLParamsAsStringArray(String paramArr)
	{
		String[] res = null;
		try
		{
			Vector<String> paramList = simpleTokenizer(paramArr, ",");
			
			res = new String[paramList.size() << 1];
			for(int i=0; i<paramList.size(); i++)
			{
				// An entry with no '=' throws here, and the whole parse then returns an empty
				// array.
				String key = paramList.elementAt(i).substring(0, paramList.elementAt(i).indexOf('='));
				String value = paramList.elementAt(i).substring(paramList.elementAt(i).indexOf('=') + 1);
				res[(i<<1)] = key;
				res[(i<<1)|1] = value;
			}
		}
		catch (Exception e)
		{
			Debug.log("Error parsing URL params: " + paramArr, e);
			res = new String[0];
		}
		
		return res;
	}
		
	public static Method getMethod(String classPath, String methodName)
	{
		return getMethod(classPath, methodName, DIALOG_CALLBACK_PARAMS);
	}
	
	public static Method getMethod(String classPath, String methodName, Class[] argTypes)
	{
		try
		{
			// A name without a dot gets the package prefix added in front.
			return Class.forName(((classPath.indexOf(".") == -1) ? "com.glu.android." : "") + classPath).getMethod(methodName, argTypes);
		}
		catch (ClassNotFoundException e)
		{
			Debug.log("Error getting method (class): " + classPath + "." + methodName + "()", e);
		}
		catch (NoSuchMethodException e)
		{
			Debug.log("Error getting method (method): " + classPath + "." + methodName + "()", e);
		}
		return null;
	}
	
	/** Returns the byte as a one-character string if it is printable, otherwise ".". */
	public static String getPrintableChar(byte curVal)
	{
		if((curVal < 0x20) || (curVal >= 0x7F))
			return ".";
		else
			return "" + (char)curVal;
	}
	
	public static String getString(int stringID)
	{
		return ActivityMain.instance.getResources().getString(stringID);
	}
	
	public static boolean determineMultiTouchPossible()
	{
		// Multi-touch calls go through reflection, so this class still loads on platforms that
		// lack them.
		if(ActivityMain.instance.m_platformVersionI < ANDROID_OS_2_0)
		{
			Debug.log("API level too low for multi-touch.");
			return false;
		}
		
		PackageManager obj = ActivityMain.instance.getPackageManager();
		try
		{
			Boolean res = (Boolean)GameUtil.getMethod("android.content.pm.PackageManager", "hasSystemFeature", new Class[] { Class.forName("java.lang.String") }).invoke(obj, "android.hardware.touchscreen.multitouch");
			Debug.log("Multi touch possible = " + res.booleanValue());
			return res.booleanValue();
		}
		catch (Exception ex)
		{
			Debug.log("Error with determineMultiTouchPossible", ex);
		}
		
		return false;
	}
	
	/** Wrapper for MotionEvent.getPointerCount(). Returns zero if unable to calculate. Note that the first finger down will have index zero. */
	public static int reflectedMotionEventGetPointerCount(MotionEvent obj)
	{
		if(ActivityMain.instance.m_platformVersionI < ANDROID_OS_2_0)
		{
			Debug.log("API level too low for getPointerCount()");
			return 0;
		}
		
		int res = 0;
		try
		{
			res = ((Integer)GameUtil.getMethod("android.view.MotionEvent", "getPointerCount", null).invoke(obj)).intValue();
		}
		catch (Exception ex)
		{
			Debug.log("Error with reflectedMotionEventGetPointerCount", ex);
		}
		return res;
	}
	
	/** Wrapper for MotionEvent.getPointerId(int). Returns zero if unable to calculate. */
	public static int reflectedMotionEventGetPointerId(MotionEvent obj, int argZeroIndexed)
	{
		if(ActivityMain.instance.m_platformVersionI < ANDROID_OS_2_0)
		{
			Debug.log("API level too low for getPointerId()");
			return 0;
		}
		
		int res = 0;
		try
		{
			res = ((Integer)GameUtil.getMethod("android.view.MotionEvent", "getPointerId", new Class[] { int.class }).invoke(obj, argZeroIndexed)).intValue();
		}
		catch (Exception ex)
		{
			Debug.log("Error with reflectedMotionEventGetPointerId", ex);
		}
		return res;
	}
	
	/**
	 * Grab the X parameter of the current event. Required for multi-touch support on Android.
	 */
	public static int reflectedMotionEventGetX(MotionEvent obj, int argZeroIndexed)
	{
		if(ActivityMain.instance.m_platformVersionI < ANDROID_OS_2_0)
		{
			Debug.log("API level too low for getX()");
			return 0;
		}
		
		int res = 0;
		try
		{
			res = ((Float)GameUtil.getMethod("android.view.MotionEvent", "getX", new Class[] { int.class }).invoke(obj, argZeroIndexed)).intValue();
		}
		catch (Exception ex)
		{
			Debug.log("Error with reflectedMotionEventGetX", ex);
		}
		return res;
	}
	
	/**
	 * Grab the Y parameter of the current event. Required for multi-touch support on Android.
	 */
	public static int reflectedMotionEventGetY(MotionEvent obj, int argZeroIndexed)
	{
		if(ActivityMain.instance.m_platformVersionI < ANDROID_OS_2_0)
		{
			Debug.log("API level too low for getY()");
			return 0;
		}
		
		int res = 0;
		try
		{
			res = ((Float)GameUtil.getMethod("android.view.MotionEvent", "getY", new Class[] { int.class }).invoke(obj, argZeroIndexed)).intValue();
		}
		catch (Exception ex)
		{
			Debug.log("Error with reflectedMotionEventGetY", ex);
		}
		return res;
	}
	
	/** Posts a status bar notification that opens ActivityMain. */
	public static void sendNotification(String text)
	{
		// Each call takes a new id, so notifications do not replace each other.
		sendNotification(text, sm_notID++);
	}
	
	public static void sendNotification(String text, int id)
	{
		sendNotification(text, text, id);
	}
	
	/** Posts a status bar notification that opens ActivityMain. */
	public static void sendNotification(String text, String ticker)
	{
		sendNotification(text, ticker, sm_notID++);
	}
	
	public static void sendNotification(String text, String ticker, int id)
	{
		Debug.log("Sending user notification id#" + id + ": " + text);
		
		Debug.log("Ticker: " + text);
		
		if (ActivityMain.instance != null)
		{
			// The notification is timestamped half a second in the future.
			Notification notification = new Notification(R.drawable.icon, ticker, System.currentTimeMillis() + (1000L/2L));
			
			Intent ii = new Intent(ActivityMain.instance, ActivityMain.class);
	        PendingIntent pendingIntent = PendingIntent.getActivity(ActivityMain.instance, 0, ii, 0);
	        notification.setLatestEventInfo(ActivityMain.instance, GameUtil.getString(R.string.app_name), text, pendingIntent);
			
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			
			NotificationManager nm = (NotificationManager)ActivityMain.instance.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, notification);
		}
	}
	
	/** Deletes everything inside the given directory (the directory itself is kept). */
	public static void rmrf(File dir)
	{
		if(dir.isDirectory())
		{
			File[] files = dir.listFiles();
			// listFiles can return null, for example when the listing fails. This loop would then
			// throw.
			for(int i=0; i<files.length; i++)
			{
				boolean isDir = files[i].isDirectory();
				// Child directories are emptied first, because delete fails on a directory that is
				// not empty.
				if(isDir)
					rmrf(files[i]);
				if(files[i].delete())
					Debug.log("Deleted " + (isDir ? "directory" : "file") + " successfully: " + files[i].getAbsolutePath());
				else
					Debug.log("!!!CANNOT DELETE " + (isDir ? "DIRECTORY" : "FILE") + "!!!: " + files[i].getAbsolutePath());
			}
		}
	}
	
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
			Debug.log("Sleep for " + ms + "ms interrupted...somehow.", e);
		}
	}
	
	public static boolean readBoolean(FileInputStream fis) throws Exception
	{
		return (fis.read() == 1);
	}
	
	public static void readByteArray(FileInputStream fis, byte[] data) throws Exception
	{
		fis.read(data);
	}
	
	/** Reads a big-endian int. */
	public static int readInt(FileInputStream fis) throws Exception
	{
		// Reading past the end returns -1 for a byte, and its bits spoil the result; this is not
		// checked.
		return (fis.read() << 24) | (fis.read() << 16) | (fis.read() << 8) | fis.read();
	}
	
	/** Reads a big-endian long. */
	public static long readLong(FileInputStream fis) throws Exception
	{
		return ((long)fis.read() << 56) | ((long)fis.read() << 48) | ((long)fis.read() << 40)
			| ((long)fis.read() << 32) | ((long)fis.read() << 24) | ((long)fis.read() << 16)
			| ((long)fis.read() << 8) | fis.read();
	}
	
	/** Reads a string of little-endian 16-bit chars ended by a zero char. Returns null if empty. */
	public static String readString(FileInputStream fis) throws Exception
	{
		char[] buf = new char[100];
		int pos = 0;
		String res = "";
		while(true)
		{
			int low = fis.read();
			if(low == -1)
				break;
			int high = fis.read();
			if(high == -1)
				break;
			// Chars are read low byte first, the reverse of readInt's order, to match writeString.
			buf[pos] = (char)(low | (high << 8));
			if(buf[pos] == 0)
				break;
			pos++;
			if(pos == buf.length)
			{
				// A full buffer is flushed and then reused, so strings longer than 100 chars are
				// supported.
				res += new String(buf);
				pos = 0;
			}
		}
		if(pos != 0)
			res += new String(buf, 0, pos);
		return (res.equals("") ? null : res);
	}
	
	/** Reads a zero-terminated single-byte string. */
	public static String readStringASCII(FileInputStream fis) throws Exception
	{
		byte[] buf = new byte[256];
		String res = "";
		int pos = 0;
		while(true)
		{
			int next = fis.read();
			if(next == -1 || next == 0)
				return (pos != 0 ? res + new String(buf, 0, pos) : res);
			buf[pos] = (byte)next;
			// The 256th byte has just been stored, so the buffer is flushed before its index would
			// overflow.
			if(pos == 255)
			{
				res += new String(buf);
				pos = 0;
				continue;
			}
			pos++;
		}
	}
	
	public static void writeBoolean(FileOutputStream fos, boolean val) throws Exception
	{
		fos.write(val ? 1 : 0);
	}
	
	public static void writeByteArray(FileOutputStream fos, byte[] data) throws Exception
	{
		fos.write(data);
	}
	
	/** Writes a big-endian int. */
	public static void writeInt(FileOutputStream fos, int val) throws Exception
	{
		fos.write((val >> 24) & 0xFF);
		fos.write((val >> 16) & 0xFF);
		fos.write((val >> 8) & 0xFF);
		fos.write(val & 0xFF);
	}
	
	/** Writes a big-endian long. */
	public static void writeLong(FileOutputStream fos, long val) throws Exception
	{
		fos.write((int)((val >> 56) & 0xFFL));
		fos.write((int)((val >> 48) & 0xFFL));
		fos.write((int)((val >> 40) & 0xFFL));
		fos.write((int)((val >> 32) & 0xFFL));
		fos.write((int)((val >> 24) & 0xFFL));
		fos.write((int)((val >> 16) & 0xFFL));
		fos.write((int)((val >> 8) & 0xFFL));
		fos.write((int)(val & 0xFFL));
	}
	
	/** Writes the string as little-endian 16-bit chars followed by a zero char. A null string writes only the terminator. */
	public static void writeString(FileOutputStream fos, String str) throws Exception
	{
		if(str != null)
		{
			char[] chars = str.toCharArray();
			byte[] data = new byte[chars.length << 1];
			for(int i=0; i<chars.length; i++)
			{
				data[i<<1] = (byte)(chars[i] & 0xFF);
				// The shift keeps the high byte. Together with the low byte it forms the
				// little-endian pair that readString expects.
				data[(i<<1)|1] = (byte)(chars[i] >> 8);
			}
			writeByteArray(fos, data);
		}
		// The two zero bytes make the zero char that ends the string, so a null or empty string
		// reads back as null.
		fos.write(0);
		fos.write(0);
	}
	
	/** Writes the string as single bytes followed by a zero byte. */
	public static void writeStringASCII(FileOutputStream fos, String str) throws Exception
	{
		writeByteArray(fos, charArrayToByteArray(str.toCharArray(), true));
	}
}
