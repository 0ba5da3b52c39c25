package app.util;

public abstract class HexCodec {

	/**
	 * Converts a hexadecimal string into a byte array.
	 *
	 * @param hex
	 *            Hexadecimal representation of some data.
	 * @return The byte array representation of the specified hex data.
	 */
	public static byte[] decode(final String hex) {
		// Ensure hex string has an even number of digits.
		if ((hex.length() & 0x1) != 0) {
			throw new IllegalArgumentException("Odd number of characters: " + hex);
		}

		// Create a byte-array to hold one byte per decoded pair of digits.
		final byte[] bytes = new byte[hex.length() >> 1];

		// Accepts mixed case. "0aFF" gives {0x0a,(byte)0xff}.
		for (int index = 0, byteIndex = 0; index < hex.length();) {
			// Combine pairs of hexadecimal digits into single bytes.
			char char1 = hex.charAt(index++);
			char char2 = hex.charAt(index++);

			// The range check runs before the table lookup, so index 102 ('f') is the highest ever
			// used with the 103-entry table.
			if ((char1 > 'f') || ((char1 > 'F') && (char1 < 'a')) || ((char1 > '9') && (char1 < 'A'))) {
				throw new IllegalArgumentException("Invalid hexadecimal digit: " + hex);
			}

			if ((char2 > 'f') || ((char2 > 'F') && (char2 < 'a')) || ((char2 > '9') && (char2 < 'A'))) {
				throw new IllegalArgumentException("Invalid hexadecimal digit: " + hex);
			}

			final byte byte1 = HEX_VALUES[char1];
			final byte byte2 = HEX_VALUES[char2];

			// Characters below '0' pass the range checks. Their table entry is -1, and this check
			// rejects them.
			if ((byte1 == -1) || (byte2 == -1)) {
				throw new IllegalArgumentException("Invalid hexadecimal digit: " + hex);
			}

			bytes[byteIndex++] = (byte) ((byte1 << 4) | byte2);
		}

		return bytes;
	}

	/**
	 * 16진수로 바꾸면서 zeroFilter off
	 *
	 * @param value
	 * @return
	 */
	public static String encode(final byte[] value) {
		// Encodes every byte, including a zero last byte.
		return encodeSkipTrailingZero(value, false);
	}

	/**
	 * Converts a byte array into a hexadecimal string.
	 *
	 * @param value
	 *            The byte array representing some data.
	 * @return The hexadecimal representation of the specified data.
	 */
	public static String encodeSkipTrailingZero(final byte[] value, boolean zeroFilter) {
		// Only the last byte is skipped when it is zero, and only one byte. With the filter on,
		// {0x12,0x00} gives "12" and {0x00,0x00} gives "00".
		final char[] hexChars = new char[value.length << 1];

		int charIndex = 0;
		for (int index = 0; index < value.length; index++) {
			final int positive = (value[index] & 0xff);

			if (zeroFilter && positive == 0 && index == value.length - 1) { //0-Filter ON and last - 결과가 0 이면 skip
				break;
			}

			hexChars[charIndex++] = HIGH_NIBBLE_CHARS[positive];
			hexChars[charIndex++] = LOW_NIBBLE_CHARS[positive];
		}

		return new String(hexChars, 0, charIndex);
	}

	// Maps all of the bytes to their hexadecimal digit character values.

	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * A table with 256 entries that represent the 256 possible byte values and their hexadecimal
	 * characters. This character maps locate at the index
	 * that corresponds to their byte values.
	 */
	private static final char[] HIGH_NIBBLE_CHARS = new char[256];


	/**
	 * A table with 256 entries that represent the 256 possible byte values and their hexadecimal
	 * characters. This character maps locate at the index that corresponds to their byte values.
	 */
	private static final char[] LOW_NIBBLE_CHARS = new char[256];

	// Converts ASCII-encoded hexadecimal values to actual hexadecimal
	// nibbles as byte values.

	/**
	 * A table with 103 entries that represent the ASCII character values for the "0", "a", and "A"
	 * characters and their respective hexadecimal numbers. Characters with values between zero the
	 * "a", and the "A" characters are marked
	 * with an illegal byte value of -1.
	 */
	private static final byte[] HEX_VALUES = new byte[103];

	static { // Initialize the HIGH_NIBBLE_CHARS and LOW_NIBBLE_CHARS tables.
		// Two tables indexed by unsigned byte value. 0xab maps to 'a' in the high table and 'b' in
		// the low table.
		for (int i = 0; i < HIGH_NIBBLE_CHARS.length; i++) {
			HIGH_NIBBLE_CHARS[i] = HEX_DIGITS[(i >> 4) & 0x0F];
			LOW_NIBBLE_CHARS[i] = HEX_DIGITS[i & 0x0F];
		}
		// Initialize the HEX_VALUES table.
		for (int i = 0; i <= 0x46; ++i) {
			// Starts entries 0 through 'F' at -1. The next loops overwrite the digits and letters.
			HEX_VALUES[i] = -1;
		}
		for (byte b = 48; b < 58; ++b) {
			HEX_VALUES[b] = (byte) (b - 48);
		}
		for (byte b = 65; b < 71; ++b) {
			// b + 32 is the lowercase form, so 'A' and 'a' both map to 10.
			HEX_VALUES[b] = HEX_VALUES[b + 32] = (byte) (b - 65 + 10);
		}
	}
}
