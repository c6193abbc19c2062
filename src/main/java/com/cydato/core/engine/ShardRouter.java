/*
 * Keeps every topic's events in memory and routes each append to one partition log, assigning
 * offsets in arrival order. Single events and flat batches both end in the private append, which
 * stamps partition and offset under the log's lock and calls onAppend for subclasses to react.
 * Reads either copy a slice of a log or encode it into one buffer of length-prefixed records. Each
 * log object is the lock for all of these, so a read never sees a half-finished append.
 */
package com.cydato.core.engine;

import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process engine: per topic, a fixed number of partitions, each an append-only log whose
 * offsets start at 0. A topic is created with the default partition count on first use.
 */
public class ShardRouter implements EventReader {

    private static final byte RECORD_VERSION = 1;
    private static final String FLAT_EVENT_TYPE = "flat";

    private final int defaultPartitions;
    /**
     * Partition arrays are created once per topic and never resized; each list is also the monitor
     * guarding itself.
     */
    private final Map<String, List<StreamEvent>[]> topics = new ConcurrentHashMap<>();

    public ShardRouter(int defaultPartitions) {
        // A non-positive count falls back to 4 partitions.
        this.defaultPartitions = defaultPartitions > 0 ? defaultPartitions : 4;
    }

    public Map<String, Integer> getTopicPartitions() {
        Map<String, Integer> result = new LinkedHashMap<>();
        topics.forEach((topic, logs) -> result.put(topic, logs.length));
        return result;
    }

    /**
     * Appends an event to the partition it already names (a Kafka producer's choice), else to the
     * one its key hashes to, and returns it as stored.
     */
    public StreamEvent append(StreamEvent event) {
        List<StreamEvent>[] logs = partitions(event.getTopic());
        // With 4 partitions, a named partition 5 maps to 1, and a key whose hash is -7 maps to
        // abs(-7 % 4) = 3. Taking the remainder before abs keeps the result below the partition
        // count. An event with neither goes to partition 0.
        int partition = event.getPartition() >= 0 ? event.getPartition() % logs.length
                : event.getKey() != null ? Math.abs(event.getKey().hashCode() % logs.length) : 0;
        return append(logs, partition, event);
    }

    /** Appends every event of the batch to its own partition; returns the number appended. */
    public long publishFlatBatch(FlatEventBatch batch, String topic) {
        return publishFlatBatch(batch, topic, false);
    }

    public long publishFlatBatch(FlatEventBatch batch, String topic, boolean triggered) {
        List<StreamEvent>[] logs = partitions(topic);
        byte[] buffer = batch.payloadBuffer();
        for (int i = 0; i < batch.size(); i++) {
            int start = batch.payloadOffset(i);
            // Each payload is copied out of the shared buffer, so stored events keep no reference
            // to the batch.
            StreamEvent event = StreamEvent.builder()
                    .topic(topic)
                    .type(FLAT_EVENT_TYPE)
                    .payloadDirect(Arrays.copyOfRange(buffer, start, start + batch.payloadLength(i)))
                    .timestampEpochMillis(batch.timestamp(i))
                    .build();
            // floorMod keeps a negative partition in range, e.g. -1 with 4 partitions gives 3.
            append(logs, Math.floorMod(batch.partition(i), logs.length), event);
        }
        return batch.size();
    }

    /** Ingests a source's batch; each event goes to the partition it carries. */
    public void ingestFlatBatch(FlatEventBatch batch, String topic, int partition) {
        publishFlatBatch(batch, topic);
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long offset, int maxRecords) {
        List<StreamEvent> log = log(topic, partition);
        if (log == null) return List.of();
        synchronized (log) {
            int from = (int) Math.max(0, offset);
            // A negative offset reads from the start and a negative maxRecords reads nothing. The
            // sum is a long, so a maxRecords of Integer.MAX_VALUE cannot overflow. The slice is
            // copied, so later appends leave the returned list alone.
            int to = (int) Math.min(log.size(), (long) from + Math.max(maxRecords, 0));
            return from >= to ? List.of() : new ArrayList<>(log.subList(from, to));
        }
    }

