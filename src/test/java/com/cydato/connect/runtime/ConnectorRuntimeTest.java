/*
 * Tests the connector runtime over one in-process bus, used as both publisher and reader, and an
 * in-memory offset store. The runtime tests cover where source offsets are stored, ids taken from
 * config, health-triggered restarts with backoff, and a sink that is retried until it fails. Other
 * tests check the dead-letter queue, the sandbox and the backpressure buffer on their own.
 * Connector work runs on other threads, so most checks poll through await instead of asserting at
 * once, and the runtime is closed after every test.
 */
package com.cydato.connect.runtime;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.core.engine.InProcessEventBus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectorRuntimeTest {

    final InProcessEventBus bus = new InProcessEventBus(1);
    final InMemoryOffsetStore offsets = new InMemoryOffsetStore();
    /**
     * The same bus instance is passed twice, once for publishing and once for reading, so records
     * a source emits can be read back directly.
     */
    final ConnectorRuntime runtime = new ConnectorRuntime(new ConnectorRegistry(), offsets, bus, bus, 3, Duration.ofSeconds(2));

    /**
     * JUnit builds a new instance, and so a new runtime, for each test. Closing it here keeps the
     * runtime one test started from running into the next.
     */
    @AfterEach
    void close() { runtime.close(); }

    /**
     * Polls every 20 ms for up to 10 s, then asserts once more, so a timeout fails with the
     * condition still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** A source emitting one record with an offset per poll; its id is fixed, or taken from the config when null. */
    static class TestSource implements SourceConnector {
        final String fixedId;
        /**
         * Filled by initialize. It matters only when fixedId is null, and stays "unset" until
         * then.
         */
        String id = "unset";
        /**
         * Counts start calls, so the health test can tell the first start from a restart.
         */
        final AtomicInteger starts = new AtomicInteger();
        /**
         * Volatile because the test thread switches it to FAILED while another thread reads it.
         */
        volatile ConnectorStatus status = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "ok");
        final AtomicInteger polls = new AtomicInteger();

        TestSource(String fixedId) { this.fixedId = fixedId; }
        public String connectorId() { return fixedId != null ? fixedId : id; }
        public void initialize(ConnectorConfig config) { id = config.connectorId(); }
        public void start() { starts.incrementAndGet(); }
        public void stop() {}
        public ConnectorStatus status() { return status; }
        public ConnectorMetadata metadata() { return ConnectorMetadata.builder().connectorId(connectorId()).build(); }
        public void close() {}
        public List<SourceRecord> poll(Duration timeout) {
            // Only the first poll yields a record, so exactly one record and one offset are
            // produced however often the task polls.
            if (polls.incrementAndGet() > 1) return List.of();
            // Source partition {table: t} and offset {pos: 7} are the key and value the offset
            // test loads back.
            return List.of(new SourceRecord("src-topic", "k", "v".getBytes(), Map.of(),
                    Map.of("table", "t"), Map.of("pos", 7L), 1L));
        }
        public void commit(List<SourceOffset> o) {}
        public SourceOffset currentOffset() { return null; }
    }

    static class FailingSink implements SinkConnector {
        final AtomicInteger puts = new AtomicInteger();
        public String connectorId() { return "failing-sink"; }
        public void initialize(ConnectorConfig config) {}
        public void start() {}
        public void stop() {}
        public ConnectorStatus status() { return ConnectorStatus.of(ConnectorStatus.State.RUNNING, "ok"); }
        public ConnectorMetadata metadata() { return null; }
        public void close() {}
        /**
         * Every call is counted before it throws, so the count equals the number of attempts.
         */
        public void put(List<SinkRecord> records) { puts.incrementAndGet(); throw new IllegalStateException("down"); }
        public void flush(Map<String, SinkOffset> o) {}
        public SinkOffset currentOffset(String topic, int partition) { return null; }
    }

    /** A sink whose put runs on past the sandbox timeout; a stop during a put is recorded. */
    static class SlowSink extends FailingSink {
        /**
         * Volatile because put and stop can run on different threads.
         */
        volatile boolean inPut, stoppedDuringPut;
        final AtomicInteger stops = new AtomicInteger();

        @Override public void put(List<SinkRecord> records) {
            inPut = true;
            // Spins for 300 ms, six times the 50 ms sandbox timeout used below.
            long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) Thread.onSpinWait();   // not ended by the cancelling interrupt
            inPut = false;
        }
        @Override public void stop() {
            // This records whether stop arrived while put was still busy.
            stoppedDuringPut |= inPut;
            stops.incrementAndGet();
        }
    }

    @Test
    void aSandboxRestartWaitsForTheOperationStillRunning() throws Exception {
        SlowSink sink = new SlowSink();
        ConnectorSandbox sandbox = new ConnectorSandbox(sink, Duration.ofMillis(50), 1 << 20, 1);
        sandbox.start();
        assertFalse(sandbox.safePut(List.of()));   // the timeout reaches the threshold of 1: restart
        // The restart stops the sink exactly once. Waiting for that stop shows the restart took
        // place.
        await(() -> sink.stops.get() == 1);
        // The stop came only after the 300 ms put had ended.
        assertFalse(sink.stoppedDuringPut);
        sandbox.stop();
    }

    @Test
    void sourceOffsetsAreSavedAndDeletedUnderTheConnectorsId() throws Exception {
        runtime.start();
        TestSource source = new TestSource("fixed-source");
        // The config name "yaml-name" differs from the connector's own id, and offsets must be
        // stored under "fixed-source".
        runtime.registerConnector(source, new ConnectorConfig("yaml-name", Map.of()), true);
        await(() -> offsets.load("fixed-source", Map.of("table", "t")).isPresent());
        assertEquals(Map.of("pos", 7L), offsets.load("fixed-source", Map.of("table", "t")).orElseThrow());
        // The emitted record reached partition 0 of "src-topic" with its value intact.
        assertEquals("v", new String(bus.read("src-topic", 0, 0, 1).getFirst().payloadDirect()));
        runtime.unregisterConnector("fixed-source");
        // Unregistering also removes the connector's stored offsets.
        assertTrue(offsets.load("fixed-source", Map.of("table", "t")).isEmpty());
    }

    @Test
    void aConnectorTakingItsIdFromTheConfigIsRegisteredAndStartedUnderThatId() throws Exception {
        runtime.start();
        TestSource source = new TestSource(null);
        // With a null fixed id, the connector's id exists only after initialize. Registry lookups
        // must therefore find it as "from-config".
        runtime.registerConnector(source, new ConnectorConfig("from-config", Map.of()), true);
        assertTrue(runtime.getRegistry().contains("from-config"));
        await(() -> runtime.taskState("from-config").orElse(null) == ConnectorTask.State.RUNNING);
    }

    @Test
    void aFailedConnectorIsReportedOnTheHealthTopicAndRestartedAfterBackoff() throws Exception {
        // A copy-on-write list lets the bus callback append while the test thread reads.
        List<StreamEvent> health = new java.util.concurrent.CopyOnWriteArrayList<>();
        bus.subscribe("streamflow.connect.health", health::add);
        TestSource source = new TestSource("flaky");
        runtime.registerConnector(source, new ConnectorConfig("flaky", Map.of()), false);
        runtime.startConnector("flaky");
        // The status is set to FAILED before the runtime starts, so the first health check already
        // sees the failure.
        source.status = ConnectorStatus.of(ConnectorStatus.State.FAILED, "boom");
        long started = System.currentTimeMillis();
        runtime.start(); // the health monitor checks at once, then restarts after a 1 s backoff
        // Two starts: one from startConnector and one from the restart.
        await(() -> source.starts.get() == 2);
        // At least 1000 ms elapsed, which shows the restart waited out the backoff.
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals("flaky", health.getFirst().getHeaders().get("connector.id"));
        assertEquals("false", health.getFirst().getHeaders().get("healthy"));
    }

    @Test
    void aSinkThatKeepsFailingIsRetriedThenMarkedFailed() throws Exception {
        runtime.start();
        FailingSink sink = new FailingSink();
        // With max.retries 3 and input topic "in", the first event should cause three failing
        // puts.
        runtime.registerConnector(sink, new ConnectorConfig("failing-sink", Map.of("topic", "in", "max.retries", 3)), true);
        await(() -> runtime.taskState("failing-sink").orElse(null) == ConnectorTask.State.RUNNING);
        bus.publish(StreamEvent.builder().topic("in").key("a").payload("x".getBytes()).build());
        await(() -> runtime.taskState("failing-sink").orElse(null) == ConnectorTask.State.FAILED);
        // Exactly three put attempts happen before the task is marked FAILED.
        assertEquals(3, sink.puts.get());
    }

    @Test
    void deadLetterQueueRoutesToTheConnectorsTopicWithHeaders() {
        DeadLetterQueueManager dlq = new DeadLetterQueueManager(bus);
        // Original topic "orders", partition 1, offset 42, error message "rejected", retry count
        // 2: each should appear as a header.
        dlq.route("sink-1", new SinkRecord("orders", 1, "k", "body".getBytes(), Map.of(), 42, 5L), "rejected", 2);
        // The DLQ topic name is "__dlq." followed by the connector id.
        StreamEvent e = bus.read("__dlq.sink-1", 0, 0, 1).getFirst();
        assertEquals("body", new String(e.payloadDirect()));
        // Only the six dlq.* headers are compared, so other headers on the event would not fail
        // the test.
        assertEquals(Map.of("dlq.original.topic", "orders", "dlq.original.partition", "1", "dlq.original.offset", "42",
                        "dlq.error.message", "rejected", "dlq.retry.count", "2", "dlq.connector.id", "sink-1"),
                Map.of("dlq.original.topic", e.getHeaders().get("dlq.original.topic"),
                        "dlq.original.partition", e.getHeaders().get("dlq.original.partition"),
                        "dlq.original.offset", e.getHeaders().get("dlq.original.offset"),
                        "dlq.error.message", e.getHeaders().get("dlq.error.message"),
                        "dlq.retry.count", e.getHeaders().get("dlq.retry.count"),
                        "dlq.connector.id", e.getHeaders().get("dlq.connector.id")));
        // The depth is tracked per connector id and counts the one routed record.
        assertEquals(1, dlq.dlqDepth("sink-1"));
    }

    @Test
    void backpressureBufferBlocksWhenFullAndReportsUtilization() throws Exception {
        // Capacity 2: the third put must wait.
        BackpressureBuffer<String> buffer = new BackpressureBuffer<>(2);
        buffer.put("a");
        buffer.put("b");
        assertTrue(buffer.isBackpressured());
        Thread producer = Thread.ofVirtual().start(() -> {
            try { buffer.put("c"); } catch (InterruptedException ignored) { }
        });
        // The 100 ms pause lets the third put block. The thread still being alive shows it is
        // waiting.
        Thread.sleep(100);
        assertTrue(producer.isAlive());
        // Taking the oldest element frees a slot and lets the waiting put finish.
        assertEquals("a", buffer.take());
        producer.join(2000);
        // The order b, c shows the buffer hands elements out first in, first out.
        assertEquals(List.of("b", "c"), List.of(buffer.take(), buffer.poll(Duration.ofMillis(100))));
        // On an empty buffer, poll returns null once its timeout runs out.
        assertEquals(null, buffer.poll(Duration.ofMillis(50)));
    }
}
