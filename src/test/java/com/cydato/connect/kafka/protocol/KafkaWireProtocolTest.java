/*
 * Checks the Kafka wire-protocol layer: request header parsing, record batch decoding, transaction
 * fencing, and the request handler built over an in-process bus. Most tests build request bytes by
 * hand in Kafka's big-endian layout. They parse the header with readRequestHeader, pass the rest
 * of the buffer to handler.handle, and read error codes at fixed offsets in the response. JUnit
 * creates a new instance for each test, so each test gets a fresh bus and handler, and the bus
 * checks after Produce calls see only that test's data.
 */
package com.cydato.connect.kafka.protocol;

import com.cydato.core.engine.InProcessEventBus;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Request headers, record batch decoding and the ApiVersions rules the Kafka clients rest on. */
class KafkaWireProtocolTest {

    /**
     * The same bus serves as publisher and reader, so records accepted by a Produce request can be
     * read back with bus.read.
     */
    private final InProcessEventBus bus = new InProcessEventBus(4);
    private final KafkaRequestHandler handler =
            KafkaProtocolServer.builder().eventPublisher(bus).eventReader(bus).build().requestHandler();

    /** A request: header v1 (+ empty tagged fields when flexible) followed by body. */
    private static ByteBuffer request(int apiKey, int version, boolean flexible, byte[] body) {
        byte[] client = "cli".getBytes(StandardCharsets.UTF_8);
        // The 10 fixed bytes are api key 2 + version 2 + correlation id 4 + client-id length 2. A
        // flexible request with a 7-byte body therefore takes 10 + 3 + 1 + 7 = 21 bytes.
        ByteBuffer b = ByteBuffer.allocate(10 + client.length + (flexible ? 1 : 0) + body.length);
        // The correlation id is always 42, and the ApiVersions test expects it echoed back in the
        // response.
        b.putShort((short) apiKey).putShort((short) version).putInt(42).putShort((short) client.length).put(client);
        // A single zero byte is an unsigned-varint count of zero tagged fields.
        if (flexible) b.put((byte) 0);
        return b.put(body).flip();
    }

    @Test
    void requestHeaderIsReadForNonFlexibleAndFlexibleVersions() {
        // Api key 3 with version 8 is non-flexible. The body byte 7 is a marker: if the header was
        // read to its exact end, the next get returns 7.
        ByteBuffer v8 = request(3, 8, false, new byte[]{7});
        var h = KafkaWireProtocol.readRequestHeader(v8);
        assertEquals(new KafkaWireProtocol.RequestHeader((short) 3, (short) 8, 42, "cli"), h);
        assertEquals(7, v8.get());

        // Metadata v9 is flexible: the header ends with tagged fields (here one, tag 0 of 2 bytes).
        ByteBuffer v9 = ByteBuffer.allocate(16)
                .putShort((short) 3).putShort((short) 9).putInt(43).putShort((short) -1)
                .put((byte) 1).put((byte) 0).put((byte) 2).put((byte) 1).put((byte) 1).put((byte) 7).flip();
        // Client-id length -1 must decode to null. The parser must also skip the one tagged field
        // (tag 0, size 2, bytes 1 1) by its size to land on the marker 7.
        h = KafkaWireProtocol.readRequestHeader(v9);
        assertNull(h.clientId());
        assertEquals(7, v9.get());
    }

    @ParameterizedTest
    @ValueSource(strings = {"none", "gzip", "zstd"})
    void recordBatchesAreDecodedForEachCompression(String codec) {
        var headers = new RecordHeader[]{new RecordHeader("h", "x".getBytes())};
        // The two records share one batch. The first has a key and a header, the second has a null
        // key and a later timestamp.
        MemoryRecords records = MemoryRecords.withRecords(Compression.of(codec).build(),
                new SimpleRecord(1000L, "k".getBytes(), "v1".getBytes(), headers),
                new SimpleRecord(1005L, null, "v2".getBytes()));
        var batches = KafkaWireProtocol.readRecordBatches(records.buffer());
        assertEquals(1, batches.size());
        var recs = batches.getFirst().records();
        assertEquals(2, recs.size());
        assertArrayEquals("k".getBytes(), recs.get(0).key());
        assertEquals(Map.of("h", "x"), recs.get(0).headers());
        assertNull(recs.get(1).key());
        assertArrayEquals("v2".getBytes(), recs.get(1).value());
        // Kafka stores record timestamps as deltas from the batch's first timestamp, so 1005 must
        // be rebuilt from 1000 + 5.
        assertEquals(1005L, recs.get(1).timestamp());
    }

