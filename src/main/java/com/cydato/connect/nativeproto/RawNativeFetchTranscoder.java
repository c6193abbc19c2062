package com.cydato.connect.nativeproto;

import java.nio.ByteBuffer;

/**
 * Converts raw stored record bytes into the NATIVE_FETCH_RESPONSE frame format so the
 * plugin worker can use the same parsing path for both fast and normal fetch modes.
 *
 * <p>Input (what we receive), a sequence of entries of either form:
 * <ul>
 *   <li>Single record: {@code [record_len:i32][version=1:u8][id_len:u16][id][topic_len:u16][topic]}
 *       {@code [type_len:u16][type][key_len:u16][key bytes][payload_len:i32][payload bytes]}
 *       {@code [timestamp_ms:i64][skipped:i32][offset:i64]}</li>
 *   <li>Batch (any of the three batch magics):
 *       {@code [magic:i32][total_batch_size:i32][topic_len:u16][topic][type_len:u16][type]}
 *       {@code [skipped:i32][event_count:i32]}
 *       per event: {@code [payload_len:i32][payload bytes][timestamp_ms:i64][offset:i64]}</li>
 * </ul>
 *
 * <p>Output frame (what we produce):
 * <pre>
 *   [frame_len:i32][magic:i32][format_version=1:u8][type=4:u8]
 *   [record_count M:i32][next_offset:i64]
 *   per record:
 *     [offset:i64][timestamp_ms:i64]
 *     [key_len:i32][key bytes]   (key_len=-1 means null key)
 *     [payload_len:i32][payload bytes]
 * </pre>
 *
 * <p>Only records with offset &gt;= fetchOffset are included. If no record is emitted,
 * returns null.
 */
final class RawNativeFetchTranscoder {

    private static final byte FORMAT_VERSION  = 1;
    private static final int  BATCH_V2_MAGIC  = 0x53463032;
    private static final int  BATCH_V3_MAGIC  = 0x53463033;
    private static final int  BATCH_V4_MAGIC  = 0x53463034;

    private RawNativeFetchTranscoder() {}

    record Result(byte[] frame, long nextOffset) {}

