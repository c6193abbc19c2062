/*
 * Handles Kafka broker requests over the engine's publisher and reader. handle finds the
 * registered method for the API key and version, runs it on the request body, and frames the
 * answer with the correlation id. Each method reads the non-flexible request layout field by
 * field, so the ByteBuffer must be consumed in exact protocol order, and writes its answer in the
 * same order with a Writer. Consumer groups and transactions are delegated to
 * ConsumerGroupCoordinator and TransactionCoordinator. The cluster view (brokers, slot owners and
 * serving, fetch buffers) is supplied later through setters that swap whole objects in volatile
 * fields.
 */
package com.cydato.connect.kafka.protocol;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.kafka.protocol.KafkaWireProtocol.RequestHeader;
import com.cydato.connect.kafka.protocol.KafkaWireProtocol.Writer;
import com.cydato.core.engine.ShardRouter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import static com.cydato.connect.kafka.protocol.KafkaWireProtocol.readBytes;
import static com.cydato.connect.kafka.protocol.KafkaWireProtocol.readString;

/**
 * Answers Kafka requests on top of the engine. Each implemented API key is registered with its
 * version range in a {@link KafkaApiHandlerRegistry}, which also builds the ApiVersions answer;
 * only non-flexible versions are implemented, except ApiVersions v3.
 *
 * <p>Produced records are published through the {@link EventPublisher} into the partition the
 * producer chose, and copied into the fetch buffers; Fetch reads the fetch buffer first and the
 * engine's raw records (through {@link RawSegmentTranscoder}) otherwise, waiting in the
 * {@link FetchPurgatory} when nothing is there yet.
 */
public class KafkaRequestHandler {

    /** A broker advertised in Metadata and FindCoordinator answers. */
    public record BrokerAddress(int nodeId, String host, int port) {}

    /**
     * Sent in the ApiVersions body when the requested ApiVersions version is not registered.
     */
    private static final short UNSUPPORTED_VERSION = 35;

    private final EventPublisher publisher;
    private final EventReader reader;
    private final ShardRouter shardRouter;
    private final ConsumerGroupCoordinator groups;
    private final int nodeId;
    private final String clusterId;
    /**
     * Kafka topic name to engine topic name; unmapped topics use their own name, and responses
     * always carry the Kafka name.
     */
    private final Map<String, String> topicMappings;
    private final MetadataRegistry metadata;
    /**
     * Also tracks producer sequences for idempotent Produce, not only transactions.
     */
    private final TransactionCoordinator transactions = new TransactionCoordinator();
    private final TopicValidationPolicy.Registry validation = new TopicValidationPolicy.Registry();
    private final KafkaApiHandlerRegistry apis = new KafkaApiHandlerRegistry();

    /**
     * Never empty on its own: it starts with this node alone and is replaced wholesale by
     * setClusterBrokers; broker() and metadata read its first entry.
     */
    private volatile List<BrokerAddress> brokers;
    private volatile String localNodeId;
    private volatile GroupCoordinatorRouter coordinatorRouter;
    /**
     * While null, every partition is announced as led by this node's nodeId.
     */
    private volatile IntFunction<String> slotOwnerLookup;
    /**
     * While null, Produce accepts every partition.
     */
    private volatile IntPredicate slotServingLookup;
    private volatile FetchBufferManager fetchBuffers;
    private volatile FetchPurgatory purgatory;

