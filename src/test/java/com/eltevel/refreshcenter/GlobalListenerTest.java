/*
 * Runs GlobalListener's start-up steps against a temporary app home whose conf/ is copied from the
 * project. It checks that product mode sends System.out to log/console.log and log4j to
 * log/refreshcenter.log, and that runMode is read from CacheCenter.xml. The steps run in the
 * listener's order: initConfig, then initOutFile, then initLog4j. appHome, runMode, outPrintStream
 * and System.out are static and shared, so each test sets appHome first and restore() puts the
 * streams and log4j back.
 */
package com.eltevel.refreshcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GlobalListener 在临时的 app home 上启动, 配置文件来自项目的 conf/
 */
public class GlobalListenerTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Captured when JUnit builds the instance for each test, before any redirect, so restore() can
	 * put the real streams back.
	 */
	PrintStream out = System.out;
	PrintStream err = System.err;
	GlobalListener listener = new GlobalListener();

	@Before
	public void setUpHome() throws IOException {
		home.newFolder("log");
		File conf = home.newFolder("conf");
		Files.copy(new File("conf/CacheCenter.xml").toPath(), new File(conf, "CacheCenter.xml").toPath());
		Files.copy(new File("conf/log4j.properties").toPath(), new File(conf, "log4j.properties").toPath());
		// appHome is static, so it must point at this test's fresh folder before any init call
		// reads it.
		GlobalListener.appHome = home.getRoot().getPath();
	}

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		// Drops the appenders initLog4j attached, so later tests don't keep logging into this
		// test's deleted folder.
		LogManager.resetConfiguration();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void productStartWritesLogsToAppHome() throws Exception {
		File console = new File(home.getRoot(), "log/console.log");
		Files.write(console.toPath(), "old day".getBytes());
		// Back-dated 48 hours so the existing console.log counts as belonging to an earlier day
		// and gets rotated.
		console.setLastModified(System.currentTimeMillis() - 1000L * 3600 * 48);
		// The date suffix the rotated file is expected to carry, formatted as yyyy-MM-dd.
		String oldDay = new SimpleDateFormat("yyyy-MM-dd").format(console.lastModified());

		listener.initConfig();
		assertEquals(GlobalListener.RUN_MODE_PRODUCT, GlobalListener.runMode);
		listener.initOutFile();
		listener.initLog4j();
		System.out.println("to console");
		Logger.getLogger(GlobalListenerTest.class).info("to log4j");
		// Flushed so the redirected output is on disk before the file is read.
		GlobalListener.outPrintStream.flush();

		// The old content is moved to console.log.<oldDay>, and a new console.log takes the fresh
		// output.
		assertEquals("old day", read(new File(console.getPath() + "." + oldDay)));
		assertTrue(read(console).contains("to console"));
		assertTrue(read(new File(home.getRoot(), "log/refreshcenter.log")).contains("to log4j"));
	}

	@Test
	public void runModeIsReadFromConfig() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("runMode", "dev");
		File config = new File(home.getRoot(), "conf/CacheCenter.xml");
		// Replaces the copied CacheCenter.xml with a properties XML that holds only runMode=dev.
		prop.storeToXML(new FileOutputStream(config), null);
		listener.initConfig();
		listener.initOutFile();
		assertEquals(GlobalListener.RUN_MODE_DEV, GlobalListener.runMode);
		// In dev mode, initOutFile leaves System.out as it was and creates no console.log.
		assertSame(out, System.out);
		assertFalse(new File(home.getRoot(), "log/console.log").exists());

		// With runMode missing, initConfig throws a NullPointerException carrying that message.
		new Properties().storeToXML(new FileOutputStream(config), null);
		try {
			listener.initConfig();
			fail();
		} catch (NullPointerException e) {
			assertEquals("config file error runMode is not exist. ", e.getMessage());
		}
	}
}
