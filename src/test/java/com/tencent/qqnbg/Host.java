package com.tencent.qqnbg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.jaltalio.JaltaLioHall;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qqyujian.ShadowYujianLib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import updateserver.UpdateServer;

/** The host's part in the tests: storage, the update server, the launcher and the engine's side. */
final class Host
{
	static HttpServer server;

	static GameApplication app()
	{
		return (GameApplication) RuntimeEnvironment.getApplication();
	}

	static File gameDir()
	{
		return new File(app().getGamePath());
	}

	/** External storage mounted, with this many MB free. */
	static void storage(int megabytes)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// With 4096-byte blocks, each MB is 256 blocks, so 64 MB is 16384.
		int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
	}

	/** The update server stand-in on a free loopback port, and "hosturl" pointed at it. */
	static void serve() throws Exception
	{
		// Port 0 lets the system choose a free port, and the real port is read back below.
		server = UpdateServer.start(new File("stubs/server/files"), 0);
		app().setProperty("hosturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void stopServer()
	{
		if (server != null)
			server.stop(0);
		// Cleared so that a second stop does nothing.
		server = null;
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void idleUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			// Work from other threads arrives on the main looper, so it is run on each pass. The
			// sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		// Throws AssertionError, so the caller never continues after a timeout.
		fail("timed out");
	}

	/** Starts FlashActicity with the intent and waits until it starts ActivityMain; returns that intent. */
	@SuppressWarnings("unchecked")
	static Intent launch(Intent start) throws Exception
	{
		// the activity that the intent names
		Robolectric.buildActivity((Class<? extends Activity>) Class.forName(start.getComponent().getClassName()), start).setup();
		final Intent[] next = new Intent[1];
		idleUntil(() -> {
			// Started intents are taken in order, so earlier ones are drained until ActivityMain's
			// appears.
			next[0] = shadowOf(app()).getNextStartedActivity();
			return next[0] != null && ActivityMain.class.getName().equals(next[0].getComponent().getClassName());
		});
		return next[0];
	}

	static Intent launcherIntent()
	{
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** Launches from the launcher intent and creates ActivityMain from the intent that FlashActicity started. */
	static ActivityMain startGame() throws Exception
	{
		Intent main = launch(launcherIntent());
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** ActivityMain created directly, with the application's hall set as FlashActicity sets it. */
	static ActivityMain main(Intent flashIntent)
	{
		// Set before the activity is built, so the new screen finds the hall.
		app().setJaltaLioHall(new JaltaLioHall(app(), flashIntent));
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** What the engine was told, in order. */
	static List<String> calls()
	{
		// The list is copied under its lock, so callers can iterate while other threads append.
		synchronized (ShadowYujianLib.calls)
		{
			return new ArrayList<String>(ShadowYujianLib.calls);
		}
	}

	static void clearCalls()
	{
		ShadowYujianLib.calls.clear();
	}
}
