/*
 * Reads a produce request in two steps. readProduceHeader consumes the header; fillInto then walks
 * the per-event descriptors, copying each payload from the block after them into a FlatEventBatch.
 * The ack encoder answers the producer.
 */
package com.cydato.core.protocol;

import com.cydato.core.engine.FlatEventBatch;

import java.nio.ByteBuffer;

/**
 * Produce request (opcode 1) body:
 * {@code [topic:str][routingSlot:i32][acks:i8][count:i32][payloadLen:i32]}, then per event
 * {@code [ts:i64][keyHash:i32][partition:i32][len:i32]}, then the events' payloads back to back
 * ({@code payloadLen} bytes). Ack (opcode 2): {@code [base:i64][count:i64]}.
 */
public final class FlatBatchCodec {

    private FlatBatchCodec() {}

    public record ProduceHeader(String topic, int routingSlot, byte acks, int count, int payloadLen) {}

    /** Reads the header of a produce frame positioned at the magic, leaving the buffer at the events. */
    public static ProduceHeader readProduceHeader(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new ProduceHeader(NativeFrame.getString(buf), buf.getInt(), buf.get(), buf.getInt(), buf.getInt());
    }

    /** Adds the request's events to the batch. */
    public static void fillInto(ByteBuffer buf, FlatEventBatch batch, int count, int payloadLen) {
        // Each descriptor is 20 bytes (8+4+4+4), and the product is a long so a huge count cannot
        // overflow. For count 2 and payloadLen 10, at least 50 bytes must remain.
        if (count < 0 || payloadLen < 0 || (long) count * 20 + payloadLen > buf.remaining()) {
            throw new IllegalArgumentException("produce body shorter than its header declares");
        }
        int payloadPos = buf.position() + count * 20;
        int payloadEnd = payloadPos + payloadLen;
        for (int i = 0; i < count; i++) {
            long ts = buf.getLong();
            int keyHash = buf.getInt();
            int partition = buf.getInt();
            int len = buf.getInt();
            // Rejects a negative length or one longer than the payload bytes not yet taken by
            // earlier events.
            if (len < 0 || len > payloadEnd - payloadPos) {
                throw new IllegalArgumentException("event payload runs past the declared payload length");
            }
            byte[] payload = new byte[len];
            // Absolute get: the position stays on the descriptors while payloadPos walks the
            // payload block.
            buf.get(payloadPos, payload);
            payloadPos += len;
            batch.add(ts, keyHash, partition, payload);
        }
        // Leaves the buffer just past the payload block.
        buf.position(payloadEnd);
    }

    public static byte[] encodeProduceAck(long base, long count) {
        return NativeFrame.response(2, 16).putLong(base).putLong(count).array();
    }
}
