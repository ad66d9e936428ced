package com.tencent.qqnbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.qqnbg.download.HttpConnector;
import com.tencent.qqnbg.download.VersionCheckHandler;
import com.tencent.qqyujian.ShadowYujianLib;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The client update: DownloadActiviy, DownloadHandler and HttpConnector. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	private static final File PACKAGE = new File("stubs/server/files/install/rs_320_480_lite_none.apk");
	private String host;

	@Before
	public void setUp() throws Exception
	{
		ShadowYujianLib.reset();
		Host.storage(64);
		Host.serve();
		host = "http://127.0.0.1:" + Host.server.getAddress().getPort() + "/";
		Host.gameDir().mkdirs();
		Host.main(null);
	}

	@After
	public void tearDown()
	{
		Host.stopServer();
	}

	/** ActivityMain.updateClient as the engine calls it, then the download screen it starts. */
	private static ActivityController<DownloadActiviy> update(String url)
	{
		ActivityMain.updateClient(url);
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(DownloadActiviy.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadActiviy.class, started).setup();
	}

	private static Intent awaitInstall(DownloadActiviy activity)
	{
		final Intent[] next = new Intent[1];
		Host.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void downloadsPackageWithProgressAndStartsInstaller() throws Exception
	{
		// a package that arrives in two parts, so the progress can be seen between them
		final byte[] data = Files.readAllBytes(PACKAGE.toPath());
		final CountDownLatch rest = new CountDownLatch(1);
		Host.server.createContext("/slow/install/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data, 0, 10);
			out.flush();
			try
			{
				rest.await();
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
			out.write(data, 10, data.length - 10);
			out.close();
		});

		DownloadActiviy activity = update(host + "slow/").get();
		ProgressBar bar = activity.findViewById(R.id.pb_download);
		TextView percent = activity.findViewById(R.id.tx_dwonload);
		Host.idleUntil(() -> bar.getProgress() > 0);
		assertEquals(data.length, bar.getMax());
		assertEquals(bar.getProgress() * 100 / data.length + "%", percent.getText().toString());
		rest.countDown();

		Intent install = awaitInstall(activity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Host.gameDir(), "qqnbg.apk");
		assertEquals("file://" + apk.getPath(), install.getData().toString());
		assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void partialPackageIsResumedByRange() throws Exception
	{
		byte[] data = Files.readAllBytes(PACKAGE.toPath());
		File dir = Host.gameDir();
		Files.write(new File(dir, "qqnbg.pak").toPath(), Arrays.copyOf(data, 10));
		try (DataOutputStream cfg = new DataOutputStream(new FileOutputStream(new File(dir, "d.cofig"))))
		{
			cfg.writeInt(0);
			cfg.writeLong(data.length);
		}

		ActivityController<DownloadActiviy> controller = update(host);
		awaitInstall(controller.get());
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "qqnbg.apk").toPath()));
		assertTrue(!new File(dir, "d.cofig").exists());
		// the server answered the Range request with 206 and the total length
		assertTrue(ShadowLog.getLogsForTag("DownloadHandler").stream().anyMatch(l -> l.msg.equals("onRange " + data.length)));

		// back from the installer: the not-installed dialog
		controller.pause().resume();
		assertEquals("游戏未安装，如果安装错误，请重新下载！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void droppedConnectionIsRetriedByRange() throws Exception
	{
		final byte[] data = new byte[180000];
		new Random(7).nextBytes(data);
		final List<String> ranges = new CopyOnWriteArrayList<String>();
		Host.server.createContext("/cut/install/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (range != null)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
			// the first answer breaks off after 64,000 bytes
			exchange.getResponseBody().write(data, start, range == null ? 64000 : data.length - start);
			exchange.close();
		});

		awaitInstall(update(host + "cut/").get());
		assertArrayEquals(data, Files.readAllBytes(new File(Host.gameDir(), "qqnbg.apk").toPath()));
		assertEquals(Arrays.asList(null, "bytes=64000-180000"), ranges);
	}

	@Test
	public void missingPackageRetriesWithFallbackChannelThenNetworkDialog() throws Exception
	{
		DownloadActiviy activity = update(host + "missing/").get();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("网络不畅，请重新尝试更新！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Field url = DownloadActiviy.class.getDeclaredField("url");
		url.setAccessible(true);
		assertEquals(host + "missing/install/rs_320_480_lite_Other.apk", url.get(activity));
	}

	@Test
	public void screenUnder320AsksUpdateServerForJavaPackage() throws Exception
	{
		RuntimeEnvironment.setQualifiers("w320dp-h240dp-mdpi");
		DownloadActiviy activity = update(host + "missing/").get();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		Field url = DownloadActiviy.class.getDeclaredField("url");
		url.setAccessible(true);
		assertEquals(host + "missing/install/rs_240_320_java.apk", url.get(activity));
	}

	@Test
	public void statusOtherThan200Or206ReachesOnErrorConnector() throws Exception
	{
		VersionCheckHandler handler = new VersionCheckHandler(new android.os.Handler(Looper.getMainLooper()));
		handler.setUrl(host + "nothing-here");
		HttpConnector connector = new HttpConnector(handler);
		connector.start();
		connector.join(10000);
		assertEquals(VersionCheckHandler.STATE_NET_ERROR, handler.getState());
	}
}