    public KafkaRequestHandler(EventPublisher publisher, EventReader reader, ConsumerGroupCoordinator groups,
                               String advertisedHost, int advertisedPort, int nodeId, String clusterId,
                               Map<String, String> topicMappings, int defaultPartitions,
                               MetadataRegistry.TopologySource topologySource, long metadataTtlMs) {
        this.publisher = publisher;
        this.reader = reader;
        // Only a reader that is also a ShardRouter allows raw-segment reads in Fetch and a default
        // topology; otherwise Fetch has just the fetch buffers.
        this.shardRouter = reader instanceof ShardRouter sr ? sr : null;
        this.groups = groups;
        this.nodeId = nodeId;
        this.clusterId = clusterId;
        this.topicMappings = topicMappings != null ? topicMappings : Map.of();
        this.brokers = List.of(new BrokerAddress(nodeId, advertisedHost, advertisedPort));
        this.localNodeId = String.valueOf(nodeId);
        // Topology comes from the given source, else from the shard router's partition counts,
        // else there is none.
        this.metadata = new MetadataRegistry(defaultPartitions,
                topologySource != null ? topologySource : shardRouter != null ? shardRouter::getTopicPartitions : null,
                metadataTtlMs);
        // Offsets committed by transactions land in the same group offset store that OffsetCommit
        // writes.
        transactions.setOffsetCommitter(groups::commitOffset);
        // Built here for the single-broker list; setClusterBrokers and setLocalNodeId rebuild it.
        rebuildCoordinatorRouter();

        // Each entry holds the API key and its lowest and highest version; the registry uses them
        // both to dispatch and to list versions in ApiVersions.
        api(new ApiEntry((short) 0, (short) 3, (short) 8), this::produce);
        api(new ApiEntry((short) 1, (short) 4, (short) 11), this::fetch);
        api(new ApiEntry((short) 2, (short) 1, (short) 5), this::listOffsets);
        api(new ApiEntry((short) 3, (short) 4, (short) 8), this::metadata);
        api(new ApiEntry((short) 8, (short) 2, (short) 7), this::offsetCommit);
        api(new ApiEntry((short) 9, (short) 1, (short) 5), this::offsetFetch);
        api(new ApiEntry((short) 10, (short) 0, (short) 2), this::findCoordinator);
        api(new ApiEntry((short) 11, (short) 2, (short) 5), this::joinGroup);
        api(new ApiEntry((short) 12, (short) 0, (short) 3), this::heartbeat);
        api(new ApiEntry((short) 13, (short) 0, (short) 2), this::leaveGroup);
        api(new ApiEntry((short) 14, (short) 0, (short) 3), this::syncGroup);
        // ApiVersions needs no request fields, and a supported version always answers with error
        // 0.
        api(new ApiEntry((short) 18, (short) 0, (short) 3), (h, b) -> apiVersions(h.apiVersion(), (short) 0));
        api(new ApiEntry((short) 22, (short) 0, (short) 1), this::initProducerId);
        api(new ApiEntry((short) 24, (short) 0, (short) 2), this::addPartitionsToTxn);
        api(new ApiEntry((short) 25, (short) 0, (short) 2), this::addOffsetsToTxn);
        api(new ApiEntry((short) 26, (short) 0, (short) 2), this::endTxn);
        api(new ApiEntry((short) 28, (short) 0, (short) 2), this::txnOffsetCommit);
        // SaslHandshake and SaslAuthenticate are answered by KafkaProtocolServer before this handler runs.
        apis.registerLegacy((short) 17, (short) 1, (short) 1);
        apis.registerLegacy((short) 36, (short) 0, (short) 0);
    }

    /**
     * Wraps a body method as a registry handler; the HandlerContext is ignored, which is why
     * handle passes null.
     */
    private void api(ApiEntry entry, BiFunction<RequestHeader, ByteBuffer, byte[]> body) {
        apis.register(new KafkaApiHandlerRegistry.KafkaApiHandler() {
            @Override public short apiKey() { return entry.key(); }
            @Override public short minVersion() { return entry.minVersion(); }
            @Override public short maxVersion() { return entry.maxVersion(); }
            @Override public byte[] handle(RequestHeader h, ByteBuffer b, KafkaApiHandlerRegistry.HandlerContext c) {
                return body.apply(h, b);
            }
        });
    }

    /**
     * Answers one request: the whole response frame with its size prefix, or null when nothing is
     * to be sent (Produce with acks=0). An ApiVersions request of an unsupported version gets the
     * protocol's UNSUPPORTED_VERSION answer (v0 layout); any other unsupported request throws, so
     * the server drops the connection as a Kafka broker does.
     */
    public byte[] handle(RequestHeader header, ByteBuffer body) {
        // null when the key is unknown or the version lies outside its registered range.
        var api = apis.findHandler(header.apiKey(), header.apiVersion());
        if (api == null) {
            // Clients may open with a newer ApiVersions than is registered; the v0 layout with an
            // error lets them parse the answer and retry at a listed version.
            if (header.apiKey() == 18) return frame(header.correlationId(), false, apiVersions((short) 0, UNSUPPORTED_VERSION));
            throw new UnsupportedOperationException("API key " + header.apiKey() + " version "
                    + header.apiVersion() + " is not supported");
        }
        byte[] response = api.handle(header, body, null);
        // Only Produce with acks=0 returns null, and then nothing at all is written back.
        if (response == null) return null;
        // ApiVersions answers always use response header v0.
        return frame(header.correlationId(),
                header.apiKey() != 18 && KafkaWireProtocol.isFlexible(header.apiKey(), header.apiVersion()), response);
    }

    /**
     * The size prefix counts everything after itself: correlation id, the optional empty
     * tagged-field byte, then the body. For example, a 10-byte non-flexible body gives an 18-byte
     * array whose first int is 14.
     */
    static byte[] frame(int correlationId, boolean flexibleHeader, byte[] body) {
        int headerSize = flexibleHeader ? 5 : 4;
        ByteBuffer out = ByteBuffer.allocate(4 + headerSize + body.length);
        out.putInt(headerSize + body.length).putInt(correlationId);
        if (flexibleHeader) out.put((byte) 0);
        return out.put(body).array();
    }

    // ── Setters used by KafkaProtocolServer ──

