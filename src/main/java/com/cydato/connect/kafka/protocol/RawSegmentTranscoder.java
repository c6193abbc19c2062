package com.cydato.connect.kafka.protocol;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Transcodes raw segment bytes into Kafka message sets made of legacy
 * (magic = 1) messages.
 *
 * <p>Two input framings are understood: single records prefixed by their
 * length, and segment batches prefixed by one of the batch magic values.</p>
 *
 * <h3>Output layout (per event):</h3>
 * <pre>
 * [offset:8][messageSize:4][crc:4][magic:1][attributes:1][timestamp:8][keyLen:4][key][valueLen:4][value]
 * </pre>
 * A key or value length of -1 marks a null key or value.
 */
public final class RawSegmentTranscoder {

    /**
     * Record format version expected for length-prefixed records.
     */
    private static final byte FORMAT_VERSION = 1;

    /**
     * Magic values ("SF02", "SF03", "SF04") that identify a segment batch frame.
     */
    private static final int BATCH_V2_MAGIC = 0x53463032;
    private static final int BATCH_V3_MAGIC = 0x53463033;
    private static final int BATCH_V4_MAGIC = 0x53463034;

    private static final int BATCH_V3_CRC_SIZE = 4;
    
    /**
     * Static-only utility; every method is static and takes its buffers as arguments.
     */
    private RawSegmentTranscoder() {}
    
    /**
     * ThreadLocal CRC-32 calculator to avoid allocations in hot path.
     */
    private static final ThreadLocal<CRC32> CRC_TL = ThreadLocal.withInitial(CRC32::new);
    
