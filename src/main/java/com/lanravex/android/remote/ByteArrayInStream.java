package com.lanravex.android.remote;

/**
 * Reads a fixed slice of data, from pos up to pos + length. The buffer is never refilled.
 */
public class ByteArrayInStream extends ByteStreamBuffer {

	public ByteArrayInStream (byte [] data, int pos, int length) {
		buffer = data;
		position = pos;
		limit = pos + length;
	}

	/**
	 * Reached when a read passes limit. It throws instead of loading more data.
	 */
	@Override
	protected int fillBuffer (int itemSize, int maxItems) {
		// the checked exception is thrown without being declared
		throw ByteArrayInStream.<RuntimeException>sneakyThrow (new Exception ("MemInStream overrun: end of stream"));
	}

	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
