/*
 * Checks StreamFlowProtocol framing through a stub ProtocolAdapter whose own conversion methods
 * return null. Only the interface's frame methods are exercised, with a round trip, a flipped bit
 * and damaged headers.
 */
package com.cydato.connect.protocol;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StreamFlowProtocolTest {

    final ProtocolAdapter adapter = new ProtocolAdapter() {
        public String protocolName() { return "test"; }
        public SourceRecord fromExternalFrame(byte[] raw, Map<String, Object> ctx) { return null; }
        public byte[] toExternalFrame(SinkRecord record, Map<String, Object> ctx) { return null; }
    };

    @Test
    void framesRoundTripAndACorruptedPayloadIsRejectedByItsCrc() {
        // A frame is FRAME_OVERHEAD bytes plus the payload, here 5 bytes for "hello".
        byte[] frame = adapter.toStreamFlowFrame(new SourceRecord("t", null, "hello".getBytes(), null, null, null, 0));
        assertEquals(StreamFlowProtocol.FRAME_OVERHEAD + 5, frame.length);
        assertArrayEquals("hello".getBytes(), adapter.fromStreamFlowFrame(frame, "in").value());
        // One flipped bit makes the CRC disagree, and the adapter reports it as
        // ProtocolConversionException.
        frame[10] ^= 1;
        assertThrows(ProtocolAdapter.ProtocolConversionException.class, () -> adapter.fromStreamFlowFrame(frame, "in"));
        // Called directly, decodeFrame rejects a frame whose first byte changed, and also a 5-byte
        // array, with IllegalArgumentException.
        frame[0] = 'X';
        assertThrows(IllegalArgumentException.class, () -> StreamFlowProtocol.decodeFrame(frame));
        assertThrows(IllegalArgumentException.class, () -> StreamFlowProtocol.decodeFrame(new byte[5]));
    }
}
