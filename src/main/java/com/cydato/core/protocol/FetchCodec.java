/*
 * Decodes fetch requests and encodes the events read for them into one response frame, sized
 * exactly before any byte is written.
 */
package com.cydato.core.protocol;

import com.cydato.common.event.StreamEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetch request (opcode 3) body {@code [topic:str][partition:i32][fetchOffset:i64][maxRecords:i32]};
 * response (opcode 4) as RawNativeFetchTranscoder writes it: {@code [count:i32][next:i64]}, then per
 * record {@code [off:i64][ts:i64][keyLen:i32, -1 = null][key][len:i32][payload]}.
 */
public final class FetchCodec {

    private FetchCodec() {}

    public record FetchRequest(String topic, int partition, long fetchOffset, int maxRecords) {}

    public static FetchRequest decodeFetchBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        // Arguments are evaluated left to right, matching the body layout.
        return new FetchRequest(NativeFrame.getString(buf), buf.getInt(), buf.getLong(), buf.getInt());
    }

    public static byte[] encodeFetchResponse(List<StreamEvent> events, long nextOffset) {
        List<byte[]> keys = new ArrayList<>(events.size());
        // 12 bytes of count and next offset. Each record then adds 8 offset + 8 timestamp + 4 key
        // length + key + 4 payload length + payload, e.g. 28 bytes for key "k" and a 3-byte
        // payload.
        int bodyLen = 12;
        for (StreamEvent e : events) {
            // Encoded keys are kept so the write pass does not encode them again.
            byte[] key = NativeFrame.utf8(e.getKey());
            keys.add(key);
            bodyLen += 8 + 8 + 4 + key.length + 4 + e.payloadDirect().length;
        }
        ByteBuffer out = NativeFrame.response(4, bodyLen).putInt(events.size()).putLong(nextOffset);
        for (int i = 0; i < events.size(); i++) {
            StreamEvent e = events.get(i);
            byte[] key = keys.get(i);
            out.putLong(e.getOffset()).putLong(e.getTimestampEpochMillis());
            // As in the raw path, an empty key and a missing key are both sent as null.
            if (key.length > 0) out.putInt(key.length).put(key);
            else out.putInt(-1);
            out.putInt(e.payloadDirect().length).put(e.payloadDirect());
        }
        return out.array();
    }
}
