package com.cydato.core.engine;

import com.cydato.common.event.EventPublisher.EventMetadata;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InProcessEventBusTest {

    static StreamEvent event(String topic, String key, String payload) {
        return StreamEvent.builder().topic(topic).key(key).payload(payload.getBytes()).build();
    }

    @Test
    void eventsWithOneKeyKeepTheirOrderInOnePartitionAndReachEverySubscriber() throws Exception {
        InProcessEventBus bus = new InProcessEventBus(4);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        bus.subscribe("t", e -> first.add(new String(e.payloadDirect())));
        bus.subscribe("t", e -> second.add(e.getPartition() + ":" + e.getOffset()));
        bus.subscribe("other", e -> first.add("wrong topic"));

        EventMetadata m0 = bus.publish(event("t", "user-1", "a")).get();
        EventMetadata m1 = bus.publish(event("t", "user-1", "b")).get();
        assertEquals(m0.partition(), m1.partition());
        assertEquals(List.of(0L, 1L), List.of(m0.offset(), m1.offset()));
        assertEquals(List.of("a", "b"), first);
        assertEquals(List.of(m0.partition() + ":0", m0.partition() + ":1"), second);
        assertEquals(List.of("a", "b"), bus.read("t", m0.partition(), 0, 10).stream()
                .map(e -> new String(e.payloadDirect())).toList());
        assertEquals(1, bus.getLatestOffset("t", m0.partition()));
        assertEquals(-1, bus.getLatestOffset("t", (m0.partition() + 1) % 4));

        bus.unsubscribe("t");
        bus.publish(event("t", "user-1", "c"));
        assertEquals(2, first.size());
    }

    @Test
    void aFlatBatchIsStoredByEachEventsPartitionAndDelivered() {
        InProcessEventBus bus = new InProcessEventBus(2);
        List<StreamEvent> delivered = new ArrayList<>();
        bus.subscribe("flat", delivered::add);
        FlatEventBatch batch = new FlatEventBatch(1, 1); // grows as events are added
        batch.add(10L, 0, 1, "x".getBytes());
        batch.add(11L, 0, 0, "yy".getBytes());
        batch.add(12L, 0, 1, "zzz".getBytes());
        assertEquals(3, bus.publishFlatBatch(batch, "flat"));
        assertEquals(List.of("x", "zzz"), bus.read("flat", 1, 0, 10).stream().map(e -> new String(e.payloadDirect())).toList());
        assertEquals(12L, bus.read("flat", 1, 1, 1).getFirst().getTimestampEpochMillis());
        assertEquals(3, delivered.size());
        assertTrue(bus.readRaw("flat", 1, 2, 1024) == null);
        // per record: length, version, id (a UUID), topic "flat", type "flat", empty key, payload, ts, 0, offset
        int fixed = 4 + 1 + (2 + 36) + (2 + 4) + (2 + 4) + 2 + 4 + 8 + 4 + 8;
        assertEquals(fixed + 1 + fixed + 3, bus.readRaw("flat", 1, 0, 1024).remaining());
        assertEquals(fixed + 1, bus.readRaw("flat", 1, 0, 1).remaining());
    }
}