    /**
     * Transcode raw segment bytes to Kafka message set format.
     * 
     * <p>Input: raw segment bytes, either batch frames or records laid out as
     * [recordLen:4][version:1][reqIdLen:2][reqId][topicLen:2][topic][typeLen:2][type][keyLen:2][key][payloadLen:4][payload][timestamp:8][crc:4][offset:8]</p>
     * 
     * <p>Output: one Kafka message (magic = 1) per event</p>
     * 
     * @param rawData Input buffer containing raw segment data
     * @param baseOffset Offset used for the first record that carries no offset of its own
     * @param maxBytes Maximum bytes to produce in output
     * @param dest Destination buffer (caller-allocated or from pool)
     * @return Number of bytes written to dest, or -1 if the first record has an unsupported version
     */
    public static int transcode(ByteBuffer rawData, long baseOffset, int maxBytes, ByteBuffer dest) {
        // One CRC32 per thread, reset before every message, so concurrent transcode calls never
        // share checksum state.
        CRC32 crc32 = CRC_TL.get();
        
        int totalWritten = 0;
        long expectedOffset = baseOffset;
        // Single-element array used as an out-parameter: transcodeBatchV2 sets it when it stopped
        // before the end of a batch.
        boolean[] partial = new boolean[1];
        
        // Five bytes is the smallest useful prefix: the 4-byte length or magic plus a record's
        // version byte. Fewer trailing bytes are left unread in rawData.
        while (rawData.remaining() >= 5) {
            int recordStart = rawData.position();

            // Peek first 4 bytes to determine format
            int firstInt = rawData.getInt();

            // The first int is compared with the batch magics before it is used as a length, so a
            // record whose length equals one of these values is read as a batch.
            if (firstInt == BATCH_V2_MAGIC || firstInt == BATCH_V3_MAGIC || firstInt == BATCH_V4_MAGIC) {
                // Segment-framed batch — transcoded event by event
                boolean callerEmpty = (totalWritten == 0);
                int batchWritten = transcodeBatchV2(rawData, recordStart, maxBytes - totalWritten, dest, crc32,
                        callerEmpty, partial);
                // Negative means the batch is incomplete or its header is malformed. rawData is
                // rewound to the magic so a later call can retry with more bytes.
                if (batchWritten < 0) {
                    rawData.position(recordStart);
                    break;
                }
                totalWritten += batchWritten;
                if (partial[0]) {
                    break;
                }
                // Records that follow a batch and carry no offset of their own are emitted with
                // offset -1.
                expectedOffset = -1L;
            } else {
                int recordLen = firstInt;
                // A non-positive or not yet complete record is left in rawData, rewound to its
                // length prefix.
                if (recordLen <= 0 || rawData.remaining() < recordLen) {
                    rawData.position(recordStart);
                    break;
                }

                // Read record header
                int recordDataStart = rawData.position();
                int recordEnd = recordDataStart + recordLen;
                byte version = rawData.get();
                // rawData is rewound to this record. The result is -1 only when nothing was
                // written; otherwise the frames already written are returned.
                if (version != FORMAT_VERSION) {
                    rawData.position(recordStart);
                    return totalWritten > 0 ? totalWritten : -1;
                }
                // Every check also covers the next length field. For example, reqIdLen + 2 covers
                // the request id and the 2-byte topic length that follows it.
                if (!fits(rawData, recordEnd, 2L)) {
                    rawData.position(recordStart);
                    break;
                }
                // Short length fields are unsigned, 0 to 65535.
                int reqIdLen = rawData.getShort() & 0xFFFF;
                if (!fits(rawData, recordEnd, reqIdLen + 2L)) {
                    rawData.position(recordStart);
                    break;
                }
                rawData.position(rawData.position() + reqIdLen); // Skip requestId
                int topicLen = rawData.getShort() & 0xFFFF;
                if (!fits(rawData, recordEnd, topicLen + 2L)) {
                    rawData.position(recordStart);
                    break;
                }
                rawData.position(rawData.position() + topicLen); // Skip topic
                int eventTypeLen = rawData.getShort() & 0xFFFF;
                if (!fits(rawData, recordEnd, eventTypeLen + 2L)) {
                    rawData.position(recordStart);
                    break;
                }
                rawData.position(rawData.position() + eventTypeLen); // Skip eventType
                int keyLen = rawData.getShort() & 0xFFFF;
                // Covers the key bytes plus the 4-byte payload length.
                if (!fits(rawData, recordEnd, keyLen + 4L)) {
                    rawData.position(recordStart);
                    break;
                }
                int keyDataStart = rawData.position();
                rawData.position(rawData.position() + keyLen); // Skip key data
                int payloadLen = rawData.getInt();
                // 20 = timestamp 8 + stored CRC 4 + offset 8 after the payload.
                if (payloadLen < 0 || !fits(rawData, recordEnd, payloadLen + 20L)) {
                    rawData.position(recordStart);
                    break;
                }
                int payloadStart = rawData.position();
                rawData.position(rawData.position() + payloadLen); // Skip payload data
                long timestamp = rawData.getLong();
                @SuppressWarnings("unused")
                int storedCrc = rawData.getInt();
                long offset = rawData.getLong();

                // Moves to the end declared by recordLen, so any bytes after the offset field
                // inside the record are skipped.
                rawData.position(recordDataStart + recordLen);

                // A negative stored offset means none: use baseOffset for the first such record,
                // else the previous offset + 1.
                long effectiveOffset = offset >= 0 ? offset : expectedOffset;
                int keyDataLen = keyLen > 0 ? keyLen : 0;
                // 14 = magic 1 + attributes 1 + timestamp 8 + key length 4. For example, key 3 and
                // payload 10 give body 31, messageSize 35 and frameSize 47.
                int messageBodySize = 14 + keyDataLen + 4 + payloadLen;
                int messageSize = 4 + messageBodySize;
                int frameSize = 8 + 4 + messageSize;

                // maxBytes is soft for the first frame: one frame is written even if larger, as
                // long as dest has room.
                if (totalWritten > 0 && totalWritten + frameSize > maxBytes) {
                    break;
                }
                if (dest.remaining() < frameSize) {
                    break;
                }

                dest.putLong(effectiveOffset);
                dest.putInt(messageSize);
                int crcPos = dest.position();
                dest.putInt(0);              // CRC placeholder
                dest.put((byte) 1);          // magic = 1
                dest.put((byte) 0);          // attributes = 0
                dest.putLong(timestamp);

                // An empty key is emitted as a null key (-1). The payload below follows the same
                // rule.
                if (keyLen > 0) {
                    dest.putInt(keyDataLen);
                    int saved = rawData.position();
                    rawData.position(keyDataStart);
                    if (rawData.hasArray() && dest.hasArray()) {
                        System.arraycopy(rawData.array(), rawData.arrayOffset() + keyDataStart,
                                dest.array(), dest.arrayOffset() + dest.position(), keyDataLen);
                        dest.position(dest.position() + keyDataLen);
                    } else {
                        // slice() starts at keyDataStart, which was just set, and the limit makes
                        // put copy exactly the key.
                        ByteBuffer keySlice = rawData.slice();
                        keySlice.limit(keyDataLen);
                        dest.put(keySlice);
                    }
                    // Restores the record-end position set above.
                    rawData.position(saved);
                } else {
                    dest.putInt(-1);
                }

                if (payloadLen > 0) {
                    dest.putInt(payloadLen);
                    int saved = rawData.position();
                    rawData.position(payloadStart);
                    if (rawData.hasArray() && dest.hasArray()) {
                        System.arraycopy(rawData.array(), rawData.arrayOffset() + payloadStart,
                                dest.array(), dest.arrayOffset() + dest.position(), payloadLen);
                        dest.position(dest.position() + payloadLen);
                    } else {
                        ByteBuffer payloadSlice = rawData.slice();
                        payloadSlice.limit(payloadLen);
                        dest.put(payloadSlice);
                    }
                    rawData.position(saved);
                } else {
                    dest.putInt(-1);
                }

                crc32.reset();
                // The CRC covers everything after the CRC field, magic through value:
                // messageBodySize bytes. dest.array() requires dest to be array-backed here.
                crc32.update(dest.array(), dest.arrayOffset() + crcPos + 4, messageBodySize);
                // Absolute put, so dest's position stays at the end of the frame.
                dest.putInt(crcPos, (int) crc32.getValue());

                totalWritten += frameSize;
                expectedOffset = effectiveOffset + 1;
            }
        }
        
        return totalWritten;
    }
    
