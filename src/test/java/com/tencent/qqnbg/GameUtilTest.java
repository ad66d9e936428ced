/*
 * Robolectric tests for GameUtil's stream, file, text, number, colour, path, notification and
 * touch helpers, and for Debug's hex dump and Key's key-list parser. Each test gets a new
 * ActivityMain and a fresh temporary folder, so file helpers write there and the app's own folders
 * are reachable. The keyList helper writes binary key lists with DataOutputStream. This lets
 * Key.load be fed exact versions, screen types, counts and per-key entries, including values it
 * must reject.
 */
package com.tencent.qqnbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.tencent.qqyujian.ShadowYujianLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The helper library (GameUtil, Debug, Key). */
@RunWith(RobolectricTestRunner.class)
public class GameUtilTest
{
	/**
	 * Fresh temporary folder for each test's files.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		ShadowYujianLib.reset();
		// Gives helpers that reach the application or activity a live ActivityMain.
		Host.main(null);
		dir = Files.createTempDirectory("util").toFile();
	}

	@Test
	public void streamWritesReadBack() throws Exception
	{
		File f = new File(dir, "data");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			GameUtil.writeInt(out, -2);
			GameUtil.writeLong(out, Long.MIN_VALUE + 5);
			GameUtil.writeString(out, "héllo€");
			GameUtil.writeString(out, null);
			GameUtil.writeStringASCII(out, "abc");
			GameUtil.writeBoolean(out, true);
			GameUtil.writeBoolean(out, false);
			GameUtil.writeByteArray(out, new byte[] { 9, -9 });
		}
		try (FileInputStream in = new FileInputStream(f))
		{
			// The stream carries no tags, so reads must follow the write order exactly; a null
			// string comes back as null, and non-ASCII text survives the round trip.
			assertEquals(-2, GameUtil.readInt(in));
			assertEquals(Long.MIN_VALUE + 5, GameUtil.readLong(in));
			assertEquals("héllo€", GameUtil.readString(in));
			assertNull(GameUtil.readString(in));
			assertEquals("abc", GameUtil.readStringASCII(in));
			assertTrue(GameUtil.readBoolean(in));
			assertFalse(GameUtil.readBoolean(in));
			byte[] data = new byte[2];
			// The caller supplies the length through the array size; here that is two bytes.
			GameUtil.readByteArray(in, data);
			assertArrayEquals(new byte[] { 9, -9 }, data);
		}
	}

	@Test
	public void fileCopiesContentsAndLines() throws Exception
	{
		File src = new File(dir, "src.txt");
		// The file holds "a", an empty line, " b c " with surrounding spaces, and "last" with no
		// final newline.
		Files.write(src.toPath(), "a\n\n b c \nlast".getBytes());
		File dest = new File(dir, "dest.txt");
		assertTrue(GameUtil.copyFile(src, dest));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dest.toPath()));
		// Starting at offset 3 skips "a\n\n", so the copy holds " b c \nlast".
		assertTrue(GameUtil.copyFile(src, dest, 3));
		assertEquals(" b c \nlast", new String(Files.readAllBytes(dest.toPath())));
		// A missing source makes the copy report false.
		assertFalse(GameUtil.copyFile(new File(dir, "missing"), dest));

		assertEquals("a\n\n b", new String(GameUtil.getFileContentsAsByteArray(src)).substring(0, 5));
		assertEquals(" b c \nlast", new String(GameUtil.getFileContentsAsByteArray(src, 3)));
		// Lines come back trimmed, " b c " becoming "b c", and the empty line is kept as "".
		assertEquals(Arrays.asList("a", "", "b c", "last"), GameUtil.getFileContentsAsVector(src));
		try (FileReader r = new FileReader(dest))
		{
			// dest now holds the offset copy from above; readLine trims too and gives null at the
			// end.
			assertEquals("b c", GameUtil.readLine(r));
			assertEquals("last", GameUtil.readLine(r));
			assertNull(GameUtil.readLine(r));
		}
	}

	@Test
	public void textHelpers() throws Exception
	{
		// Empty tokens between separators are kept, and empty input gives one empty token.
		assertEquals(Arrays.asList("a", "", "b"), GameUtil.simpleTokenizer("a,,b", ","));
		assertEquals(Arrays.asList(""), GameUtil.simpleTokenizer("", ","));

		Paint p = new Paint();
		p.setTextSize(20);
		int width = (int) Math.ceil(p.measureText("aaa bbb"));
		// The width fits "aaa bbb" exactly, so "ccc" moves to the next line and the blank line
		// survives as "".
		assertEquals(Arrays.asList("aaa bbb", "ccc", "", "d"), GameUtil.wrapText("aaa bbb ccc\n\nd", width, p));
		List<String> split = GameUtil.wrapText("abcdefghijklmnop", width / 2, p);
		assertTrue(split.size() > 1);
		// A word wider than the limit is broken across lines with no characters lost.
		assertEquals("abcdefghijklmnop", String.join("", split));
		GameUtil.wrapText("a\nb\nc\nd", 1000, p, 40);   // too tall: the paint shrinks
		// With four lines in a height limit of 40, the size is expected to drop from 20 to 10.
		assertEquals(10f, p.getTextSize(), 0f);
		p.setTextSize(30);
		int half = (int) (p.measureText("a long line of text") / 2);
		GameUtil.scalePaintToFitText("a long line of text", p, half);
		// Either the text now fits half its old width, or the size reached 6 or less.
		assertTrue(p.getTextSize() <= 6f || p.measureText("a long line of text") <= half);
		assertTrue(p.getTextSize() < 30f);

		// A null becomes the text "null", and the text "null" counts as null.
		assertEquals("null", GameUtil.safeString(null));
		assertTrue(GameUtil.safeStringNullCheck("null"));
		// Unparsable input yields 0 rather than an exception.
		assertEquals(0, GameUtil.safeParseInt("x1"));
		assertEquals("abc", GameUtil.safeStringTruncate("abcdef", 3));
		assertEquals("ab", GameUtil.safeStringTruncate("ab", 3));

		// UTF-8 bytes: 'a' takes one, 'é' two and '€' three, six in all.
		assertArrayEquals(new byte[] { 0x61, (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC },
				GameUtil.utf16ToUtf8("aé€", false));
		byte[] nat = GameUtil.stringToNativeByteArray("aé\u00ff");
		// The native form keeps one byte per character up to 0xFF, then adds a 0 terminator;
		// nativeBAToString reverses it.
		assertArrayEquals(new byte[] { 0x61, (byte) 0xE9, (byte) 0xFF, 0 }, nat);
		assertEquals("aé\u00ff", GameUtil.nativeBAToString(nat));
		assertArrayEquals(new char[] { 'h', 'i', 0 }, GameUtil.stringToNativeCharArray("hi"));

		assertEquals("1,234,567", GameUtil.getBytesStringNice(1234567));
		// 2047 bytes divided by 1024 truncates to 1KB; 2048 × 1024 stays in KB with grouping
		// rather than switching to MB; 3 << 20 is 3,145,728 bytes, shown as 3MB.
		assertEquals("1KB", GameUtil.getKilobyteString(2047));
		assertEquals("2,048KB", GameUtil.getKilobyteString(2048L * 1024));
		assertEquals("3MB", GameUtil.getMegabyteString(3 << 20));

		// Pairs are comma-separated key=value; a pair without '=' makes the string-array form
		// empty.
		assertEquals("2", GameUtil.parseURLParamsAsHashtable("a=1,b=2").get("b"));
		assertEquals("1", GameUtil.parseURLParamsAsBundle("a=1").getString("a"));
		assertEquals(0, GameUtil.parseURLParamsAsStringArray("a=1,bad").length);
	}

	@Test
	public void numbersAndColours()
	{
		// Fixed point scales by 65536: 1.5 × 65536 = 98304.
		assertEquals(98304, GameUtil.floatToFixed(1.5f));
		assertEquals(1.5f, GameUtil.fixedToFloat(98304), 0f);
		assertEquals(-7, GameUtil.fixedToInt(GameUtil.intToFixed(-7)));
		assertEquals(3, GameUtil.lowFixedToInt(GameUtil.intToLowFixed(3)));

		byte[] data = new byte[8];
		// The int fills bytes 2 to 5 and the two-byte array fills 6 and 7, so both fit the
		// eight-byte buffer without overlap.
		GameUtil.serialize(data, -123456789, 2);
		assertEquals(-123456789, GameUtil.deserializeInt(data, 2));
		GameUtil.serialize(data, new byte[] { 7, 8 }, 6);
		byte[] back = new byte[2];
		GameUtil.deserializeBA(data, back, 6);
		assertArrayEquals(new byte[] { 7, 8 }, back);

		// 15 lies halfway between 10 and 20, so red 0xC8 (200) becomes 0x64 (100), with full alpha
		// added; at 10 the first colour comes back whole.
		assertEquals(0xFF640000, GameUtil.findMedianColor(15, 10, 20, 0xC80000, 0x000000));
		assertEquals(0xFFC80000, GameUtil.findMedianColor(10, 10, 20, 0xC80000, 0x000000));

		Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		int[] colors = { 0xFF0000, 0x0000FF };
		GameUtil.drawGradientRoundRect(canvas, colors, true, 0, 0, 19, 19, 0, 1);
		GameUtil.drawGradientRoundRect(canvas, colors, true, 0, 0, 19, 19, 4, 3);
		// The paint is one shared static field, so it keeps the stroke width of the last call, the
		// final argument 3.
		assertEquals(3f, GameUtil.m_gradientPaint.getStrokeWidth(), 0f);
	}

	@Test
	public void pathHelpers() throws Exception
	{
		// An empty path and "/" both become ".", and a name with no folder gives "/".
		assertEquals(".", GameUtil.filePathNoEnder(""));
		assertEquals(".", GameUtil.filePathNoEnder("/"));
		assertEquals("a/b", GameUtil.filePathNoEnder("a/b/"));
		assertEquals("a/", GameUtil.filePathWithEnder("a"));
		assertEquals("z.txt", GameUtil.getRelativeFilename("/x/y/z.txt"));
		assertEquals("/x/y/", GameUtil.getFileDirectoryWithEnder("/x/y/z.txt"));
		assertEquals("/", GameUtil.getFileDirectoryWithEnder("name"));
		// Replacement is literal and is not rescanned, so "/sdcard/sd/", which contains
		// "/sdcard/", is not replaced again.
		assertEquals("/sdcard/sd/a/sdcard/sd/b", GameUtil.replaceAllNotRegex("/sdcard/a/sdcard/b", "/sdcard/", "/sdcard/sd/"));

		File abs = new File(dir, "abs.mp3");
		assertTrue(abs.createNewFile());
		// An existing absolute path is returned as given.
		assertEquals(abs, GameUtil.findOptionalResourceFile(abs.getPath()));
		File saved = GameUtil.getNativeFilePointer("saved.mp3");
		assertTrue(saved.createNewFile());
		// A bare name is found where getNativeFilePointer puts it; a name found nowhere gives
		// null.
		assertEquals(saved.getPath(), GameUtil.findOptionalResourceFile("saved.mp3").getPath());
		assertNull(GameUtil.findOptionalResourceFile("nowhere.mp3"));
	}

	@Test
	public void notificationMultiTouchAndHexDump()
	{
		GameUtil.sendNotification("download done");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("游戏", shadowOf(n).getContentTitle().toString());
		assertEquals("download done", shadowOf(n).getContentText().toString());

		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 4;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[1].x = 33;
		coords[1].y = 44;
		// Two pointers, the second with id 4 at (33, 44); the reflected getters read index 1.
		MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		assertEquals(2, GameUtil.reflectedMotionEventGetPointerCount(ev));
		assertEquals(4, GameUtil.reflectedMotionEventGetPointerId(ev, 1));
		assertEquals(33, GameUtil.reflectedMotionEventGetX(ev, 1));
		assertEquals(44, GameUtil.reflectedMotionEventGetY(ev, 1));

		ShadowLog.clear();
		byte[] data = new byte[18];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (0x41 + i);
		// Byte 0x0A is not printable, so the text column shows '.'.
		data[1] = 0x0A;
		Debug.printHexDump(data);
		List<String> lines = ShadowLog.getLogsForTag("Yujian").stream().map(l -> l.msg).collect(Collectors.toList());
		// Three log lines: one before the two data rows, with 16 bytes per row; the second row has
		// only 2 bytes, padded before the text column.
		assertEquals(3, lines.size());
		assertEquals("0x00000000   41 0A 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50    A.CDEFGHIJKLMNOP", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).startsWith("0x00000010   51 52    "));
		assertTrue(lines.get(2), lines.get(2).endsWith("QR"));
	}

	@Test
	public void versionStringFromManifestAndDelNotPrintable() throws Exception
	{
		assertEquals("1.0", GameUtil.grabVersionString());
		assertEquals("~", GameUtil.getPrintableChar((byte) 0x7E));
		// 0x7E is the last printable byte; 0x7F is shown as '.'.
		assertEquals(".", GameUtil.getPrintableChar((byte) 0x7F));
	}

	/**
	 * Each key entry is 12 bytes: the id as a short, then filler, with the key's version in the
	 * sixth byte. count is written as given, so it can disagree with the entries.
	 */
	private static byte[] keyList(int version, int screen, int count, int[][] keys) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(version);
		out.writeByte(1);
		out.writeShort(555);   // one uin
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(screen);
		out.write(new byte[6]);
		out.writeInt(count);
		for (int[] k : keys)
		{
			out.writeShort(k[0]);
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(k[1]);
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(0);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}