    /**
     * Transcodes raw stored-record bytes into a NATIVE_FETCH_RESPONSE frame.
     *
     * @param raw          positioned at the first stored entry
     * @param fetchOffset  seek offset — records with offset &lt; this are excluded
     * @param maxRecords   cap on records in the output
     * @param maxBytes     soft cap on total body bytes in the output
     * @return             complete frame bytes with the next offset, or null if no records
     *                     were emitted
     */
    static Result transcode(ByteBuffer raw, long fetchOffset, int maxRecords, int maxBytes) {
        // The body buffer gets 64 bytes beyond the cap, with at least 64 for the cap itself. The
        // loop only checks the cap before a record, so the last record may run past maxBytes. It
        // is still written only if it fits this buffer.
        ByteBuffer body = ByteBuffer.allocate(Math.max(maxBytes, 64) + 64);
        State state = new State(fetchOffset);
        // Five bytes is the smallest useful entry: a 4-byte length or magic, plus the version byte
        // of a single record.
        while (raw.remaining() >= 5 && state.count < maxRecords && body.position() < maxBytes) {
            int recordStart = raw.position();
            // The absolute read leaves the position unchanged, so the same int can be treated as
            // either a batch magic or a record length.
            int firstInt = raw.getInt(recordStart);
            if (firstInt == BATCH_V2_MAGIC || firstInt == BATCH_V3_MAGIC || firstInt == BATCH_V4_MAGIC) {
                // A malformed batch header ends the whole scan rather than being re-read as a
                // single record.
                if (transcodeBatchV2(raw, recordStart, body, maxRecords, fetchOffset, state)) continue;
                break;
            }

            int recordDataLen = firstInt;
            // A record length must be positive and fit in the bytes after its own 4-byte prefix.
            // Anything else is treated as a truncated or corrupt tail, and the scan stops.
            if (recordDataLen <= 0 || recordDataLen > raw.remaining() - 4) break;

            int recordDataStart = recordStart + 4; // points just past the 4-byte length prefix
            int recordEnd = recordDataStart + recordDataLen;
            raw.position(recordDataStart);

            byte version = raw.get();
            if (version != FORMAT_VERSION) break;

            // id/topic/type are not needed here; advance past them without allocating strings.
            if (!fits(raw, recordEnd, 2)) break;
            int idLen = raw.getShort() & 0xFFFF;
            if (!fits(raw, recordEnd, idLen + 2)) break;
            raw.position(raw.position() + idLen);
            int topicLen = raw.getShort() & 0xFFFF;
            if (!fits(raw, recordEnd, topicLen + 2)) break;
            raw.position(raw.position() + topicLen);
            int typeLen = raw.getShort() & 0xFFFF;
            if (!fits(raw, recordEnd, typeLen + 2)) break;
            raw.position(raw.position() + typeLen);
            int keyLen = raw.getShort() & 0xFFFF;
            // This also reserves the 4 bytes of payload_len that follow the key.
            if (!fits(raw, recordEnd, keyLen + 4)) break;
            int keyStart = raw.position();
            raw.position(keyStart + keyLen);
            int payloadLen = raw.getInt();
            // The 20 bytes are the trailing timestamp (8), skipped (4) and offset (8), which must
            // still fit after the payload.
            if (payloadLen < 0 || payloadLen > recordEnd - raw.position() - 20) break;
            int payloadStart = raw.position();
            raw.position(payloadStart + payloadLen);

            long producedAtMs   = raw.getLong();
            // The skipped count is read only to move past it.
            raw.getInt();
            long consumerOffset = raw.getLong();

            // Advance past the whole record (in case we skip it due to offset filter).
            raw.position(recordDataStart + recordDataLen);

            // A negative stored offset means the record carries none; use the running offset.
            long emitOffset = consumerOffset >= 0 ? consumerOffset : state.nextOffset;
            // Filtered records still advance the running offset. A later record with a negative
            // stored offset inherits it.
            if (emitOffset < fetchOffset) {
                state.nextOffset = emitOffset + 1;
                continue;
            }
            // Only whole records are written. A key of length zero is emitted as -1, so it adds no
            // key bytes here.
            if (body.remaining() < 8 + 8 + 4 + (keyLen > 0 ? keyLen : 0) + 4 + payloadLen) break;

            body.putLong(emitOffset);
            body.putLong(producedAtMs);
            // An empty key and a missing key both come out as a null key.
            if (keyLen > 0) {
                body.putInt(keyLen);
                putSlice(body, raw, keyStart, keyLen);
            } else {
                body.putInt(-1); // null key sentinel
            }
            body.putInt(payloadLen);
            if (payloadLen > 0) putSlice(body, raw, payloadStart, payloadLen);
            state.count++;
            state.nextOffset = emitOffset + 1;
        }

        // If nothing was emitted the result is null, even when filtered records moved nextOffset.
        if (state.count == 0) return null;

        body.flip();
        // frameLen excludes its own 4-byte prefix. For example, 100 body bytes give bodyLen 112,
        // frameLen 118 and a 122-byte array.
        int bodyLen  = 12 + body.remaining(); // count + nextOffset + records
        int frameLen = 6 + bodyLen;           // magic + version + type + body
        ByteBuffer out = ByteBuffer.allocate(4 + frameLen);
        out.putInt(frameLen);                          // outer frame length
        out.putInt(0x53464431);                        // frame magic
        out.put((byte) 1);                             // format version
        out.put((byte) 4);                             // type = NATIVE_FETCH_RESPONSE
        out.putInt(state.count);
        out.putLong(state.nextOffset);
        out.put(body);
        return new Result(out.array(), state.nextOffset);
    }

