/*
 * Runs the connector program end to end against a local PostgreSQL and Redis. start writes YAML
 * connector files into a new folder, builds the program on it and waits for the tasks to leave
 * CREATED. follow collects a topic's events from the in-process bus. Each test then inserts rows
 * and polls until the expected effect appears or a deadline passes.
 */
package com.cydato.connect;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.runtime.ConnectorTask;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class StreamFlowConnectTest {

    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * Starts the program on connector YAMLs written into a fresh folder under dir, with extra properties,
     * and waits until every started connector's task runs (a sink task drops records until then).
     */
    public static StreamFlowConnect start(Path dir, Map<String, String> extra, String... yamls) throws Exception {
        // The nanosecond suffix gives each start its own folder, so files from another start in
        // the same dir are not picked up.
        Path connectors = Files.createDirectories(dir.resolve("connectors-" + System.nanoTime()));
        for (int i = 0; i < yamls.length; i++) Files.writeString(connectors.resolve(i + ".yaml"), yamls[i]);
        Properties props = new Properties();
        props.setProperty("connectors.dir", connectors.toString());
        // Points the source config at a file that is never written.
        props.setProperty("source.config.file", dir.resolve("none.properties").toString());
        props.putAll(extra);
        StreamFlowConnect app = new StreamFlowConnect(props, null);
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms for up to 10 seconds. It returns when no connector task is still
        // CREATED, or at the deadline either way, so the caller cannot tell which happened.
        while (app.runtime().getRegistry().getAll().stream().anyMatch(c -> app.runtime().taskState(c.connectorId())
                .orElse(null) == ConnectorTask.State.CREATED) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return app;
    }

    /** The topic's events: those already stored, then each one as it is stored. */
    public static List<StreamEvent> follow(StreamFlowConnect app, String topic) {
        List<StreamEvent> events = new CopyOnWriteArrayList<>();
        Set<String> positions = ConcurrentHashMap.newKeySet();
        // Deduplicates by partition and offset, since an event stored between subscribe and the
        // reads below arrives through both.
        Consumer<StreamEvent> add = e -> { if (positions.add(e.getPartition() + ":" + e.getOffset())) events.add(e); };
        // Subscribing before reading means no event can fall between the backlog read and live
        // delivery.
        app.bus().subscribe(topic, add);
        int partitions = app.bus().getTopicPartitions().getOrDefault(topic, 0);
        // Reads each existing partition from offset 0; a topic not yet created has 0 partitions
        // and gives no backlog.
        for (int p = 0; p < partitions; p++) app.bus().read(topic, p, 0, Integer.MAX_VALUE).forEach(add);
        return events;
    }

    public static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        return start(dir, Map.of(), yamls);
    }

    @Test
    void rowsInsertedIntoPostgresReachRedisThroughTheEngine(@TempDir Path dir) throws Exception {
        try (Connection db = DriverManager.getConnection(PG, "postgres", null); Statement st = db.createStatement()) {
            // Recreating the table restarts the serial ids, so the incrementing source sees only
            // this run's rows.
            st.execute("DROP TABLE IF EXISTS pipeline_orders");
            st.execute("CREATE TABLE pipeline_orders (id SERIAL PRIMARY KEY, item TEXT)");
            RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
            RedisCommands<String, String> redis = client.connect().sync();
            // Clears keys left by earlier runs so the count below counts only this run.
            redis.keys("pipeline:*").forEach(redis::del);
            try (StreamFlowConnect app = start(dir, """
                    connectorId: jdbc-source
                    jdbc.url: %s
                    jdbc.username: postgres
                    jdbc.topic: pipeline-orders
                    jdbc.source.table: pipeline_orders
                    jdbc.source.mode: INCREMENTING
                    jdbc.source.incrementing.column: id
                    jdbc.source.poll.interval.ms: 100
                    """.formatted(PG), """
                    connectorId: redis-sink
                    topic: pipeline-orders
                    redis.host: 127.0.0.1
                    redis.mode: kv
                    redis.key.prefix: "pipeline:"
                    """, "connectorId: no-such-connector\n")) {
                st.execute("INSERT INTO pipeline_orders (item) VALUES ('apple'), ('pear')");
                long deadline = System.currentTimeMillis() + 15_000;
                while (redis.keys("pipeline:*").size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
                assertEquals(2, redis.keys("pipeline:*").size());
                // At least one stored value must hold the pear row's item field.
                assertTrue(redis.keys("pipeline:*").stream().map(redis::get).anyMatch(v -> v.contains("\"item\":\"pear\"")));
            } finally {
                client.shutdown();
            }
        }
    }

    @Test
    void aSecondFileWithARegisteredIdAndUnreadableFilesAreSkipped(@TempDir Path dir) throws Exception {
        try (Connection db = DriverManager.getConnection(PG, "postgres", null); Statement st = db.createStatement()) {
            st.execute("DROP TABLE IF EXISTS dup_orders");
            st.execute("CREATE TABLE dup_orders (id SERIAL PRIMARY KEY, item TEXT)");
            // A template whose %s is the topic; the first and last files both use it, so they
            // share the connector id jdbc-source.
            String source = "connectorId: jdbc-source\njdbc.url: " + PG + "\njdbc.username: postgres\njdbc.topic: %s\n";
            // The middle files are empty, lack a connectorId, and are not a YAML map.
            try (StreamFlowConnect app = start(dir, source.formatted("dup-first") + """
                    jdbc.source.table: dup_orders
                    jdbc.source.mode: INCREMENTING
                    jdbc.source.incrementing.column: id
                    jdbc.source.poll.interval.ms: 100
                    """, "", "topic: no-id\n", "[not, a, map", source.formatted("dup-second"))) {
                // The first file's source keeps its settings and runs; the second file is not run.
                List<StreamEvent> first = follow(app, "dup-first");
                st.execute("INSERT INTO dup_orders (item) VALUES ('fig')");
                long deadline = System.currentTimeMillis() + 15_000;
                while (first.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
                // Exactly one event: the single inserted row, seen once despite the
                // subscribe-then-read overlap.
                assertEquals(1, first.size());
                assertEquals(ConnectorTask.State.RUNNING, app.runtime().taskState("jdbc-source").orElseThrow());
            }
        }
    }
}