    /**
     * Transcode a segment batch event by event. The batch magic has already been
     * read; {@code batchStart} is the position of that magic.
     *
     * <p>Batch layout after the magic:
     * [totalBatchSize:4][topicLen:2][topic][typeLen:2][type][int:4][eventCount:4]
     * followed by events [payloadLen:4][payload][timestamp:8][offset:8].</p>
     *
     * @return bytes written, or -1 if the batch is not fully available in rawData
     *         or its header does not fit inside the batch;
     *         {@code partial[0]} is set when not every event of the batch was written
     */
    private static int transcodeBatchV2(ByteBuffer rawData, int batchStart, int maxBytes,
                                        ByteBuffer dest, CRC32 crc32, boolean callerEmpty, boolean[] partial) {
        // Cleared at entry so a flag from an earlier batch cannot carry over.
        partial[0] = false;
        if (rawData.remaining() < 4) {
            partial[0] = true;
            return -1;
        }
        int totalBatchSize = rawData.getInt();
        // totalBatchSize counts from the magic; magic and size are already consumed
        int dataNeeded = totalBatchSize - 8;
        // 20 is the smallest header: magic 4, size 4, topicLen 2, typeLen 2, the int 4, eventCount
        // 4.
        if (totalBatchSize < 20 || rawData.remaining() < dataNeeded) {
            partial[0] = true;
            return -1;
        }
        int batchEnd = batchStart + totalBatchSize;
        int topicLen = rawData.getShort() & 0xFFFF;
        if (!fits(rawData, batchEnd, topicLen + 2L)) {
            partial[0] = true;
            return -1;
        }
        rawData.position(rawData.position() + topicLen); // Skip topic
        int eventTypeLen = rawData.getShort() & 0xFFFF;
        // Covers the type bytes plus the 4-byte int and the 4-byte eventCount.
        if (!fits(rawData, batchEnd, eventTypeLen + 8L)) {
            partial[0] = true;
            return -1;
        }
        rawData.position(rawData.position() + eventTypeLen); // Skip eventType
        rawData.getInt();
        int eventCount = rawData.getInt();
        // A negative count is treated as malformed; the caller rewinds to the magic.
        if (eventCount < 0) {
            partial[0] = true;
            return -1;
        }
        int eventsRegionStart = rawData.position();

        // Each event grows by 14 bytes when framed as a Kafka message
        long wholeKafkaBytes = batchEnd - eventsRegionStart + 14L * eventCount;
        // A batch is written whole or not at all unless it is the first output. Otherwise rawData
        // is rewound to the magic and 0 is returned with partial set.
        if (!callerEmpty && wholeKafkaBytes > maxBytes) {
            rawData.position(batchStart);
            partial[0] = true;
            return 0;
        }

        int totalWritten = 0;
        int eventsWritten = 0;
        // 20 is the smallest event (empty payload). The loop also stops at batchEnd even if
        // eventCount claims more events.
        for (int i = 0; i < eventCount && batchEnd - rawData.position() >= 20; i++) {
            int eventStart = rawData.position();
            int payloadLen = rawData.getInt();
            int payloadStart = rawData.position();
            // 16 = timestamp 8 + offset 8 after the payload.
            if (payloadLen < 0 || !fits(rawData, batchEnd, payloadLen + 16L)) {
                break;
            }
            rawData.position(payloadStart + payloadLen);
            long timestamp = rawData.getLong();
            long offset = rawData.getLong();

            // 18 = magic 1 + attributes 1 + timestamp 8 + key length 4 + value length 4.
            int messageBodySize = 18 + payloadLen;
            int messageSize = 4 + messageBodySize;
            int frameSize = 8 + 4 + messageSize;
            // Rewinds to the batch magic so the next call reads the batch header again. Frames
            // already written stay in dest.
            if (dest.remaining() < frameSize) {
                rawData.position(batchStart);
                partial[0] = true;
                break;
            }

            dest.putLong(offset);
            dest.putInt(messageSize);
            int crcPos = dest.position();
            dest.putInt(0);              // CRC placeholder
            dest.put((byte) 1);          // magic = 1
            dest.put((byte) 0);          // attributes = 0
            dest.putLong(timestamp);
            dest.putInt(-1);             // null key
            // Here an empty payload is written as length 0, not -1 as in the record path.
            dest.putInt(payloadLen);
            if (payloadLen > 0 && rawData.hasArray() && dest.hasArray()) {
                System.arraycopy(rawData.array(), rawData.arrayOffset() + payloadStart,
                        dest.array(), dest.arrayOffset() + dest.position(), payloadLen);
                dest.position(dest.position() + payloadLen);
            } else if (payloadLen > 0) {
                int saved = rawData.position();
                rawData.position(payloadStart);
                for (int b = 0; b < payloadLen; b++) {
                    dest.put(rawData.get());
                }
                rawData.position(saved);
            }

            crc32.reset();
            crc32.update(dest.array(), dest.arrayOffset() + crcPos + 4, messageBodySize);
            dest.putInt(crcPos, (int) crc32.getValue());

            totalWritten += frameSize;
            eventsWritten++;
        }

        // After a full batch, rawData jumps to the declared batch end, skipping any bytes after
        // the last event.
        if (eventsWritten < eventCount) {
            partial[0] = true;
        } else {
            rawData.position(batchStart + totalBatchSize);
        }
        return totalWritten;
    }
    
    /**
     * True when len is non-negative and fits between the position and end. Long arithmetic keeps
     * len + field sizes from overflowing int.
     */
    private static boolean fits(ByteBuffer buf, int end, long len) {
        return len >= 0 && len <= (long) end - buf.position();
    }

    /**
     * Estimate the output size of a transcoded record.
     *
     * @param recordLen Length field read from the record header
     * @return Estimated output size, or -1 if recordLen is not positive
     */
    public static int estimateKafkaFrameSize(int recordLen) {
        if (recordLen <= 0) {
            return -1;
        }
        // Uses only the record length; transcode computes the exact frame size from the parsed key
        // and payload lengths.
        return recordLen + 30;
    }
}