    /**
     * Stored records from the offset on, laid out as single records
     * {@code [len:i32][version=1][id][topic][type][key] (u16-length strings) [payload_len:i32][payload][ts:i64][0:i32][offset:i64]},
     * up to maxBytes (at least one record). Null when there is nothing at that offset.
     */
    public ByteBuffer readRaw(String topic, int partition, long offset, int maxBytes) {
        List<StreamEvent> log = log(topic, partition);
        if (log == null) return null;
        List<byte[]> records = new ArrayList<>();
        int total = 0;
        synchronized (log) {
            // Only the records that fit are encoded; the rest of the log is not copied.
            for (long o = Math.max(0, offset); o < log.size(); o++) {
                byte[] record = encodeRecord(log.get((int) o));
                // The size check applies only once a record is held, so the first record is
                // returned even if it alone exceeds maxBytes.
                if (!records.isEmpty() && total + record.length > maxBytes) break;
                records.add(record);
                total += record.length;
            }
        }
        // An offset at or past the end yields no records and so null.
        if (records.isEmpty()) return null;
        ByteBuffer out = ByteBuffer.allocate(total);
        records.forEach(out::put);
        return out.flip();
    }

    @Override
    public long getEarliestOffset(String topic, int partition) {
        List<StreamEvent> log = log(topic, partition);
        if (log == null) return -1;
        synchronized (log) {
            // Logs only grow from offset 0, so a non-empty log's earliest offset is always 0.
            return log.isEmpty() ? -1 : 0;
        }
    }

    @Override
    public long getLatestOffset(String topic, int partition) {
        List<StreamEvent> log = log(topic, partition);
        if (log == null) return -1;
        synchronized (log) {
            // An empty log gives -1, the same as a missing one.
            return log.size() - 1;
        }
    }

    /** Called for each stored event, in offset order per partition, while that partition is locked. */
    protected void onAppend(StreamEvent stored) {
    }

    private StreamEvent append(List<StreamEvent>[] logs, int partition, StreamEvent event) {
        List<StreamEvent> log = logs[partition];
        synchronized (log) {
            // The offset is the list size read under the lock, so concurrent appends to one
            // partition get consecutive, distinct offsets.
            StreamEvent stored = event.withPosition(partition, log.size());
            log.add(stored);
            // Runs inside the lock, so subscribers see each partition in offset order and a slow
            // hook holds back further appends to it.
            onAppend(stored);
            return stored;
        }
    }

    @SuppressWarnings("unchecked")
    private List<StreamEvent>[] partitions(String topic) {
        return topics.computeIfAbsent(topic, t -> {
            List<StreamEvent>[] logs = new List[defaultPartitions];
            for (int i = 0; i < logs.length; i++) logs[i] = new ArrayList<>();
            return logs;
        });
    }

    private List<StreamEvent> log(String topic, int partition) {
        List<StreamEvent>[] logs = topics.get(topic);
        // An unknown topic and an out-of-range partition both give null.
        return logs == null || partition < 0 || partition >= logs.length ? null : logs[partition];
    }

    private static byte[] encodeRecord(StreamEvent e) {
        byte[] id = bytes(e.getId());
        byte[] topic = bytes(e.getTopic());
        byte[] type = bytes(e.getType());
        byte[] key = bytes(e.getKey());
        byte[] payload = e.payloadDirect();
        // len counts everything after the 4-byte prefix. For id "a", topic "t", type "flat", no
        // key and a 2-byte payload, it is 1+2+1+2+1+2+4+2+0+4+2+8+4+8 = 41, so the record is 45
        // bytes.
        int len = 1 + 2 + id.length + 2 + topic.length + 2 + type.length + 2 + key.length
                + 4 + payload.length + 8 + 4 + 8;
        ByteBuffer buf = ByteBuffer.allocate(4 + len).putInt(len).put(RECORD_VERSION);
        buf.putShort((short) id.length).put(id).putShort((short) topic.length).put(topic);
        buf.putShort((short) type.length).put(type).putShort((short) key.length).put(key);
        buf.putInt(payload.length).put(payload);
        buf.putLong(e.getTimestampEpochMillis()).putInt(0).putLong(e.getOffset());
        return buf.array();
    }

    private static byte[] bytes(String s) {
        // A null string encodes as length 0, the same as an empty one.
        return s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }
}
