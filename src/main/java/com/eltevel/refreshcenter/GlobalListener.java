/*
 * On web application startup, this listener records the web root and webapps paths and picks an
 * application home directory. It reads the run mode from an XML properties file under the home's
 * conf folder. In production mode it redirects standard output and error into a daily-rotated
 * console log, then configures log4j with the log directory substituted in. The init steps must
 * run in the order shown, because later steps build paths from appHome and initOutFile reads the
 * runMode that initConfig sets. The streams opened for the console log live in static fields so
 * that contextDestroyed can close them at shutdown.
 */
package com.eltevel.refreshcenter;

import com.eltevel.utils.lang.JavaUtil;
import com.eltevel.utils.lang.WebUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class GlobalListener implements ServletContextListener {

	private static Logger logger = Logger.getLogger(GlobalListener.class);

	static String webRootPath;
	static String webAppsPath;

	static String appHome;

	public static final int RUN_MODE_DEV = 1;

	public static final int RUN_MODE_PRODUCT = 2;

	static FileOutputStream outFos;
	static PrintStream outPrintStream;

	/**
	 * 运行方式，开发方式，生产方式
	 */
	static int runMode = RUN_MODE_PRODUCT;

	/**
	 * Falls back to the second home path whenever the first does not exist; the fallback itself is
	 * not checked, so a missing directory shows up later as an IOException from initConfig.
	 */
	private void initAppHome() throws IOException {
		File file = new File(RefreshCenterConstant.SRV_APP_HOME_PATH);
		if (file.exists()) {
			appHome = RefreshCenterConstant.SRV_APP_HOME_PATH;
			JavaUtil.debugPrint("use SRV_APP_HOME_PATH");
		} else {
			appHome = RefreshCenterConstant.SRV_APP_HOME_PATH2;
			JavaUtil.debugPrint("use SRV_APP_HOME_PATH2");
			JavaUtil.debugPrint(RefreshCenterConstant.SRV_APP_HOME_PATH + " is not exist.");
		}
	}

	/**
	 * 加载配置文件
	 *
	 * @throws IOException
	 */
	void initConfig() throws IOException {
		// The file must exist under conf and be in the XML properties format that loadFromXML
		// reads.
		String filepath = appHome + "/conf/" + RefreshCenterConstant.CONFIG_FILENAME;
		FileInputStream fis = new FileInputStream(filepath);
		Properties prop = new Properties();
		prop.loadFromXML(fis);
		fis.close();

		// getConfigValue throws when runMode is absent; any value other than dev, compared
		// case-insensitively (e.g. DEV or test), selects production.
		String strRunMode = this.getConfigValue(prop, "runMode");
		if (strRunMode.equalsIgnoreCase("dev")) {
			runMode = RUN_MODE_DEV;
		} else {
			runMode = RUN_MODE_PRODUCT;
		}
	}

	/**
	 * 处理标准输出文件
	 *
	 * @throws IOException
	 */
	void initOutFile() throws IOException {
		// Dev mode leaves the container's console output where it is.
		if (runMode==RUN_MODE_DEV) {
			return;
		}
		String systemOutFilepath = appHome + "/log/console.log";

		// 写console日志
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		String nowDateStr = sdf.format(now);

		File file = new File(systemOutFilepath);
		// If console.log was last modified on an earlier day, it is renamed with that day's
		// yyyy-MM-dd suffix, so each day's output ends up in its own file.
		if (file.exists()) {
			long modifiedTime = file.lastModified();
			Date fileT = new Date();
			fileT.setTime(modifiedTime);
			String fileDateStr = sdf.format(fileT);
			if (!nowDateStr.equals(fileDateStr)) {
				File backupFile = new File(systemOutFilepath + "." + fileDateStr);
				file.renameTo(backupFile);
			}
		}

		// Append mode keeps earlier output from the same day; the first message below still goes
		// to the old stdout and the second one to the file.
		outFos = new FileOutputStream(systemOutFilepath, true);
		outPrintStream = new PrintStream(outFos);
		System.out.println("Global:set System out begin");
		System.setErr(outPrintStream);
		System.setOut(outPrintStream);
		System.out.println("Global:set System out end");
	}

	/**
	 * Throws NullPointerException naming the key instead of returning null, so callers can use the
	 * result directly.
	 */
	String getConfigValue(Properties prop, String name) {
		String value = prop.getProperty(name);
		if (value == null) {
			throw new NullPointerException("config file error " + name + " is not exist. ");
		} else {
			return value;
		}
	}

	void initLog4j() {
		String log4jPath = appHome + "/conf/log4j.properties";
		String logPath = appHome + "/log";

		File file = new File(log4jPath);
		if (!file.exists()) {
			System.err.println("/conf/log4j.properties File Not Exist. ");
			return;
		} else {
			try {
				FileInputStream fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				Enumeration enuKeys = prop.keys();
				Properties newProp = new Properties();
				// Each ${logpath} placeholder in every value is replaced by appHome/log, letting
				// log4j.properties point appenders at the log folder.
				while (enuKeys.hasMoreElements()) {
					String key = (String) enuKeys.nextElement();
					String value = prop.getProperty(key);
					value = value.replaceAll("\\$\\{logpath\\}", logPath);
					newProp.put(key, value);
				}
				fis.close();
				PropertyConfigurator.configure(newProp);
				logger.info("init log4j complete .. ");
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	public void init() throws Exception {
		this.initAppHome();
		this.initConfig();
		this.initOutFile();
		this.initLog4j();
	}

	/**
	 * Exceptions from init are caught and printed, so the web application still starts when config
	 * loading fails.
	 */
	public void contextInitialized(ServletContextEvent evt) {
		try {
			webRootPath = evt.getServletContext().getRealPath("");
			webAppsPath = WebUtil.getWebAppsPath(evt.getServletContext());
			this.init();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * In dev mode no console streams were opened and both fields stay null.
	 */
	public void contextDestroyed(ServletContextEvent evt) {

		try {
			logger.info("outPs:" + outPrintStream);
			if (outPrintStream != null) {
				outPrintStream.close();
			}
			if (outPrintStream != null) {
				outFos.close();
			}

		} catch (Exception e) {
			logger.error("outPs.close", e);
		}

	}
}
