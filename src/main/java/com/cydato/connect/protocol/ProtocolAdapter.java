/*
 * Contract for converting between an external wire protocol and connector records. Its defaults
 * wrap a source record's bytes in a StreamFlow EVENT frame and turn a StreamFlow frame back into a
 * sink record for a given topic.
 */
package com.cydato.connect.protocol;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.util.Map;

public interface ProtocolAdapter {
    String protocolName();

    SourceRecord fromExternalFrame(byte[] rawFrame, Map<String, Object> sessionContext);

    byte[] toExternalFrame(SinkRecord record, Map<String, Object> sessionContext);

    default byte[] toStreamFlowFrame(SourceRecord record) {
        // A null value becomes an empty payload, giving a 13-byte frame.
        byte[] payload = record.value() != null ? record.value() : new byte[0];
        return StreamFlowProtocol.encodeFrame(StreamFlowProtocol.FrameType.EVENT, payload);
    }

    default SinkRecord fromStreamFlowFrame(byte[] frame, String targetTopic) {
        // Bad magic, an unknown type or a bad length throw IllegalArgumentException from
        // decodeFrame, and only a CRC mismatch becomes ProtocolConversionException.
        var decoded = StreamFlowProtocol.decodeFrame(frame);
        if (!decoded.isValid()) {
            throw new ProtocolConversionException("CRC validation failed");
        }
        // The timestamp is the decode time, not anything carried in the frame.
        return new SinkRecord(
            targetTopic, 0, null, decoded.payload(),
            Map.of(), 0L, System.currentTimeMillis());
    }

    class ProtocolConversionException extends RuntimeException {
        public ProtocolConversionException(String message) { super(message); }
        public ProtocolConversionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
