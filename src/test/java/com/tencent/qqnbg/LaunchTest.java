/*
 * Robolectric tests of the launch path: FlashActicity sets up the game folder, reads and writes
 * qqnbg.cfg, updates the key list from the UpdateServer stub and starts ActivityMain. Each test
 * mounts 64 MB of external storage and serves stubs/server/files on a loopback port before the
 * launch. The server is stopped after each test; some tests stop it early to force the offline or
 * network-error paths. Results are checked on the files in the game folder, on the cfg values and
 * on the intents and dialogs the launch produced.
 */
package com.tencent.qqnbg;

import com.tencent.qqyujian.ShadowYujianLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's start, the game folder, qqnbg.cfg and the key update. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Before
	public void setUp() throws Exception
	{
		ShadowYujianLib.reset();
		Host.storage(64);
		Host.serve();
	}

	@After
	public void tearDown()
	{
		Host.stopServer();
	}

	/**
	 * Loads a key list from a file so tests can read its version and screen type.
	 */
	private static Key key(File f) throws Exception
	{
		Key k = new Key();
		try (FileInputStream in = new FileInputStream(f))
		{
			k.load(in);
		}
		return k;
	}

	@Test
	public void launcherMakesGameFolderAndStartsGame() throws Exception
	{
		Intent launcher = Host.launcherIntent();
		// The package's launcher intent names FlashActicity.
		assertEquals(FlashActicity.class.getName(), launcher.getComponent().getClassName());

		ActivityMain main = Host.startGame();

		File dir = Host.gameDir();
		// Every file listed here must exist in the game folder after a normal start.
		for (String name : new String[] { "ljkprrs", "royalsword.big", "dftd", "framesd", "pagesd", "panelsd", "lcr", "res.kd" })
			assertTrue(name, new File(dir, name).exists());
		// the server's newer key list for the small screen replaced the asset's
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/ress/keys").toPath()),
				Files.readAllBytes(new File(dir, "keys_cache").toPath()));

		Hashtable cfg = Host.app().readCofigFile();
		assertEquals("1", cfg.get("dynscreen"));
		assertEquals("1", cfg.get("gamebuild"));
		assertEquals("1.0.0", cfg.get("gameversion"));
		// A launch that does not come from the hall writes no report channel.
		assertNull(cfg.get("report_chid"));

		// With the server reachable, the screen type becomes 3.
		assertEquals(3, Host.app().getScreenType());
		assertTrue(Host.calls().containsAll(Arrays.asList("setCanAutoLogin(0)", "setSavePassword(1)")));
		assertEquals(main, ActivityMain.instance);
	}

	@Test
	public void fixedHostdirUnpacksLjkprrsAndKeysJet() throws Exception
	{
		// A fixed hostdir, with the server down, means only the bundled assets are used.
		Host.app().setProperty("hostdir", "res");
		Host.stopServer();

		Host.startGame();

		File dir = Host.gameDir();
		assertTrue(new File(dir, "ljkprrs").exists());
		assertTrue(new File(dir, "royalsword.big").exists());
		assertTrue(new File(dir, "res.md").exists());
		// res.md is unpacked and dftd is not, and the asset key list gives version 1 for screen
		// type 2.
		assertFalse(new File(dir, "dftd").exists());
		Key keys = key(new File(dir, "keys_cache"));
		assertEquals(2, keys.getScreenType());
		assertEquals(1, keys.getVersion());
		assertEquals("0", Host.app().readCofigFile().get("dynscreen"));
		assertEquals(2, Host.app().getScreenType());
	}

	@Test
	public void newerKeyListDeletesStaleFilesOnly() throws Exception
	{
		File dir = Host.gameDir();
		dir.mkdirs();
		// Seeds the cache with the bundled key list and creates files named after keys 101 to 103.
		Files.write(new File(dir, "keys_cache").toPath(), Files.readAllBytes(new File("src/main/assets/keyss.jet").toPath()));
		for (String name : new String[] { "101", "102", "103" })
			assertTrue(new File(dir, name).createNewFile());

		Host.launch(Host.launcherIntent());
		// Launch already consumed the one ActivityMain intent, so nothing else was started.
		assertNull("the game is started once", shadowOf(Host.app()).getNextStartedActivity());

		// the server raised key 102's version
		assertTrue(new File(dir, "101").exists());
		assertFalse(new File(dir, "102").exists());
		assertTrue(new File(dir, "103").exists());
		assertEquals(2, key(new File(dir, "keys_cache")).getVersion());
	}

	@Test
	public void downipInConfigGivesHostUrlEndingInSlash() throws Exception
	{
		File dir = Host.gameDir();
		dir.mkdirs();
		Files.copy(new File("src/main/assets/keyss.jet").toPath(), new File(dir, "keys_cache").toPath());
		// the game writes the server's address as an int: 127.0.0.1
		Files.write(new File(dir, "qqnbg.cfg").toPath(), "downip=2130706433\n".getBytes());

		Host.launch(Host.launcherIntent());

		// downip from the cfg replaces hosturl, which gets a trailing slash.
		assertEquals("http://127.0.0.1/", Host.app().getProperty("hosturl"));
	}

	@Test
	public void networkErrorShowsDialogAndStartsGameAllTheSame() throws Exception
	{
		Host.stopServer();

		Intent main = Host.launch(Host.launcherIntent());

		// After the error, ActivityMain still starts and the key list stays at the bundled version
		// 1.
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接错误！", shadowOf(dialog).getMessage().toString());
		assertEquals(1, key(new File(Host.gameDir(), "keys_cache")).getVersion());
	}

	@Test
	public void missingOrSmallStorageShowsDialog()
	{
		// 4 MB is too little: a dialog appears, nothing starts and no game folder is made.
		Host.storage(4);

		FlashActicity flash = Robolectric.buildActivity(FlashActicity.class, Host.launcherIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("存储卡不可用！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertFalse(Host.gameDir().exists());
		// Closes the flash screen left open by the dialog.
		flash.finish();
	}
}