    public void setClusterBrokers(List<BrokerAddress> clusterBrokers) {
        // Copied so later changes to the caller's list do not leak in; the list must not be empty,
        // since broker() and metadata read its first entry.
        this.brokers = List.copyOf(clusterBrokers);
        // Group coordinators are then chosen among the new node ids.
        rebuildCoordinatorRouter();
    }

    /** Owner node id of a slot (partition), announced as the partition leader in Metadata. */
    public void setSlotOwnerLookup(IntFunction<String> lookup) { this.slotOwnerLookup = lookup; }

    /** Whether this node serves a slot (partition); Produce to one it does not serve is refused. */
    public void setSlotServingLookup(IntPredicate lookup) { this.slotServingLookup = lookup; }

    public void setLocalNodeId(String id) {
        this.localNodeId = id;
        rebuildCoordinatorRouter();
    }

    public void setFetchBufferManager(FetchBufferManager manager) {
        // The new purgatory is registered with the manager first so produced records can complete
        // its deferred reads; the old one is closed only after the new one is stored.
        FetchPurgatory old = purgatory;
        FetchPurgatory fp = new FetchPurgatory(manager);
        manager.setFetchPurgatory(fp);
        this.fetchBuffers = manager;
        this.purgatory = fp;
        if (old != null) old.close();
    }

    /** Per-topic produce validation policies (none registered: every record passes). */
    public TopicValidationPolicy.Registry validationPolicies() { return validation; }

    /**
     * Replaced as a whole object, so a FindCoordinator in flight uses either the old topology or
     * the new one.
     */
    private void rebuildCoordinatorRouter() {
        var router = new GroupCoordinatorRouter(localNodeId);
        router.updateTopology(brokers.stream().map(b -> String.valueOf(b.nodeId())).toList());
        this.coordinatorRouter = router;
    }

    /**
     * Any unmatched id, including a null from a lookup, falls back to the first broker.
     */
    private BrokerAddress broker(String id) {
        List<BrokerAddress> all = brokers;
        for (BrokerAddress b : all) if (String.valueOf(b.nodeId()).equals(id)) return b;
        return all.getFirst();
    }

    private String engineTopic(String topic) {
        return topicMappings.getOrDefault(topic, topic);
    }

    /** Exclusive end of a partition: one past the highest stored offset, 0 when empty. */
    private long highWatermark(String topic, int partition) {
        // For example, a latest offset of 41 gives 42, and no reader gives 0.
        return reader != null ? reader.getLatestOffset(engineTopic(topic), partition) + 1 : 0;
    }

    // ── ApiVersions (18) ──

    private byte[] apiVersions(short version, short error) {
        var entries = apis.getApiVersions();
        Writer w = new Writer().i16(error);
        if (version >= 3) w.uvarint(entries.length + 1); else w.i32(entries.length);
        for (var e : entries) {
            w.i16(e.apiKey()).i16(e.minVersion()).i16(e.maxVersion());
            if (version >= 3) w.uvarint(0);
        }
        if (version >= 1) w.i32(0);
        if (version >= 3) w.uvarint(0);
        return w.toArray();
    }

    // ── Metadata (3) ──

    private byte[] metadata(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        // A count of -1 (null array) asks for every known topic, and 0 asks for none.
        int count = b.getInt();
        List<String> names = null;
        if (count >= 0) {
            names = new ArrayList<>();
            for (int i = 0; i < count; i++) names.add(readString(b));
        }
        // Unknown topics are created on request only when the client allows auto-creation.
        boolean autoCreate = b.get() != 0;
        List<BrokerAddress> all = brokers;
        // Throttle time 0, then every broker with a null rack.
        Writer w = new Writer().i32(0).i32(all.size());
        for (BrokerAddress broker : all) w.i32(broker.nodeId()).str(broker.host()).i32(broker.port()).str(null);
        // The first broker is reported as controller.
        w.str(clusterId).i32(all.getFirst().nodeId());
        if (names == null) {
            // Listing all topics reports only known ones and never creates any.
            var topics = metadata.allTopics();
            w.i32(topics.size());
            for (var t : topics) writeTopic(w, v, (short) 0, t.name(), t.partitionCount());
        } else {
            w.i32(names.size());
            for (String name : names) {
                short error = 0;
                int partitions = 0;
                // Unknown topics without auto-creation are answered with zero partitions;
                // getOrCreate rejects an unusable name with IllegalArgumentException.
                if (!autoCreate && !metadata.existsWithoutCreate(name)) {
                    error = 3; // UNKNOWN_TOPIC_OR_PARTITION
                } else {
                    try {
                        partitions = metadata.getOrCreate(name).partitionCount();
                    } catch (IllegalArgumentException e) {
                        error = 17; // INVALID_TOPIC_EXCEPTION
                    }
                }
                writeTopic(w, v, error, name, partitions);
            }
        }
        // v8 adds cluster authorized operations, where Integer.MIN_VALUE means they were not
        // requested.
        if (v >= 8) w.i32(Integer.MIN_VALUE);
        return w.toArray();
    }

