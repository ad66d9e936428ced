/*
 * Static logging helpers: every log overload checks the DEBUG constant, writes to Android's log
 * and passes the same text to logToFile. The other methods build diagnostic text and route it
 * through log, which covers a zero check of a buffer, a directory listing, heap figures and a hex
 * dump.
 */
package com.tencent.qqnbg;

import android.util.Log;

import java.io.File;

public class Debug
{
	public final static boolean DEBUG_LOCALES					= false;
	public final static boolean	DEBUG						= true;
	public final static boolean	DEBUG_LOG_TO_FILE			= false;
	
	private final static String DEBUG_FILE					= "debug.txt";

	public static char[] rawLine							= new char[80];
	private static File m_debugFile							= null;
	
	//==============================================
	// Check data chunk for content
	//==============================================
	public static void checkDataEmpty(byte[] byteArray)
	{
		boolean	contents = false;

		// The scan stops at the first non-zero byte; an empty array reports "Data is empty", and a
		// null array throws NullPointerException.
		for (int i = 0; i < byteArray.length; i++)
		{
			if (byteArray[i] != 0)
			{
				contents = true;
				break;
			}
		}

		if (contents)
		{
			log("***************************");
			log("*    Data has content.    *");
			log("***************************");
		}
		else
			log("Data is empty.");
	}
	
	public static void log(String message, Exception e)
	{
		if (DEBUG)
		{
			// The exception's toString follows the message after a space, and the stack trace is
			// printed as well.
			Log.i("Yujian", message + " " + e);
			logToFile("Yujian: " + message + " " + e);
			e.printStackTrace();
		}
	}
	
	public static void log(String message)
	{
		if (DEBUG)
		{			
			Log.i("Yujian", message);
			logToFile("Yujian: " + message);
		}
	}
	
	public static void log(String tag, String message, Exception e)
	{
		if (DEBUG)
		{			
			// Here the message and exception text are joined with no separator in between.
			Log.d(tag, message + e);
			logToFile(tag + ": " + message + e);
			e.printStackTrace();
		}
	}
	
	public static void log(String tag, String message)
	{
		if (DEBUG)
		{			
			Log.d(tag, message);
			logToFile(tag + ": " + message);
		}
	}
	
	private static void logToFile(String message)
	{
	}

	//==============================================
	// Print nice directory listing
	//==============================================
	public static void printFilesNice(File dir)
	{
		printFilesNice(dir, dir.getAbsolutePath());
	}
	
	//==============================================
	// Print nice directory listing
	//==============================================
	public static void printFilesNice(File dir, String name)
	{
		// Anything that is not a directory produces no output at all.
		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			log("##in " + name + "##: ");
			for (int ctr = 0; ctr < files.length; ctr++)
			{
				// Each entry shows its name relative to the game's base path, then either a
				// directory marker or its size in bytes.
				log(" " + GameUtil.getRelativeFilename(files[ctr].getAbsolutePath()) + 
						"    " + (files[ctr].isDirectory() == true ? "[[directory]]" : files[ctr].length() + " bytes"));
			}
			log(" ");
		}
	}

	public static void printFreeMemory()
	{
		printFreeMemory(null);
	}
	
	public static void printFreeMemory(String info)
	{
		if (DEBUG)
		{
			// With info "load" this logs "@load: Heap: free/total"; with null the prefix is
			// dropped.
			log((info != null ? "@" + info + ": " : "") + "Heap: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		}
	}
	
	//==============================================
	// Print a hex dump of the data, 16 bytes per line
	//==============================================
	public static void printHexDump(byte[] data)
	{
		if (DEBUG)
		{
			log("Printing hex dump...");

			int	ctr;

			// Each pass covers 16 bytes: 20 bytes give rows at offsets 0 and 16, and the second
			// row pads its 12 missing bytes with three spaces each so the character column lines
			// up.
			for (int line = 0; line < data.length; line += 16)
			{
				String dumpLine = GameUtil.getIntHexNice(line) + "   ";
				for (ctr = line; ctr < line + 16; ctr++)
				{
					if (ctr < data.length)
						dumpLine += GameUtil.getHexValue(data[ctr]) + " ";
					else
						dumpLine += "   ";
				}
				dumpLine += "   ";

				for (ctr = line; ctr < line + 16; ctr++)
				{
					// The character column only prints bytes that exist, so a short last row
					// simply ends early.
					if (ctr < data.length)
						dumpLine += GameUtil.getPrintableChar(data[ctr]);
				}

				log(dumpLine);
			}
		}
	}
}
