package com.eltevel.utils.lang;

/**
 * The maker's com.eltevel.utils.lang library, served nowhere: only the members refreshcenter calls.
 */
public class JavaUtil {

	public static void debugPrint(String msg) {
		System.out.println(msg);
	}

	/**
	 * 一行的JVM状态：内存(MB)和线程数
	 */
	public static String getStateShort() {
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory() / 1024 / 1024;
		// Free memory is rounded down on its own: total 256 MB with 100.7 MB free gives used 156.
		long used = total - rt.freeMemory() / 1024 / 1024;
		return "memUsed:" + used + "M memTotal:" + total + "M memMax:" + rt.maxMemory() / 1024 / 1024 + "M threads:"
				+ Thread.activeCount();
	}
}
