/*
 * Robolectric tests of SZJModuleImpl's boot path. A fresh start copies module.xml and
 * mainmodule.jar into loadjar and bakjar under the app's data folder, loads mainmodule through a
 * separate class loader and forwards the host's calls to it. setUp wipes that folder and resets
 * the BootableLoadInstance singleton, because the singleton keeps its modules and load flag from
 * one test to the next. It then hands initValue the host's values.
 */
package com.brivovio.bootable.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SZJModuleImplTest {
	private File data;
	private SZJModuleImpl impl = new SZJModuleImpl();

	@Before
	public void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Same /data/data/<package> root that FileUtilsBootable.checkJarFile reads the jars from.
		data = new File("/data/data/" + ctx.getPackageName());
		delete(data);
		BootableLoadInstance.getInstance().setModulesMap(null);
		BootableLoadInstance.getInstance().setLoadClassFlag(false);
		ConcurrentHashMap values = new ConcurrentHashMap();
		values.put("context", ctx);
		values.put("wifiManager", ctx.getSystemService(Context.WIFI_SERVICE));
		values.put("watchertype", "1");
		values.put("appsec", "secret");
		values.put("activity", Robolectric.buildActivity(Activity.class).setup().get());
		values.put("debugFlag", Boolean.TRUE);
		values.put("bootableModule", impl);
		impl.initValue(values);
	}

	@Test
	public void firstStartExtractsLoadsStartsAndForwards() {
		impl.start();
		for (String f : new String[] { "loadjar/module.xml", "loadjar/mainmodule.jar", "bakjar/module.xml", "bakjar/mainmodule.jar" }) {
			assertTrue(f, new File(data, f).exists());
		}
		Object main = BootableLoadInstance.getInstance().getModulesMap().get("mainmodule");
		// The module must come from the extracted jar, so its class loader differs from the test's
		// own.
		assertNotSame(getClass().getClassLoader(), main.getClass().getClassLoader());
		assertEquals("secret", impl.getSdkConfig().get("appsec"));
		assertEquals(Boolean.TRUE, impl.getSdkConfig().get("started"));
		assertNotNull(impl.requestAd(0xffffff, 0));
		HashMap task = new HashMap();
		task.put("tid", "7");
		assertEquals(320, impl.matchTaskResource(320, task).get("width"));
		impl.saveClickOP("7", "2", 1);
		assertEquals(Arrays.asList("7/2/1"), impl.getSdkConfig().get("clicks"));
	}

	@Test
	public void failedJarRestoresBackupElseExtractsAgain() throws Exception {
		impl.start();
		File jar = new File(data, "loadjar/mainmodule.jar");
		File db = new File(data, "databases/SZJService");
		db.getParentFile().mkdirs();
		// A database file lets the test see whether a failed start keeps it or renames it.
		write(db);
		write(jar);
		BootableLoadInstance.getInstance().setModulesMap(null);
		impl.start();
		assertArrayEquals(Files.readAllBytes(new File(data, "bakjar/mainmodule.jar").toPath()), Files.readAllBytes(jar.toPath()));
		assertTrue(db.exists());
		// With a backup present, the spoiled jar gets the backup's bytes back, the database is
		// kept and this start leaves no module running.
		assertNull(impl.getSdkConfig());

		write(jar);
		delete(new File(data, "bakjar"));
		// With no backup, the database is renamed to SZJServiceBak and the jars are extracted
		// again into both folders.
		impl.start();
		assertFalse(db.exists());
		assertTrue(new File(data, "databases/SZJServiceBak").exists());
		assertTrue(new File(data, "bakjar/mainmodule.jar").exists());
		assertEquals(Boolean.TRUE, impl.getSdkConfig().get("started"));

		// A backup with module.xml but without a listed jar is not restored: the jars are extracted again.
		write(jar);
		new File(data, "bakjar/mainmodule.jar").delete();
		BootableLoadInstance.getInstance().setModulesMap(null);
		impl.start();
		assertTrue(new File(data, "bakjar/mainmodule.jar").exists());
		assertEquals(Boolean.TRUE, impl.getSdkConfig().get("started"));
	}

	@Test
	public void stopModuleDestroysModulesAndCallsBeforeLoadGiveNull() {
		// Before any load there is no module to forward to, so both calls give null.
		assertNull(impl.getSdkConfig());
		assertNull(impl.requestAd(0, 0));
		SZJClassLoad cl = new SZJClassLoad();
		assertFalse(cl.stopModule());
		cl.startClassLoad();
		assertNull(impl.getSdkConfig().get("destroyed"));
		// stopModule gives false while nothing is loaded and true once startClassLoad has loaded
		// the modules; it destroys mainmodule, which impl then reports.
		assertTrue(cl.stopModule());
		assertEquals(Boolean.TRUE, impl.getSdkConfig().get("destroyed"));
	}

	/**
	 * Overwrites the file with a few bytes, so its MD5 no longer matches the one module.xml lists
	 * and checkJarFile fails.
	 */
	private static void write(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write("broken".getBytes());
		out.close();
	}

	/**
	 * Deletes depth first, since File.delete fails on a folder that still has entries.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}
}
