/*
 * Round-trips one record through JsonRecordConverter: a SourceRecord becomes a StreamEvent, which
 * is stamped with a partition and offset, and that stored event is turned into a SinkRecord and
 * back into a SourceRecord.
 */
package com.cydato.connect.converter;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class JsonRecordConverterTest {

    final JsonRecordConverter converter = new JsonRecordConverter();

    @Test
    void sourceRecordBecomesAnEventAndAnEventBecomesSinkAndSourceRecords() {
        // The value is topic, key, payload, headers carrying sf.event.type, two empty maps and
        // timestamp 99.
        SourceRecord in = new SourceRecord("orders", "k1", "{\"a\":1}".getBytes(),
                Map.of("sf.event.type", "order.created"), Map.of(), Map.of(), 99L);
        StreamEvent event = converter.toStreamEvent(in);
        assertEquals("order.created", event.getType());
        assertEquals("k1", event.getKey());
        assertEquals(99L, event.getTimestampEpochMillis());
        // Each conversion assigns a fresh event id, so two conversions of the same record differ.
        assertNotEquals(event.getId(), converter.toStreamEvent(in).getId());

        // withPosition(2, 17) places the event at partition 2, offset 17.
        StreamEvent stored = event.withPosition(2, 17);
        SinkRecord sink = converter.toSinkRecord(stored, "out", 2);
        assertEquals("out", sink.topic());
        assertEquals(17, sink.offset());
        // The sink record takes its offset from the position and carries the event id in the
        // sf.event.id header.
        assertEquals(event.getId(), sink.headers().get("sf.event.id"));
        SourceRecord back = converter.toSourceRecord(stored);
        // The source partition map is built from the event's original topic, not from the sink
        // topic "out". The offset map pairs offset 17 with the timestamp 99.
        assertEquals(Map.of("topic", "orders", "partition", 2), back.sourcePartition());
        assertEquals(Map.of("offset", 17L, "timestamp", 99L), back.sourceOffset());
        assertEquals("{\"a\":1}", new String(back.value()));
    }
}