    /**
     * Each partition is shown with one replica, its leader, which is also the only in-sync
     * replica. Leader epoch 0 is added from v7 and an empty offline list from v5. For example, if
     * the owner of slot 2 is "3", partition 2 lists broker 3, and an unknown owner lists the first
     * broker.
     */
    private void writeTopic(Writer w, short v, short error, String name, int partitions) {
        w.i16(error).str(name).bool(false).i32(partitions);
        IntFunction<String> owners = slotOwnerLookup;
        for (int p = 0; p < partitions; p++) {
            int leader = owners != null ? broker(owners.apply(p)).nodeId() : nodeId;
            w.i16(0).i32(p).i32(leader);
            if (v >= 7) w.i32(0);
            w.i32(1).i32(leader).i32(1).i32(leader);
            if (v >= 5) w.i32(0);
        }
        if (v >= 8) w.i32(Integer.MIN_VALUE);
    }

    // ── Produce (0) ──

    private byte[] produce(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        // Transactional id, acks and timeout are read only to advance the buffer; only acks
        // changes the answer.
        readString(b); // transactional id
        short acks = b.getShort();
        b.getInt(); // timeout
        Writer w = new Writer();
        int topics = b.getInt();
        w.i32(topics);
        // The answer echoes the request's topics and partitions in order, one entry per partition.
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int partitions = b.getInt();
            w.str(topic).i32(partitions);
            for (int i = 0; i < partitions; i++) {
                int partition = b.getInt();
                byte[] records = readBytes(b);
                long[] result = append(topic, partition, records);
                // Error and base offset, then log append time -1; log start offset 0 from v5; from
                // v8 an empty record-error list and a null message.
                w.i32(partition).i16((short) result[0]).i64(result[1]).i64(-1);
                if (v >= 5) w.i64(0);
                if (v >= 8) w.i32(0).str(null);
            }
        }
        // Throttle time comes after the topics in these versions.
        w.i32(0);
        // With acks=0 the records are still published; only the answer is dropped.
        return acks == 0 ? null : w.toArray();
    }

    /** Publishes one partition's batches; returns {error code, base offset}. */
    private long[] append(String topic, int partition, byte[] records) {
        IntPredicate serving = slotServingLookup;
        // The partition number is used as the slot number here.
        if (serving != null && !serving.test(partition)) return new long[]{6, -1}; // NOT_LEADER_OR_FOLLOWER
        List<KafkaWireProtocol.RecordBatch> batches;
        try {
            // A null records field counts as empty: no batches, so the answer is error 0 with base
            // offset -1.
            batches = KafkaWireProtocol.readRecordBatches(ByteBuffer.wrap(records != null ? records : new byte[0]));
        } catch (UnsupportedOperationException e) {
            return new long[]{76, -1}; // UNSUPPORTED_COMPRESSION_TYPE
        } catch (RuntimeException e) {
            return new long[]{2, -1}; // CORRUPT_MESSAGE
        }
        // validate returns non-null for a failing record, and one failure rejects the whole
        // partition.
        TopicValidationPolicy policy = validation.get(topic);
        for (var batch : batches) {
            for (var record : batch.records()) {
                if (policy.validate(record.value()) != null) return new long[]{87, -1}; // INVALID_RECORD
            }
        }
        long baseOffset = -1;
        FetchBufferManager fbm = fetchBuffers;
        for (var batch : batches) {
            // Sequences are tracked per topic-partition; the coordinator keys them by one int.
            var check = transactions.checkAndAdvanceSequence(batch.producerId(), Objects.hash(topic, partition),
                    batch.baseSequence(), batch.records().size());
            // A rejected batch returns at once, while batches earlier in the same payload stay
            // published.
            if (check == TransactionCoordinator.SequenceCheckResult.DUPLICATE) return new long[]{46, -1};
            if (check == TransactionCoordinator.SequenceCheckResult.OUT_OF_ORDER) return new long[]{45, -1};
            List<PendingPartition> pending = new ArrayList<>();
            for (var record : batch.records()) {
                // Each record becomes its own event of type kafka in the engine topic, with the
                // Kafka key decoded as UTF-8 text.
                StreamEvent event = StreamEvent.builder()
                        .topic(engineTopic(topic))
                        .type("kafka")
                        .key(record.key() != null ? new String(record.key(), StandardCharsets.UTF_8) : null)
                        .payloadDirect(record.value())
                        .headers(record.headers())
                        .timestampEpochMillis(record.timestamp())
                        .build()
                        .withPosition(partition, -1); // stored in the partition the producer chose
                // Once stored, the event is appended to the fetch buffer under the Kafka topic
                // name and its stored partition and offset, which is what completes deferred
                // fetches.
                CompletableFuture<Long> stored = publisher.publish(event).thenApply(meta -> {
                    if (fbm != null) fbm.appendEvents(topic, meta.partition(), List.of(meta.offset()), List.of(event));
                    return meta.offset();
                });
                pending.add(new PendingPartition(topic, partition, 1, stored));
            }
            try {
                // Waits for every record of the batch; the base offset is the first stored record
                // of the first batch, so records stored at 100, 101 and then 102 report 100.
                for (PendingPartition p : pending) {
                    long offset = p.future().join();
                    if (baseOffset < 0) baseOffset = offset;
                }
            } catch (RuntimeException e) {
                return new long[]{-1, -1}; // UNKNOWN_SERVER_ERROR
            }
        }
        return new long[]{0, baseOffset};
    }

    // ── Fetch (1) ──

    private static final class FetchPart {
        final String topic;
        final int partition;
        final long offset;
        final int maxBytes;
        byte[] records = new byte[0];
        short error;

        FetchPart(String topic, int partition, long offset, int maxBytes) {
            this.topic = topic;
            this.partition = partition;
            this.offset = offset;
            this.maxBytes = maxBytes;
        }
    }

    /**
     * Reads every partition once, and blocks only if all came back empty without errors and the
     * client allowed waiting; the answer then lists partitions grouped by topic in request order.
     */
    private byte[] fetch(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        b.getInt(); // replica id
        int maxWaitMs = b.getInt();
        int minBytes = b.getInt();
        // The request-wide byte limit is read but not applied; only each partition's maxBytes is
        // used.
        b.getInt(); // max bytes
        b.get(); // isolation level
        // v7 adds session id and epoch, two ints read together as one long and then skipped.
        if (v >= 7) b.getLong(); // session id and epoch
        Map<String, List<FetchPart>> byTopic = new LinkedHashMap<>();
        int topics = b.getInt();
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int partitions = b.getInt();
            for (int i = 0; i < partitions; i++) {
                int partition = b.getInt();
                if (v >= 9) b.getInt(); // current leader epoch
                long offset = b.getLong();
                if (v >= 5) b.getLong(); // log start offset
                // Partitions of a topic listed more than once are merged into one answer entry,
                // which keeps the position where the topic first appeared.
                byTopic.computeIfAbsent(topic, k -> new ArrayList<>())
                        .add(new FetchPart(topic, partition, offset, b.getInt()));
            }
        }
        List<FetchPart> parts = byTopic.values().stream().flatMap(List::stream).toList();
        int total = 0;
        for (FetchPart part : parts) total += read(part);
        // A partition already in error skips the wait, since waiting cannot change its answer.
        if (total == 0 && maxWaitMs > 0 && parts.stream().allMatch(p -> p.error == 0)) {
            awaitData(parts, maxWaitMs, minBytes);
        }

        Writer w = new Writer().i32(0);
        // v7 adds a top-level error and session id, both 0.
        if (v >= 7) w.i16(0).i32(0);
        w.i32(byTopic.size());
        for (var e : byTopic.entrySet()) {
            w.str(e.getKey()).i32(e.getValue().size());
            for (FetchPart part : e.getValue()) {
                // Computed after the reads, and written as both high watermark and last stable
                // offset.
                long hw = highWatermark(part.topic, part.partition);
                w.i32(part.partition).i16(part.error).i64(hw).i64(hw);
                if (v >= 5) w.i64(0);
                w.i32(0); // no aborted transactions
                // v11 adds preferred read replica, -1 for none.
                if (v >= 11) w.i32(-1);
                w.bytes(part.records);
            }
        }
        return w.toArray();
    }

    /** Reads a partition from its fetch buffer, else from the engine; returns the bytes read. */
    private int read(FetchPart part) {
        // An offset equal to the high watermark is valid and reads nothing: with a watermark of
        // 42, offset 42 is empty and 43 is out of range.
        if (part.offset > highWatermark(part.topic, part.partition)) {
            part.error = 1; // OFFSET_OUT_OF_RANGE
            return 0;
        }
        FetchBufferManager fbm = fetchBuffers;
        PartitionFetchBuffer buffer = fbm != null ? fbm.get(part.topic, part.partition) : null;
        if (buffer != null && buffer.contains(part.offset)) {
            // The buffer at most fills the partition's maxBytes and never exceeds the buffered
            // data.
            ByteBuffer dest = ByteBuffer.allocate(Math.min(part.maxBytes, buffer.dataSize()));
            int n = buffer.read(part.offset, part.maxBytes, 1, 0, dest);
            // When the buffer yields no bytes, the engine is read instead.
            if (n > 0) {
                part.records = Arrays.copyOf(dest.array(), n);
                return n;
            }
        }
        // Without a shard router there is no engine fallback, and the partition stays empty.
        if (shardRouter == null) return 0;
        ByteBuffer raw = shardRouter.readRaw(engineTopic(part.topic), part.partition, part.offset, part.maxBytes);
        if (raw == null) return 0;
        // Large enough for either limit, so the transcoder cannot overrun it; a negative count
        // leaves records empty and is reported as 0.
        ByteBuffer dest = ByteBuffer.allocate(Math.max(part.maxBytes, raw.remaining()));
        int n = RawSegmentTranscoder.transcode(raw, part.offset, part.maxBytes, dest);
        if (n > 0) part.records = Arrays.copyOf(dest.array(), n);
        return Math.max(n, 0);
    }

    /**
     * Waits up to maxWaitMs for data on any of the partitions: the purgatory completes a deferred
     * read when a Kafka produce lands in its buffer; after the wait every partition is read again
     * (records that reached the engine another way are found then).
     */
    private void awaitData(List<FetchPart> parts, int maxWaitMs, int minBytes) {
        // Read once, so one wait never mixes two purgatories if the fetch buffer manager is
        // replaced meanwhile.
        FetchPurgatory fp = purgatory;
        List<CompletableFuture<Integer>> waits = new ArrayList<>();
        List<ByteBuffer> dests = new ArrayList<>();
        for (FetchPart part : parts) {
            // Deferral stops at the first partition that cannot be deferred, so waits and dests
            // line up by index with the first parts.
            if (fp == null) break;
            // Each deferred read holds at most 64 KiB, even when the partition allows more.
            ByteBuffer dest = ByteBuffer.allocate(Math.min(part.maxBytes, 64 * 1024));
            CompletableFuture<Integer> f = fp.tryDefer(part.topic, part.partition, part.offset, part.maxBytes,
                    Math.max(minBytes, 1), maxWaitMs, dest);
            if (f == null) break;
            waits.add(f);
            dests.add(dest);
        }
        try {
            // Returns as soon as any partition gets data; with no deferred reads, anyOf over an
            // empty array never completes, so this just waits maxWaitMs.
            CompletableFuture.anyOf(waits.toArray(CompletableFuture[]::new)).get(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            // nothing arrived in the buffers: read the engine again below
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < parts.size(); i++) {
            FetchPart part = parts.get(i);
            // getNow(0) counts a still-pending read as empty. Partitions that got nothing, and
            // those after the deferred ones, are read again from buffer and engine.
            Integer n = i < waits.size() ? waits.get(i).getNow(0) : 0;
            if (n != null && n > 0) part.records = Arrays.copyOf(dests.get(i).array(), n);
            else if (part.error == 0) read(part);
        }
    }

    // ── ListOffsets (2) ──

    private byte[] listOffsets(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        b.getInt(); // replica id
        // From v2 an isolation level is read, and a throttle time leads the answer.
        if (v >= 2) b.get(); // isolation level
        Writer w = new Writer();
        if (v >= 2) w.i32(0);
        int topics = b.getInt();
        w.i32(topics);
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int partitions = b.getInt();
            w.str(topic).i32(partitions);
            for (int i = 0; i < partitions; i++) {
                int partition = b.getInt();
                if (v >= 4) b.getInt(); // current leader epoch
                long timestamp = b.getLong();
                long offset = -1, foundTimestamp = -1;
                // -2 asks for the earliest offset and -1 for the latest, which is the high
                // watermark; a negative earliest offset becomes 0. Both report timestamp -1.
                if (timestamp == -2) {
                    offset = Math.max(0, reader != null ? reader.getEarliestOffset(engineTopic(topic), partition) : 0);
                } else if (timestamp == -1) {
                    offset = highWatermark(topic, partition);
                } else if (reader != null) {
                    // Any other value is a timestamp: events are scanned from offset 0 and the
                    // first one at or after it wins, and no match leaves offset and timestamp at
                    // -1.
                    for (StreamEvent e : reader.read(engineTopic(topic), partition, 0, Integer.MAX_VALUE)) {
                        if (e.getTimestampEpochMillis() >= timestamp) {
                            offset = e.getOffset();
                            foundTimestamp = e.getTimestampEpochMillis();
                            break;
                        }
                    }
                }
                // The error is always 0, even when nothing matched.
                w.i32(partition).i16(0).i64(foundTimestamp).i64(offset);
                // v4 adds leader epoch, -1 for unknown.
                if (v >= 4) w.i32(-1);
            }
        }
        return w.toArray();
    }

    // ── Consumer groups ──

    private byte[] findCoordinator(RequestHeader h, ByteBuffer b) {
        // Only the key is read; the router picks the node, and an id missing from the broker list
        // falls back to the first broker.
        String key = readString(b);
        BrokerAddress coordinator = broker(coordinatorRouter.findCoordinator(key).nodeId());
        Writer w = new Writer();
        // v1 adds a throttle time and a null error message.
        if (h.apiVersion() >= 1) w.i32(0);
        w.i16(0);
        if (h.apiVersion() >= 1) w.str(null);
        return w.i32(coordinator.nodeId()).str(coordinator.host()).i32(coordinator.port()).toArray();
    }

    private byte[] joinGroup(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        String group = readString(b);
        int sessionTimeoutMs = b.getInt();
        // The session timeout goes to the coordinator, while the rebalance timeout is read and
        // dropped.
        b.getInt(); // rebalance timeout
        String memberId = readString(b);
        if (v >= 5) readString(b); // group instance id
        String protocolType = readString(b);
        List<ConsumerGroupCoordinator.JoinGroupProtocol> protocols = new ArrayList<>();
        int count = b.getInt();
        for (int i = 0; i < count; i++) {
            String name = readString(b);
            byte[] meta = readBytes(b);
            protocols.add(new ConsumerGroupCoordinator.JoinGroupProtocol(name, meta != null ? meta : new byte[0]));
        }
        List<String> topics = new ArrayList<>();
        // At least 6 bytes are needed for the 2-byte version and 4-byte topic count. Only the
        // first protocol's metadata is read, and shorter metadata leaves the topic list empty.
        if (!protocols.isEmpty() && protocols.getFirst().metadata().length >= 6) {
            // Consumer protocol subscription: version, then the subscribed topic names.
            ByteBuffer subscription = ByteBuffer.wrap(protocols.getFirst().metadata());
            subscription.getShort();
            int n = subscription.getInt();
            for (int i = 0; i < n; i++) topics.add(readString(subscription));
        }
        var result = groups.joinGroup(group, memberId, h.clientId(), protocolType, sessionTimeoutMs, protocols, topics);
        // Throttle time always leads, since the lowest registered version is 2.
        Writer w = new Writer().i32(0).i16(result.errorCode()).i32(result.generationId())
                .str(result.protocolName()).str(result.leaderId()).str(result.memberId())
                .i32(result.members().size());
        for (var m : result.members()) {
            w.str(m.memberId());
            // v5 adds a group instance id per member, always null here.
            if (v >= 5) w.str(null);
            w.bytes(m.metadata());
        }
        return w.toArray();
    }

    private byte[] syncGroup(RequestHeader h, ByteBuffer b) {
        String group = readString(b);
        int generation = b.getInt();
        String memberId = readString(b);
        // Only group, generation and member id are read; the answer carries the coordinator's
        // assignment for this member.
        var result = groups.syncGroup(group, generation, memberId);
        Writer w = new Writer();
        if (h.apiVersion() >= 1) w.i32(0);
        return w.i16(result.errorCode()).bytes(result.assignment()).toArray();
    }

    private byte[] heartbeat(RequestHeader h, ByteBuffer b) {
        String group = readString(b);
        int generation = b.getInt();
        // The last field read is the member id.
        short error = groups.heartbeat(group, generation, readString(b));
        return errorOnly(h, 1, error);
    }

    private byte[] leaveGroup(RequestHeader h, ByteBuffer b) {
        String group = readString(b);
        return errorOnly(h, 1, groups.leaveGroup(group, readString(b)));
    }

    /**
     * throttleFrom is the first version that carries a throttle time, so 0 means every version
     * does.
     */
    private static byte[] errorOnly(RequestHeader h, int throttleFrom, short error) {
        Writer w = new Writer();
        if (h.apiVersion() >= throttleFrom) w.i32(0);
        return w.i16(error).toArray();
    }

    private byte[] offsetCommit(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        String group = readString(b);
        b.getInt(); // generation
        readString(b); // member id
        // Retention exists only up to v4; later versions pass -1.
        long retentionMs = v <= 4 ? b.getLong() : -1;
        if (v >= 7) readString(b); // group instance id
        Writer w = new Writer();
        if (v >= 3) w.i32(0);
        int topics = b.getInt();
        w.i32(topics);
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int partitions = b.getInt();
            w.str(topic).i32(partitions);
            for (int i = 0; i < partitions; i++) {
                int partition = b.getInt();
                long offset = b.getLong();
                if (v >= 6) b.getInt(); // leader epoch
                String meta = readString(b);
                // Each offset is stored directly and always answered with error 0; null metadata
                // is stored as an empty string.
                groups.commitOffset(group, topic, partition, offset, meta != null ? meta : "", retentionMs);
                w.i32(partition).i16(0);
            }
        }
        return w.toArray();
    }

    private byte[] offsetFetch(RequestHeader h, ByteBuffer b) {
        short v = h.apiVersion();
        String group = readString(b);
        Map<String, List<Integer>> wanted = new LinkedHashMap<>();
        int topics = b.getInt();
        // A negative count (null array) asks for every partition the group has committed, and the
        // loop below then does nothing.
        if (topics < 0) {
            groups.fetchAllCommitted(group).keySet().forEach(tp ->
                    wanted.computeIfAbsent(tp.topic(), k -> new ArrayList<>()).add(tp.partition()));
        }
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            List<Integer> partitions = wanted.computeIfAbsent(topic, k -> new ArrayList<>());
            int n = b.getInt();
            for (int i = 0; i < n; i++) partitions.add(b.getInt());
        }
        Writer w = new Writer();
        if (v >= 3) w.i32(0);
        w.i32(wanted.size());
        for (var e : wanted.entrySet()) {
            w.str(e.getKey()).i32(e.getValue().size());
            for (int partition : e.getValue()) {
                var committed = groups.fetchOffsetAndMetadata(group, e.getKey(), partition);
                w.i32(partition).i64(committed.offset());
                // v5 adds leader epoch, -1 for unknown.
                if (v >= 5) w.i32(-1);
                w.str(committed.metadata()).i16(0);
            }
        }
        // v2 adds a top-level error, always 0.
        if (v >= 2) w.i16(0);
        return w.toArray();
    }

    // ── Producer ids and transactions ──

    private byte[] initProducerId(RequestHeader h, ByteBuffer b) {
        String transactionalId = readString(b);
        // The int after the transactional id is the transaction timeout in milliseconds.
        var result = transactions.initProducerId(transactionalId, b.getInt());
        return new Writer().i32(0).i16(result.errorCode()).i64(result.producerId())
                .i16(result.producerEpoch()).toArray();
    }

    private byte[] addPartitionsToTxn(RequestHeader h, ByteBuffer b) {
        readString(b); // transactional id
        long producerId = b.getLong();
        short epoch = b.getShort();
        List<TransactionCoordinator.TopicPartition> partitions = new ArrayList<>();
        int topics = b.getInt();
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int n = b.getInt();
            for (int i = 0; i < n; i++) partitions.add(new TransactionCoordinator.TopicPartition(topic, b.getInt()));
        }
        var result = transactions.addPartitionsToTxn(producerId, epoch, partitions);
        // A partition without its own entry gets the overall error code.
        return writePartitionErrors(partitions, tp -> result.partitionErrors().getOrDefault(tp, result.errorCode()));
    }

    private byte[] addOffsetsToTxn(RequestHeader h, ByteBuffer b) {
        readString(b); // transactional id
        long producerId = b.getLong();
        short epoch = b.getShort();
        // The trailing string is the group id; a throttle time leads the answer in every version.
        return errorOnly(h, 0, transactions.addOffsetsToTxn(producerId, epoch, readString(b)));
    }

    private byte[] txnOffsetCommit(RequestHeader h, ByteBuffer b) {
        readString(b); // transactional id
        String group = readString(b);
        long producerId = b.getLong();
        short epoch = b.getShort();
        Map<TransactionCoordinator.TopicPartition, Long> offsets = new LinkedHashMap<>();
        int topics = b.getInt();
        for (int t = 0; t < topics; t++) {
            String topic = readString(b);
            int n = b.getInt();
            for (int i = 0; i < n; i++) {
                var tp = new TransactionCoordinator.TopicPartition(topic, b.getInt());
                // A partition listed twice keeps the later offset, at the map position where it
                // first appeared.
                offsets.put(tp, b.getLong());
                if (h.apiVersion() >= 2) b.getInt(); // leader epoch
                readString(b); // metadata
            }
        }
        var result = transactions.txnOffsetCommit(producerId, epoch, group, offsets);
        return writePartitionErrors(new ArrayList<>(offsets.keySet()),
                tp -> result.partitionErrors().getOrDefault(tp, result.errorCode()));
    }

    private byte[] endTxn(RequestHeader h, ByteBuffer b) {
        readString(b); // transactional id
        long producerId = b.getLong();
        short epoch = b.getShort();
        // The final byte selects commit when nonzero and abort when zero.
        return errorOnly(h, 0, transactions.endTxn(producerId, epoch, b.get() != 0).errorCode());
    }

    /** throttle, then [topic, [partition, error]] grouped by topic in request order. */
    private static byte[] writePartitionErrors(List<TransactionCoordinator.TopicPartition> partitions,
                                               java.util.function.Function<TransactionCoordinator.TopicPartition, Short> error) {
        // Partitions of a topic listed in pieces are merged under that topic, keeping first-seen
        // order.
        Map<String, List<TransactionCoordinator.TopicPartition>> byTopic = new LinkedHashMap<>();
        for (var tp : partitions) byTopic.computeIfAbsent(tp.topic(), k -> new ArrayList<>()).add(tp);
        Writer w = new Writer().i32(0).i32(byTopic.size());
        for (var e : byTopic.entrySet()) {
            w.str(e.getKey()).i32(e.getValue().size());
            for (var tp : e.getValue()) w.i32(tp.partition()).i16(error.apply(tp));
        }
        return w.toArray();
    }
}
