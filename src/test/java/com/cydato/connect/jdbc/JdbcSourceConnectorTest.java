/*
 * Tests JdbcSourceConnector against PostgreSQL through PgFixture. It checks that each polling mode
 * and a custom query deliver new rows once each, that bulk mode re-reads the table, that small
 * batches keep key order across timestamp ties, that identifiers are quoted or rejected, and that
 * the pool reuses healthy connections and replaces closed ones. Most tests recreate their table
 * with sql and start the program from YAML. The batch test instead drives the connector directly
 * through poll.
 */
package com.cydato.connect.jdbc;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.cydato.connect.jdbc.PgFixture.PG;
import static com.cydato.connect.jdbc.PgFixture.awaitEvents;
import static com.cydato.connect.jdbc.PgFixture.sql;
import static com.cydato.connect.jdbc.PgFixture.start;
import static com.cydato.connect.jdbc.PgFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcSourceConnectorTest {

    /**
     * Column set shared by every table. updated_at defaults to clock_timestamp(), the time of each
     * call rather than of the transaction, so rows inserted later get later timestamps.
     */
    private static final String TABLE = "(id SERIAL PRIMARY KEY, item TEXT, price NUMERIC(6,2), ok BOOLEAN,"
            + " updated_at TIMESTAMP NOT NULL DEFAULT clock_timestamp())";

    /** Each incremental mode and a custom query: new rows arrive once each, none twice. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jdbc_inc | jdbc.source.mode: INCREMENTING\\njdbc.source.table: public.jdbc_inc",
            "jdbc_ts  | jdbc.source.mode: TIMESTAMP\\njdbc.source.table: public.jdbc_ts",
            "jdbc_tsi | jdbc.source.mode: timestamp_incrementing\\njdbc.source.table: public.jdbc_tsi",
            "jdbc_q   | jdbc.source.query: SELECT * FROM jdbc_q WHERE id > :offset_incrementing"
                    + " AND updated_at > :offset_timestamp ORDER BY id"})
    void rowsArriveOnceInEachModeFromTheStart(String table, String modeLines, @TempDir Path dir) throws Exception {
        // Dropping and recreating the table makes every run start from exactly the two rows a and
        // b.
        sql("DROP TABLE IF EXISTS " + table, "CREATE TABLE " + table + TABLE,
                "INSERT INTO " + table + " (item) VALUES ('a'), ('b')");
        // The topic is the table name with dashes, so jdbc_inc becomes jdbc-inc.
        String topic = table.replace('_', '-');
        try (StreamFlowConnect app = start(dir, "", """
                connectorId: jdbc-source
                jdbc.url: %s
                jdbc.username: postgres
                jdbc.topic: %s
                jdbc.source.incrementing.column: id
                jdbc.source.timestamp.column: updated_at
                jdbc.source.poll.interval.ms: 50
                %s
                """.formatted(PG, topic, modeLines.replace("\\n", "\n")))) {
            // Exact counts after each insert show that rows already delivered are not sent again.
            assertEquals(2, awaitEvents(app, topic, 2).size());
            sql("INSERT INTO " + table + " (item) VALUES ('c')");
            assertEquals(3, awaitEvents(app, topic, 3).size());
            sql("INSERT INTO " + table + " (item) VALUES ('d')");
            List<String> items = awaitEvents(app, topic, 4).stream()
                    .map(e -> text(e).replaceAll(".*\"item\":\"(\\w)\".*", "$1")).sorted().toList();
            assertEquals(List.of("a", "b", "c", "d"), items);
        }
    }

    @Test
    void bulkModeReadsTheWholeTableEveryPollWithMappedValues(@TempDir Path dir) throws Exception {
        // One row with every column type set, so each value mapping shows in the JSON.
        sql("DROP TABLE IF EXISTS jdbc_bulk", "CREATE TABLE jdbc_bulk" + TABLE,
                "INSERT INTO jdbc_bulk (item, price, ok, updated_at) VALUES ('a', 1.50, true, '2026-01-02 12:00:00')");
        try (StreamFlowConnect app = start(dir, "", """
                connectorId: jdbc-source
                jdbc.url: %s
                jdbc.username: postgres
                jdbc.topic: jdbc-bulk
                jdbc.source.table: jdbc_bulk
                jdbc.source.poll.interval.ms: 50
                """.formatted(PG))) {
            // Bulk mode keeps no offset, so the same row comes back on every poll, and two events
            // are enough to show it.
            List<StreamEvent> events = awaitEvents(app, "jdbc-bulk", 2);
            assertTrue(events.size() >= 2);
            String json = text(events.get(0));
            // NUMERIC keeps its scale as 1.50, BOOLEAN becomes a JSON boolean, and TIMESTAMP
            // becomes a string with a T separator. Only the prefix is checked, so the fraction and
            // zone format are left open.
            assertTrue(json.startsWith("{\"id\":1,\"item\":\"a\",\"price\":1.50,\"ok\":true,\"updated_at\":\"2026-01-02T"), json);
            // A later poll yields identical JSON for the unchanged row.
            assertEquals(json, text(events.get(1)));
        }
    }

    /** Small batches: rows come in key order, and rows sharing a timestamp are neither skipped nor repeated. */
    @Test
    void smallBatchesFollowTheOrderAndTheTimestampTieBreak() throws Exception {
        // All three rows share one timestamp and are inserted out of id order, so only the id
        // column can order them. A timestamp offset alone would skip or repeat the rows tied with
        // the last one read.
        sql("DROP TABLE IF EXISTS jdbc_ties", "CREATE TABLE jdbc_ties" + TABLE,
                "INSERT INTO jdbc_ties (id, item, updated_at) VALUES"
                        + " (3, 'c', '2026-01-01'), (1, 'a', '2026-01-01'), (2, 'b', '2026-01-01')");
        for (String mode : List.of("INCREMENTING", "TIMESTAMP_INCREMENTING")) {
            JdbcSourceConnector connector = new JdbcSourceConnector();
            // batch.max.rows 1 limits each poll to one row. Five polls are more than the three
            // rows need, so the extra polls must return nothing.
            connector.initialize(new ConnectorConfig("jdbc-source", Map.of("jdbc.url", PG, "jdbc.username", "postgres",
                    "jdbc.source.table", "jdbc_ties", "jdbc.source.mode", mode, "jdbc.source.poll.interval.ms", 1,
                    "jdbc.source.batch.max.rows", 1, "jdbc.source.incrementing.column", "id",
                    "jdbc.source.timestamp.column", "updated_at")));
            connector.start();
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < 5; i++) connector.poll(Duration.ZERO).stream().map(SourceRecord::key).forEach(keys::add);
            connector.stop();
            // Keys are the ids as text, in ascending order, each appearing once, in both modes.
            assertEquals(List.of("1", "2", "3"), keys, mode);
        }
    }

    @Test
    void identifiersAreQuotedPerPartAndUnsafeNamesRejected() {
        // Each dotted part of the name is quoted separately.
        assertEquals("\"public\".\"orders\"", SqlIdentifier.quote("public.orders"));
        assertEquals("\"orders\"", SqlIdentifier.quote("orders"));
        // Rejected inputs: statement text, a leading digit, a space, a double quote, a hyphen and
        // a blank name.
        for (String bad : new String[] {"orders; DROP TABLE x", "1orders", "a b", "a\"b", "a-b", " "}) {
            assertThrows(IllegalArgumentException.class, () -> SqlIdentifier.quote(bad), bad);
        }
        // The incrementing column name is validated when the config is parsed, before any query is
        // built.
        assertThrows(IllegalArgumentException.class,
                () -> JdbcConnectorConfig.from(Map.of("jdbc.source.table", "t", "jdbc.source.incrementing.column", "id)--")));
    }

    @Test
    void poolHandsBackReleasedConnectionsAndReplacesBrokenOnes() throws Exception {
        // Capacity 1 with a null password, so any later acquire can only be served by the released
        // connection or a new one.
        try (JdbcConnectionPool pool = new JdbcConnectionPool(PG, "postgres", null, 1)) {
            Connection first = pool.acquire();
            pool.release(first);
            // A released healthy connection is handed back as the same object.
            assertSame(first, pool.acquire());
            // Closing it and then releasing it puts a broken connection back into the pool.
            first.close();
            pool.release(first);
            // The preemptive timeout fails the test if acquire blocks instead of replacing the
            // closed connection.
            Connection replacement = assertTimeoutPreemptively(Duration.ofSeconds(5), pool::acquire);
            assertNotSame(first, replacement);
            assertTrue(replacement.isValid(1));
            pool.release(replacement);
        }
    }
}
