package com.eltevel.utils.lang;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The maker's com.eltevel.utils.lang library, served nowhere: only the members refreshcenter calls.
 */
public class WebUtil {

	/**
	 * web应用根目录所在的目录
	 */
	public static String getWebAppsPath(ServletContext context) {
		// getRealPath can return null when the app is not unpacked on disk, and new File then
		// throws.
		return new File(context.getRealPath("")).getParent();
	}
}
