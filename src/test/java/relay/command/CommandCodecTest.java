package relay.command;

import static org.junit.Assert.*;

import app.util.ByteOrderUtils;
import app.util.HexCodec;
import app.util.KeyPadding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import org.junit.Test;

import util.IdEncoder;

public class CommandCodecTest {

    @Test
    public void registrationFrameCarriesGuidInDotNetOrderUnderLittleEndianHeader() {
        // as BaseSocketClient.sendRegRelay builds it
        String guid = IdEncoder.encode("{00112233-4455-6677-8899-aabbccddeeff}").toUpperCase().replaceAll("-", "");
        ByteBuffer buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        // The header takes bytes 0 to 9 and the GUID follows at 10, so the frame is 26 bytes (10 +
        // 16).
        buffer.position(10);
        buffer.put(CommandCodec.unshuffleBytes(guid.getBytes()));
        byte[] frame = buffer.array();
        CommandCodec.writeCommand(buffer, frame, 26, (byte) 0xf1);

        // Bytes 0 to 1 hold version 0x101, little-endian. Bytes 6 to 9 hold size 16 (as 10 00),
        // then the command 0xf1, then type 0.
        assertEquals("0101", HexCodec.encode(KeyPadding.copyRange(frame, 0, 2)));
        assertEquals("1000f100", HexCodec.encode(KeyPadding.copyRange(frame, 6, 4)));
        // .NET Guid order: the first 4 bytes reversed, then two 2-byte groups reversed, then the
        // last 8 bytes unchanged, e.g. 00112233 becomes 33221100.
        assertEquals("33221100554477668899aabbccddeeff", HexCodec.encode(KeyPadding.copyRange(frame, 10, 16)));

        CommandCodec.CommandHeader header = CommandCodec.parseHeader(frame);
        assertEquals(0x101, header.version);
        assertEquals(16, header.size);
        assertEquals((byte) 0xf1, header.command);
        assertEquals(0, header.type);
        // The CRC covers all 26 bytes with its own field, bytes 2 to 5, zeroed.
        byte[] zeroed = KeyPadding.copyRange(frame, 0, 26);
        zeroed[2] = zeroed[3] = zeroed[4] = zeroed[5] = 0;
        CRC32 crc = new CRC32();
        crc.update(zeroed);
        assertEquals((int) crc.getValue(), header.crc32);
    }

    @Test
    public void rewritingAFrameIgnoresTheOldCrcAndParsesNegativeFields() {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        byte[] frame = buffer.array();
        CommandCodec.writeCommand(buffer, frame, 10, (byte) 0x0a);
        int first = CommandCodec.parseHeader(frame).crc32;
        // Writing over a frame that already holds a CRC must give the same CRC, so the old field
        // must not feed the sum.
        CommandCodec.writeCommand(buffer, frame, 10, (byte) 0x0a);
        assertEquals(first, CommandCodec.parseHeader(frame).crc32);

        // ffff is version -1 as a signed short, 00000000 is the CRC, fe7f is size 0x7ffe, then
        // command 0x95 and type 3.
        byte[] header = HexCodec.decode("ffff00000000fe7f9503");
        CommandCodec.CommandHeader parsed = CommandCodec.parseHeader(header);
        assertEquals(-1, parsed.version);
        assertEquals(0x7ffe, parsed.size);
        assertEquals((byte) 0x95, parsed.command);
        assertEquals(3, parsed.type);
    }

    @Test
    public void byteOrderSwapsEveryByteWithoutSignExtension() {
        assertEquals(0x78563412, ByteOrderUtils.swapIntBytes(0x12345678));
        // 0xff moves to the top byte, and the bytes below it are not sign-extended.
        assertEquals(0xff000000, ByteOrderUtils.swapIntBytes(0xff));
        assertEquals(0x80ff7f01, ByteOrderUtils.swapIntBytes(0x017fff80));
        assertEquals((short) 0xff80, ByteOrderUtils.swapShortBytes((short) 0x80ff));
        // readInt and readShort read big-endian from the given offset.
        assertEquals(0x01020304, KeyPadding.readInt(new byte[] {1, 2, 3, 4}, 0));
        assertEquals((short) 0xfffe, KeyPadding.readShort(new byte[] {0, (byte) 0xff, (byte) 0xfe}, 1));
    }

    @Test
    public void hexCodecsRoundTripAndRejectBadDigits() {
        byte[] bytes = {0x0a, (byte) 0xff, 0x00};
        assertEquals("0aff00", HexCodec.encode(bytes));
        assertEquals("0aff00", KeyPadding.toHex(bytes));
        assertArrayEquals(bytes, HexCodec.decode("0AfF00"));
        assertArrayEquals(bytes, KeyPadding.fromHex("0AfF00"));
        // fromHex takes an odd-length string as if a leading 0 were there, whereas HexCodec.decode
        // rejects "abc".
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, KeyPadding.fromHex("abc"));
        // The trailing zero byte is dropped from the output.
        assertEquals("12", HexCodec.encodeSkipTrailingZero(new byte[] {0x12, 0}, true));
        // ':', '@' and '`' lie just outside '0'-'9', 'A'-'F' and 'a'-'f', so these cases test the
        // range edges.
        for (String bad : new String[] {"abc", "0g", " 1", "1:", "@1", "1`"}) {
            try {
                HexCodec.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            KeyPadding.fromHex("0x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void paddingCutsOrZeroFills() {
        // copyOf zero-fills to the longer length or cuts to the shorter one.
        assertArrayEquals(new byte[] {1, 2, 0, 0}, KeyPadding.copyOf(new byte[] {1, 2}, 4));
        assertArrayEquals(new byte[] {1}, KeyPadding.copyOf(new byte[] {1, 2}, 1));
        // With false, the bytes are right-aligned after leading zeros.
        assertArrayEquals(new byte[] {0, 0, 'a', 'b'}, KeyPadding.toFixedBytesAligned("ab", 4, false));
        assertArrayEquals(new byte[] {'a', 'b', 0}, KeyPadding.toFixedBytes("ab", 3));
        assertArrayEquals(new byte[] {'a'}, KeyPadding.toFixedBytes("ab", 1));
        // Null gives all zeros of the requested length.
        assertArrayEquals(new byte[2], KeyPadding.toFixedBytes(null, 2));
    }
}
