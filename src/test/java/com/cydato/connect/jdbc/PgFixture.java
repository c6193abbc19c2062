/*
 * Helpers for the PostgreSQL tests. sql runs statements against the local test database. start
 * writes a source properties file into a temp folder and starts the program with
 * source.config.file pointing at it. awaitEvents polls the program's bus until a topic holds
 * enough events, events gathers one topic from every partition, and text turns a payload back into
 * a string.
 */
package com.cydato.connect.jdbc;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test support for the PostgreSQL tests: SQL on the local database and the program's start. */
public final class PgFixture {

    public static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

    private PgFixture() {}

    public static void sql(String... statements) throws SQLException {
        // Each call opens a new connection as user postgres with a null password and runs the
        // statements in order. The first one that fails throws, and the rest are skipped.
        try (Connection db = DriverManager.getConnection(PG, "postgres", null); Statement st = db.createStatement()) {
            for (String s : statements) st.execute(s);
        }
    }

    /** Starts the program on connector YAMLs in a temp folder and a connect-source.properties text. */
    public static StreamFlowConnect start(Path dir, String sourceProperties, String... yamls) throws Exception {
        // The nanoTime suffix gives each call its own file, so several starts in one folder never
        // overwrite each other's properties.
        Path source = Files.writeString(dir.resolve("connect-source-" + System.nanoTime() + ".properties"), sourceProperties);
        return StreamFlowConnectTest.start(dir, Map.of("source.config.file", source.toString()), yamls);
    }

    /** Waits (at most 15 s) until the engine topic holds at least n events; returns all of them. */
    public static List<StreamEvent> awaitEvents(StreamFlowConnect app, String topic, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        List<StreamEvent> events = events(app, topic);
        // Returns after 15 s even if there are still fewer than n events, so callers must check
        // the size themselves.
        while (events.size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            events = events(app, topic);
        }
        return events;
    }

    private static List<StreamEvent> events(StreamFlowConnect app, String topic) {
        List<StreamEvent> all = new ArrayList<>();
        int partitions = app.bus().getTopicPartitions().getOrDefault(topic, 0);
        // Reads each partition from offset 0 with no limit. A topic the bus does not know gives 0
        // partitions and an empty list.
        for (int p = 0; p < partitions; p++) all.addAll(app.bus().read(topic, p, 0, Integer.MAX_VALUE));
        return all;
    }

    public static String text(StreamEvent event) {
        return new String(event.payloadDirect(), StandardCharsets.UTF_8);
    }
}
