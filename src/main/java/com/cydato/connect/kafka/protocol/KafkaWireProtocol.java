package com.cydato.connect.kafka.protocol;

import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

/**
 * Kafka wire primitives: the request header, big-endian fields with int16-length strings and
 * int32-length bytes, varints, a response writer, and record batch (magic 2) decoding.
 */
final class KafkaWireProtocol {

    private KafkaWireProtocol() {}

    record RequestHeader(short apiKey, short apiVersion, int correlationId, String clientId) {}

    /** First flexible version per API key 0..47 (MAX_VALUE: never flexible); keys from 48 on are flexible from 0. */
    private static final short[] FIRST_FLEXIBLE = {
            9, 12, 6, 9, 4, 2, 6, 3, 8, 6, 3, 6, 4, 4, 4, 5, 3, Short.MAX_VALUE, 3, 5, 4, 2, 2, 4,
            3, 3, 3, 1, 3, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 0, Short.MAX_VALUE};

    static boolean isFlexible(short apiKey, short apiVersion) {
        if (apiKey < 0) return false;
        return apiVersion >= (apiKey < FIRST_FLEXIBLE.length ? FIRST_FLEXIBLE[apiKey] : 0);
    }

    /** Reads header v1, or v2 (with tagged fields) for flexible versions, leaving the buffer at the body. */
    static RequestHeader readRequestHeader(ByteBuffer buf) {
        short apiKey = buf.getShort();
        short apiVersion = buf.getShort();
        int correlationId = buf.getInt();
        String clientId = readString(buf);
        if (isFlexible(apiKey, apiVersion)) skipTaggedFields(buf);
        return new RequestHeader(apiKey, apiVersion, correlationId, clientId);
    }

    // ── Reading ──

    static String readString(ByteBuffer buf) {
        short len = buf.getShort();
        if (len < 0) return null;
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] readBytes(ByteBuffer buf) {
        int len = buf.getInt();
        if (len < 0) return null;
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    static int readUnsignedVarint(ByteBuffer buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift > 28) throw new IllegalArgumentException("varint too long");
        }
    }

    static int readVarint(ByteBuffer buf) {
        int raw = readUnsignedVarint(buf);
        return (raw >>> 1) ^ -(raw & 1);
    }

    static long readVarlong(ByteBuffer buf) {
        long raw = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.get();
            raw |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            if (shift > 63) throw new IllegalArgumentException("varlong too long");
        }
        return (raw >>> 1) ^ -(raw & 1);
    }

    static void skipTaggedFields(ByteBuffer buf) {
        int count = readUnsignedVarint(buf);
        for (int i = 0; i < count; i++) {
            readUnsignedVarint(buf); // tag
            int size = readUnsignedVarint(buf);
            buf.position(buf.position() + size);
        }
    }

    // ── Record batches (magic 2) ──

    record Record(long timestamp, byte[] key, byte[] value, Map<String, String> headers) {}

    record RecordBatch(long producerId, short producerEpoch, int baseSequence, boolean transactional,
                       List<Record> records) {}

    /** Compression codec ids of the batch attributes that this server reads: none, gzip, zstd. */
    static final int NONE = 0, GZIP = 1, ZSTD = 4;

    /**
     * Decodes every batch in a produce request's records field. Throws IllegalArgumentException on
     * a CRC-32C mismatch or a magic other than 2, and UnsupportedOperationException on a
     * compression codec other than none, gzip and zstd.
     */
    static List<RecordBatch> readRecordBatches(ByteBuffer records) {
        List<RecordBatch> batches = new ArrayList<>();
        while (records.remaining() >= 12) {
            records.getLong(); // base offset, assigned by the server
            int batchLength = records.getInt();
            if (batchLength < 49 || batchLength > records.remaining()) {
                throw new IllegalArgumentException("bad batch length " + batchLength);
            }
            ByteBuffer batch = records.slice(records.position(), batchLength);
            records.position(records.position() + batchLength);
            batch.getInt(); // partition leader epoch
            byte magic = batch.get();
            if (magic != 2) throw new IllegalArgumentException("record batch magic " + magic + " is not 2");
            int crc = batch.getInt();
            CRC32C crc32c = new CRC32C();
            crc32c.update(batch.slice(batch.position(), batch.remaining()));
            if ((int) crc32c.getValue() != crc) throw new IllegalArgumentException("record batch CRC-32C mismatch");
            short attributes = batch.getShort();
            batch.getInt(); // last offset delta
            long baseTimestamp = batch.getLong();
            batch.getLong(); // max timestamp
            long producerId = batch.getLong();
            short producerEpoch = batch.getShort();
            int baseSequence = batch.getInt();
            int count = batch.getInt();
            ByteBuffer body = switch (attributes & 0x07) {
                case NONE -> batch.slice();
                case GZIP -> decompress(batch, GZIP);
                case ZSTD -> decompress(batch, ZSTD);
                default -> throw new UnsupportedOperationException("compression codec " + (attributes & 0x07));
            };
            List<Record> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                readVarint(body); // record length
                body.get(); // attributes
                long timestamp = baseTimestamp + readVarlong(body);
                readVarint(body); // offset delta
                byte[] key = readVarBytes(body);
                byte[] value = readVarBytes(body);
                int headerCount = readVarint(body);
                Map<String, String> headers = new LinkedHashMap<>();
                for (int h = 0; h < headerCount; h++) {
                    String name = new String(readVarBytes(body), StandardCharsets.UTF_8);
                    byte[] v = readVarBytes(body);
                    headers.put(name, v != null ? new String(v, StandardCharsets.UTF_8) : null);
                }
                list.add(new Record(timestamp, key, value, headers));
            }
            batches.add(new RecordBatch(producerId, producerEpoch, baseSequence, (attributes & 0x10) != 0, list));
        }
        return batches;
    }

    private static byte[] readVarBytes(ByteBuffer buf) {
        int len = readVarint(buf);
        if (len < 0) return null;
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    private static ByteBuffer decompress(ByteBuffer compressed, int codec) {
        byte[] in = new byte[compressed.remaining()];
        compressed.get(in);
        try (InputStream s = codec == GZIP
                ? new GZIPInputStream(new ByteArrayInputStream(in))
                : new ZstdInputStream(new ByteArrayInputStream(in))) {
            return ByteBuffer.wrap(s.readAllBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot decompress record batch: " + e.getMessage(), e);
        }
    }

    // ── Writing ──

    /** Growable big-endian writer for response bodies. */
    static final class Writer {
        private ByteBuffer buf = ByteBuffer.allocate(256);

        private ByteBuffer room(int n) {
            if (buf.remaining() < n) {
                buf = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n))
                        .put(buf.flip());
            }
            return buf;
        }

        Writer i8(int v) { room(1).put((byte) v); return this; }
        Writer i16(int v) { room(2).putShort((short) v); return this; }
        Writer i32(int v) { room(4).putInt(v); return this; }
        Writer i64(long v) { room(8).putLong(v); return this; }
        Writer bool(boolean v) { return i8(v ? 1 : 0); }

        Writer str(String s) {
            if (s == null) return i16(-1);
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            i16(b.length);
            room(b.length).put(b);
            return this;
        }

        Writer bytes(byte[] b) {
            if (b == null) return i32(-1);
            i32(b.length);
            room(b.length).put(b);
            return this;
        }

        Writer uvarint(int v) {
            while ((v & ~0x7F) != 0) {
                i8((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            return i8(v);
        }

        byte[] toArray() { return Arrays.copyOf(buf.array(), buf.position()); }
    }
}
