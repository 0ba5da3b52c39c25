/*
 * Copies an input stream to an output stream in 8 KB chunks and closes both streams.
 */
package app.support;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class StreamUtils {

	private final static Logger log = Logger.getLogger(StreamUtils.class);

	/**
	 * Returns true once the input reaches end of stream. Any read or write error is printed and
	 * gives false. Both streams are closed on every path, but out only when it is not null.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		byte[] buffer = new byte[8192];
		int size;
		try {
			while((size = in.read(buffer)) != -1) {
				out.write(buffer, 0, size);
			}
			return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
			try { in.close(); } catch(Exception ex) { }
			if(out != null) {
				try { out.close(); } catch(Exception ex) { }
			}
        }
        return false;
	}

}
