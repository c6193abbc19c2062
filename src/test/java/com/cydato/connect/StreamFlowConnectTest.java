package com.cydato.connect;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamFlowConnectTest {

    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

    /** Starts the program on connector YAMLs written into a temp folder. */
    static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        Path connectors = Files.createDirectories(dir.resolve("connectors"));
        for (int i = 0; i < yamls.length; i++) Files.writeString(connectors.resolve(i + ".yaml"), yamls[i]);
        Properties props = new Properties();
        props.setProperty("connectors.dir", connectors.toString());
        props.setProperty("metrics.interval.seconds", "1");
        props.setProperty("source.config.file", dir.resolve("none.properties").toString());
        return new StreamFlowConnect(props, null);
    }

    @Test
    void rowsInsertedIntoPostgresReachRedisThroughTheEngine(@TempDir Path dir) throws Exception {
        try (Connection db = DriverManager.getConnection(PG, "postgres", null); Statement st = db.createStatement()) {
            st.execute("DROP TABLE IF EXISTS pipeline_orders");
            st.execute("CREATE TABLE pipeline_orders (id SERIAL PRIMARY KEY, item TEXT)");
            RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
            RedisCommands<String, String> redis = client.connect().sync();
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
                assertTrue(redis.keys("pipeline:*").stream().map(redis::get).anyMatch(v -> v.contains("\"item\":\"pear\"")));
            } finally {
                client.shutdown();
            }
        }
    }
}