    /**
     * This state is shared by single records and batches, so the count and running offset
     * accumulate across both entry forms.
     */
    private static final class State {
        int count = 0;
        long nextOffset;

        State(long fetchOffset) {
            this.nextOffset = fetchOffset;
        }
    }

    /**
     * Returns false for an invalid header, with raw left mid-header, or when the body is full, which
     * ends the whole scan. On true, raw sits at the
     * batch end. Events not emitted because of maxRecords or a full body are skipped for this
     * call.
     */
    private static boolean transcodeBatchV2(ByteBuffer raw,
                                            int batchStart,
                                            ByteBuffer body,
                                            int maxRecords,
                                            long fetchOffset,
                                            State state) {
        raw.position(batchStart + 4); // skip magic
        if (raw.remaining() < 4) return false;
        int totalBatchSize = raw.getInt();
        // The batch size counts from the magic itself and must lie within the buffer limit.
        if (totalBatchSize <= 0 || totalBatchSize > raw.limit() - batchStart) return false;
        int batchEnd = batchStart + totalBatchSize;

        if (!fits(raw, batchEnd, 2)) return false;
        int topicLen = raw.getShort() & 0xFFFF;
        if (!fits(raw, batchEnd, topicLen + 2)) return false;
        raw.position(raw.position() + topicLen);

        int eventTypeLen = raw.getShort() & 0xFFFF;
        // The extra 8 bytes cover the skipped and event_count ints read just below.
        if (!fits(raw, batchEnd, eventTypeLen + 8)) return false;
        raw.position(raw.position() + eventTypeLen);

        raw.getInt();
        int eventCount = raw.getInt();

        // 20 bytes is the smallest event, one with an empty payload. The loop is bounded by the
        // bytes left, not only by eventCount.
        for (int i = 0; i < eventCount && state.count < maxRecords && batchEnd - raw.position() >= 4 + 8 + 8; i++) {
            int payloadLen   = raw.getInt();
            int payloadStart = raw.position();
            // The 16 bytes are the timestamp and offset that follow the payload.
            if (payloadLen < 0 || payloadLen > batchEnd - payloadStart - 16) break;
            raw.position(payloadStart + payloadLen);
            long producedAtMs = raw.getLong();
            long consumerOffset = raw.getLong();

            // Batch events always carry their own offset. Unlike single records, no running-offset
            // substitution is made.
            if (consumerOffset < fetchOffset) {
                state.nextOffset = consumerOffset + 1;
                continue;
            }
            if (body.remaining() < 8 + 8 + 4 + 4 + payloadLen) return false;
            body.putLong(consumerOffset);
            body.putLong(producedAtMs);
            body.putInt(-1); // batch events carry no key
            body.putInt(payloadLen);
            if (payloadLen > 0) putSlice(body, raw, payloadStart, payloadLen);
            state.count++;
            state.nextOffset = consumerOffset + 1;
        }

        // This skips any unread events or trailing bytes inside the batch.
        raw.position(batchStart + totalBatchSize);
        return true;
    }

    private static boolean fits(ByteBuffer raw, int end, int len) {
        // A position already past end makes the right side negative, so the check fails.
        return len >= 0 && len <= end - raw.position();
    }

    /**
     * Both paths read from an absolute start and leave src's position as it was. dest space is
     * checked by the callers.
     */
    private static void putSlice(ByteBuffer dest, ByteBuffer src, int start, int len) {
        // Fast path for array-backed buffers; otherwise copy byte by byte.
        if (src.hasArray() && dest.hasArray()) {
            // arrayOffset is needed for buffers that are slices of a larger array.
            int srcBase = src.arrayOffset() + start;
            int dstBase = dest.arrayOffset() + dest.position();
            System.arraycopy(src.array(), srcBase, dest.array(), dstBase, len);
            dest.position(dest.position() + len);
        } else {
            int saved = src.position();
            src.position(start);
            for (int i = 0; i < len; i++) dest.put(src.get());
            src.position(saved);
        }
    }

}
