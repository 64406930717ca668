package com.eltevel.utils.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The maker's com.eltevel.utils.lang library, served nowhere: only the members refreshcenter calls.
 */
public class IOUtil {

	/**
	 * Copies in 4 KB chunks until end of stream; neither stream is flushed or closed here.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