    @Test
    void corruptOrUnsupportedBatchesAreRefusedAndNotStored() {
        MemoryRecords records = MemoryRecords.withRecords(Compression.NONE, new SimpleRecord("payload".getBytes()));
        byte[] corrupt = new byte[records.sizeInBytes()];
        records.buffer().get(corrupt);
        // The batch CRC-32C covers everything from the attributes field to the end of the batch,
        // so a change to any one bit there is detected.
        corrupt[corrupt.length - 3] ^= 1; // inside the value: the CRC-32C no longer matches
        assertThrows(IllegalArgumentException.class, () -> KafkaWireProtocol.readRecordBatches(ByteBuffer.wrap(corrupt)));
        // Sent through Produce, the same bytes do not throw out of the handler. The parse failure
        // becomes partition error code 2.
        assertEquals(2, produceError(corrupt)); // CORRUPT_MESSAGE

        // This lz4 batch is well formed, but the handler answers 76 instead of decoding it.
        MemoryRecords lz4 = MemoryRecords.withRecords(Compression.lz4().build(), new SimpleRecord("p".getBytes()));
        byte[] bytes = new byte[lz4.sizeInBytes()];
        lz4.buffer().get(bytes);
        assertEquals(76, produceError(bytes)); // UNSUPPORTED_COMPRESSION_TYPE
        // Neither refused batch created a topic partition on the bus.
        assertEquals(0, bus.getTopicPartitions().size());
    }

    @Test
    void aRepeatedIdempotentBatchIsAnsweredAsDuplicateAndStoredOnce() {
        // Producer id 5000, epoch 0, base sequence 0: sending these same bytes twice repeats the
        // same sequence.
        MemoryRecords batch = MemoryRecords.withIdempotentRecords(Compression.NONE, 5000L, (short) 0, 0,
                new SimpleRecord("once".getBytes()));
        byte[] bytes = new byte[batch.sizeInBytes()];
        batch.buffer().get(bytes);
        assertEquals(0, produceError(bytes));
        assertEquals(46, produceError(bytes)); // DUPLICATE_SEQUENCE_NUMBER
        // Reading up to 10 records from offset 0 of "t"/0 finds only the first send.
        assertEquals(1, bus.read("t", 0, 0, 10).size());
    }

    @Test
    void aTransactionFencedByANewProducerIsReportedAborted() {
        TransactionCoordinator transactions = new TransactionCoordinator();
        TransactionCoordinator.InitResult first = transactions.initProducerId("tx", 60_000);
        transactions.addPartitionsToTxn(first.producerId(), first.producerEpoch(),
                List.of(new TransactionCoordinator.TopicPartition("t", 0)));
        // A second initProducerId for the same transactional id bumps the epoch by one. The first
        // producer's transaction, already holding partition t-0, counts as aborted.
        TransactionCoordinator.InitResult second = transactions.initProducerId("tx", 60_000);
        assertEquals(first.producerEpoch() + 1, second.producerEpoch());
        assertEquals(Set.of(first.producerId()), transactions.getAbortedProducerIds());
    }

