/*
 * Encodes and decodes the 10-byte header of each command frame: version at 0, CRC32 at 2, body
 * size at 6, command at 8 and type at 9. writePacket writes these fields into a ByteBuffer that
 * wraps the frame array, then checksums the frame. unshuffleBytes reorders GUID hex text before it
 * is decoded into payload bytes.
 */
package relay.command;

import app.util.ByteOrderUtils;
import app.util.KeyPadding;
import util.Crc32;

import java.nio.ByteBuffer;

public abstract class CommandCodec {

	/**
	 * 패킷의 10byte header 부분을 파싱한다.
	 * 
	 * @param arr 파싱할 10 bytes payload
	 */
	public static CommandCodec.CommandHeader parseHeader(byte[] arr) {
		CommandHeader header = new CommandHeader();

		// Fields are decoded with ByteOrderUtils, so their order comes from that helper and not
		// from the config byte order.
		header.version = ByteOrderUtils.swapShortBytes(KeyPadding.readShort(arr, 0));
		header.crc32 = ByteOrderUtils.swapIntBytes(KeyPadding.readInt(arr, 2));
		// size is a signed short, so a value above 32767 comes out negative, and callers then skip
		// reading the body.
		header.size = ByteOrderUtils.swapShortBytes(KeyPadding.readShort(arr, 6));
		header.command = KeyPadding.getByte(arr, 8);
		header.type = KeyPadding.getByte(arr, 9);

		return header;
	}

	/**
	 * 앞 32 bytes를 2 bytes 단위로 재배열한 뒤 byte 배열로 변환한다.
	 * 
	 * @param payload 뒤섞을 byte 배열
	 * @return 뒤섞은 byte 배열
	 */
	public static byte[] unshuffleBytes(byte[] payload) {
		// Works in two-character units. Units 0 to 3 are reversed, units 4 and 5 swap, units 6 and
		// 7 swap, and units 8 to 15 stay in place. For example, "AABBCCDD" becomes "DDCCBBAA".
		// Input shorter than 32 bytes makes arraycopy throw IndexOutOfBoundsException, and bytes
		// past index 31 stay zero.
		byte[] unshuffled = new byte[payload.length];
		System.arraycopy(payload, 6, unshuffled, 0, 2);
		System.arraycopy(payload, 4, unshuffled, 2, 2);
		System.arraycopy(payload, 2, unshuffled, 4, 2);
		System.arraycopy(payload, 0, unshuffled, 6, 2);
		System.arraycopy(payload, 10, unshuffled, 8, 2);
		System.arraycopy(payload, 8, unshuffled, 10, 2);
		System.arraycopy(payload, 14, unshuffled, 12, 2);
		System.arraycopy(payload, 12, unshuffled, 14, 2);
		System.arraycopy(payload, 16, unshuffled, 16, 2);
		System.arraycopy(payload, 18, unshuffled, 18, 2);
		System.arraycopy(payload, 20, unshuffled, 20, 2);
		System.arraycopy(payload, 22, unshuffled, 22, 2);
		System.arraycopy(payload, 24, unshuffled, 24, 2);
		System.arraycopy(payload, 26, unshuffled, 26, 2);
		System.arraycopy(payload, 28, unshuffled, 28, 2);
		System.arraycopy(payload, 30, unshuffled, 30, 2);
		return KeyPadding.fromHex(new String(unshuffled));
	}

	/**
	 * len is the whole frame length including the header. The version is fixed at 0x101 and the
	 * type at 0.
	 */
	public static void writeCommand(ByteBuffer buf, byte[] arr, int len, byte command) {
		writePacket(buf, arr, (short) 0x101, (short) len, command, (byte) 0);
	}

	public static void writePacket(ByteBuffer buf, byte[] arr, short version, short size, byte command, byte type) {
		buf.putShort(0, version);
		// The CRC field is zeroed first, so the checksum covers the frame with zeros in that field
		// and not with stale bytes.
		buf.putInt(2, 0);
		// The size field counts only the body. For example, len 26 is written as 16, and a
		// header-only frame of 10 is written as 0.
		buf.putShort(6, (short)(size - 10));
		buf.put(8, command);
		buf.put(9, type);
		// arr must be buf's backing array, so the checksum sees the header fields just written,
		// and its first size bytes are hashed.
		int crc = Crc32.compute(KeyPadding.copyRange(arr, 0, size));
		buf.putInt(2, crc);
	}

	public static class CommandHeader {

		public short version;
		public int crc32;
		public short size;
		public byte command;
		public byte type;

		@Override
		public String toString() {
			// command is sign-extended in both places. For example, 0xf1 prints as 0xfffffff1 and
			// as -15.
			return String.format("[%s] =>> command[%s/%d] version[%d] crc32[%d], size[%d] type[%d]",
					this.getClass().getSimpleName(), "0x" + Integer.toHexString(command), command, version, crc32, size, type);
		}
	}
}
