package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StreamUtilsTest {
	@Test
	public void copiesEveryByte() {
		// A fixed seed keeps the data identical on every run.
		byte[] data = new byte[20000];
		new java.util.Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(StreamUtils.copyStream(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void readFailureGivesFalseAndClosesInput() {
		// A one-element array lets the anonymous class set the flag, since captured locals must be
		// effectively final.
		boolean[] closed = {false};
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken");
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// A read failure is reported as false rather than thrown, and the input must still be
		// closed.
		assertFalse(StreamUtils.copyStream(broken, new ByteArrayOutputStream()));
		assertTrue(closed[0]);
	}
}
