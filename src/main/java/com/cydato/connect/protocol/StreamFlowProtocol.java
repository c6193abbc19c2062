/*
 * Encodes and decodes a binary frame made of a 3-byte magic, a version byte, a type byte, a 4-byte
 * payload length, the payload and a CRC32 of the payload, with the ints written big-endian by
 * ByteBuffer. encodeFrame computes the CRC and writes this layout. decodeFrame checks the magic,
 * type and length, and returns a Frame whose isValid recomputes the CRC, so callers must call
 * isValid themselves. heartbeat, ack and nack are shortcuts over encodeFrame.
 */
package com.cydato.connect.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class StreamFlowProtocol {

    private StreamFlowProtocol() {}

    public static final byte[] MAGIC_BYTES = {'S', 'F', 'L'};
    public static final int PROTOCOL_VERSION = 1;
    /**
     * 3 magic + 1 version + 1 type + 4 length + 4 CRC = 13 bytes around the payload.
     */
    public static final int FRAME_OVERHEAD = 13;
    /**
     * 16 MiB, or 16,777,216 bytes, enforced both when encoding and when decoding the length field.
     */
    public static final int MAX_PAYLOAD_SIZE = 16 * 1024 * 1024;

    public enum FrameType {
        EVENT((byte) 0x01),
        ACK((byte) 0x02),
        NACK((byte) 0x03),
        HEARTBEAT((byte) 0x04),
        METADATA((byte) 0x05),
        AUTH((byte) 0x06),
        ERROR((byte) 0x07);

        private final byte code;

        FrameType(byte code) { this.code = code; }

        public byte code() { return code; }

        /**
         * Scans the seven types in order, and any other byte, such as 0x00, throws.
         */
        public static FrameType fromCode(byte code) {
            for (var t : values()) {
                if (t.code == code) return t;
            }
            throw new IllegalArgumentException(
                "Unknown frame type: 0x%02X".formatted(code));
        }
    }

    public record Frame(FrameType type, int version, byte[] payload, int crc) {
        public boolean isValid() {
            // Both sides go through computeCrc, so the signed int cast does not affect the
            // comparison.
            return crc == computeCrc(payload);
        }

        public int wireSize() {
            return FRAME_OVERHEAD + (payload != null ? payload.length : 0);
        }
    }

    public static byte[] encodeFrame(FrameType type, byte[] payload) {
        if (payload == null) payload = new byte[0];
        if (payload.length > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException(
                "Payload exceeds max size: " + payload.length);
        }

        int crc = computeCrc(payload);
        var buf = ByteBuffer.allocate(FRAME_OVERHEAD + payload.length);

        buf.put(MAGIC_BYTES);
        buf.put((byte) PROTOCOL_VERSION);
        buf.put(type.code());
        buf.putInt(payload.length);
        buf.put(payload);
        buf.putInt(crc);

        return buf.array();
    }

    public static Frame decodeFrame(byte[] raw) {
        if (raw == null || raw.length < FRAME_OVERHEAD) {
            throw new IllegalArgumentException("Frame too small");
        }

        var buf = ByteBuffer.wrap(raw);

        byte[] magic = new byte[3];
        buf.get(magic);
        if (magic[0] != 'S' || magic[1] != 'F' || magic[2] != 'L') {
            throw new IllegalArgumentException("Invalid magic bytes");
        }

        // The mask maps the byte to 0–255, and the version is returned as read.
        int version = buf.get() & 0xFF;
        FrameType type = FrameType.fromCode(buf.get());
        int len = buf.getInt();
        if (len < 0 || len > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException("Invalid payload length: " + len);
        }
        // Rejects a length field larger than the bytes present, while any bytes after the frame's
        // end are ignored.
        if (raw.length < FRAME_OVERHEAD + len) {
            throw new IllegalArgumentException("Incomplete frame");
        }

        byte[] payload = new byte[len];
        buf.get(payload);

        // The CRC is only read here, and the comparison happens in Frame.isValid.
        int crc = buf.getInt();
        return new Frame(type, version, payload, crc);
    }

    public static byte[] heartbeat() {
        return encodeFrame(FrameType.HEARTBEAT, new byte[0]);
    }

    public static byte[] ack(byte[] frameId) {
        return encodeFrame(FrameType.ACK, frameId != null ? frameId : new byte[0]);
    }

    public static byte[] nack(String errorMessage) {
        return encodeFrame(FrameType.NACK,
            errorMessage != null ? errorMessage.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private static int computeCrc(byte[] data) {
        var crc32 = new CRC32();
        if (data != null && data.length > 0) {
            crc32.update(data);
        }
        // CRC32 is unsigned 32-bit, so the cast can give a negative int. An empty or null payload
        // yields 0, so a heartbeat frame is 13 bytes ending in four zero bytes.
        return (int) crc32.getValue();
    }
}