    /** Sends Produce v3 (acks 1) for topic "t" partition 0 and returns the partition's error code. */
    private int produceError(byte[] records) {
        // Body size 27 = transactional id -1 (2) + acks (2) + timeout (4) + topic count (4) + name
        // length and 't' (3) + partition count (4) + partition index (4) + records length (4).
        ByteBuffer body = ByteBuffer.allocate(27 + records.length)
                .putShort((short) -1).putShort((short) 1).putInt(1000)
                .putInt(1).putShort((short) 1).put((byte) 't')
                .putInt(1).putInt(0).putInt(records.length).put(records).flip();
        ByteBuffer req = request(0, 3, false, bytes(body));
        ByteBuffer resp = ByteBuffer.wrap(handler.handle(KafkaWireProtocol.readRequestHeader(req), req));
        // 4+4+4+2+1+4+4 = 23 bytes, which puts the position on the first partition's int16 error
        // code.
        resp.position(4 + 4 + 4 + 2 + 1 + 4 + 4); // size, correlation, topics, name "t", partitions, index
        return resp.getShort();
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        // duplicate reads the bytes without moving the caller's buffer position.
        b.duplicate().get(out);
        return out;
    }

    /** ApiVersions answer as key -> {min, max}; the buffer is positioned after the error code. */
    private static Map<Short, short[]> apiKeys(ByteBuffer resp, boolean compact) {
        // A compact array stores its length as N+1, with 0 meaning null, so 19 entries arrive as
        // varint 20.
        int n = compact ? KafkaWireProtocol.readUnsignedVarint(resp) - 1 : resp.getInt();
        Map<Short, short[]> keys = new HashMap<>();
        for (int i = 0; i < n; i++) {
            keys.put(resp.getShort(), new short[]{resp.getShort(), resp.getShort()});
            // In flexible versions each entry ends with its own tagged-field section, which must
            // be skipped before the next key.
            if (compact) KafkaWireProtocol.skipTaggedFields(resp);
        }
        return keys;
    }

    @Test
    void apiVersionsAdvertisesTheImplementedVersions() {
        // ApiVersions v3 body: compact string "cli" (length byte 4 = 3+1), compact string "1"
        // (length byte 2), then zero tagged fields.
        ByteBuffer req = request(18, 3, true, new byte[]{4, 'c', 'l', 'i', 2, '1', 0});
        ByteBuffer resp = ByteBuffer.wrap(handler.handle(KafkaWireProtocol.readRequestHeader(req), req));
        // The size prefix counts every byte after itself.
        assertEquals(resp.remaining() - 4, resp.getInt());
        assertEquals(42, resp.getInt()); // response header v0 even for v3
        assertEquals(0, resp.getShort());
        var keys = apiKeys(resp, true);
        // Produce is advertised as 3..8, Fetch as 4..11 and key 36 as 0..0, out of 19 keys in all.
        assertArrayEquals(new short[]{3, 8}, keys.get((short) 0));
        assertArrayEquals(new short[]{4, 11}, keys.get((short) 1));
        assertArrayEquals(new short[]{0, 0}, keys.get((short) 36));
        assertEquals(19, keys.size());
        // The throttle time comes after the key array.
        assertEquals(0, resp.getInt()); // throttle
    }

    @Test
    void unsupportedVersionsGetUnsupportedVersionOrEndTheConnection() {
        // Version 9 is above the highest supported ApiVersions version, 3.
        ByteBuffer req = request(18, 9, true, new byte[]{0});
        ByteBuffer resp = ByteBuffer.wrap(handler.handle(KafkaWireProtocol.readRequestHeader(req), req));
        // Skip the size and correlation id (4 + 4) to reach the error code.
        resp.position(8);
        assertEquals(35, resp.getShort()); // UNSUPPORTED_VERSION, v0 layout with the supported ranges
        // This answer uses the v0 layout with an int32 array count, so apiKeys is called
        // non-compact. The answer lists ApiVersions' own range 0..3.
        assertArrayEquals(new short[]{0, 3}, apiKeys(resp, false).get((short) 18));
        // The v0 layout has no throttle field, so nothing follows the key array.
        assertEquals(0, resp.remaining());

        ByteBuffer produceV2 = request(0, 2, false, new byte[0]);
        var header = KafkaWireProtocol.readRequestHeader(produceV2);
        // Produce v2 is below the minimum of 3. For this key, handle throws instead of writing an
        // error response.
        assertThrows(UnsupportedOperationException.class, () -> handler.handle(header, produceV2));
    }
}