	@Test
	public void keyListParsing() throws Exception
	{
		Key key = new Key();
		key.load(new ByteArrayInputStream(keyList(5, 2, 2, new int[][] { { 7, 3 }, { 40000, 1 } })));
		assertEquals(5, key.getVersion());
		assertEquals(2, key.getScreenType());
		// Key 40000 was written as a signed short, yet it reads back as 40000, so ids are read
		// unsigned.
		assertArrayEquals(new int[] { 7, 40000 }, key.getKeys());
		assertEquals(3, key.getKeyVersion(7));
		// A requested version different from the listed 3 counts as disabled, the listed version
		// does not, and an unlisted key is never disabled.
		assertTrue(key.isDisabled(7, 4));
		assertFalse(key.isDisabled(7, 3));
		assertFalse(key.isDisabled(8, 9));
		try
		{
			// A Key that has already loaded refuses a second load.
			key.load(new ByteArrayInputStream(keyList(5, 2, 0, new int[0][])));
			fail("reload");
		}
		catch (Exception expected)
		{
		}

		Key odd = new Key();
		odd.load(new ByteArrayInputStream(keyList(1, 7, 0, new int[0][])));
		// Screen type 7 is reported as SCREEN_ERROR.
		assertEquals(Key.SCREEN_ERROR, odd.getScreenType());
		try
		{
			// A count of 0x10000 (65536) must make load throw.
			new Key().load(new ByteArrayInputStream(keyList(1, 2, 0x10000, new int[0][])));
			fail("count past the limit");
		}
		catch (Exception expected)
		{
		}
	}
}
