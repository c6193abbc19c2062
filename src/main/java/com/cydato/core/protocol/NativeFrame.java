/*
 * Holds the header checks, frame allocation and string helpers shared by every native codec.
 */
package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The parts every native codec shares: frames are {@code [len:u32][magic "SFD1"][version 1][opcode][body]},
 * big endian; strings are {@code [len:u16][UTF-8 bytes]}.
 */
final class NativeFrame {

    static final int MAGIC = 0x53464431; // "SFD1"
    static final byte VERSION = 1;

    private NativeFrame() {}

    /** Checks the magic and version at the buffer's position and moves past the 6 header bytes. */
    static ByteBuffer skipHeader(ByteBuffer buf) {
        // The buffer must already be past the length prefix; a wrong magic or version throws
        // before the body is read.
        if (buf.getInt() != MAGIC) throw new IllegalArgumentException("bad frame magic");
        if (buf.get() != VERSION) throw new IllegalArgumentException("unsupported frame version");
        buf.get(); // opcode, already dispatched on
        return buf;
    }

    /** A response buffer of the exact size with its length prefix and header written. */
    static ByteBuffer response(int opcode, int bodyLen) {
        // The length prefix counts the 6 header bytes and the body but not itself: a 2-byte body
        // gives a 12-byte frame with prefix 8.
        return ByteBuffer.allocate(4 + 6 + bodyLen).putInt(6 + bodyLen).putInt(MAGIC).put(VERSION).put((byte) opcode);
    }

    static String getString(ByteBuffer buf) {
        // The mask reads the length as unsigned, so strings up to 65535 bytes decode.
        byte[] b = new byte[buf.getShort() & 0xFFFF];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    static ByteBuffer putString(ByteBuffer buf, byte[] s) {
        return buf.putShort((short) s.length).put(s);
    }
}
