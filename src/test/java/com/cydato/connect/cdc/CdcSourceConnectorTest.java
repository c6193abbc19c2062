/*
 * Runs the polling CDC source against a local PostgreSQL database "test" through the PgFixture
 * helpers. One test starts the full app from YAML in each mode and checks the snapshot, the
 * changes that follow, and a resume from the saved cursor after a restart. Another stops a
 * connector whose emitted rows were never polled. Two more drive pollOnce by hand with tiny chunks
 * to check cursor order and timestamp ties, and the last covers the cursor file store. Each test
 * recreates its own table, and the @TempDir state directory carries cursors across a restart.
 */
package com.cydato.connect.cdc;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.cydato.connect.jdbc.PgFixture.awaitEvents;
import static com.cydato.connect.jdbc.PgFixture.sql;
import static com.cydato.connect.jdbc.PgFixture.start;
import static com.cydato.connect.jdbc.PgFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdcSourceConnectorTest {

    /**
     * Appended to "CREATE TABLE name". clock_timestamp() gives the time of each call rather than
     * the transaction start, so rows from one INSERT can get different updated_at values.
     */
    private static final String TABLE = "(id SERIAL PRIMARY KEY, name TEXT,"
            + " updated_at TIMESTAMP NOT NULL DEFAULT clock_timestamp())";

    /**
     * The table name fills the first two slots, as connector name and table, then come the mode's
     * enum name and the state directory. Because the connector name is the table, each mode keeps
     * its cursor in its own subdirectory.
     */
    private static String yaml(CdcMode mode, String table, Path stateDir) {
        return """
                connectorId: cdc-source
                cdc.connector.name: %s
                cdc.database.hostname: 127.0.0.1
                cdc.database.name: test
                cdc.database.user: postgres
                cdc.tables: public.%s
                cdc.topic.prefix: cdc
                cdc.mode: %s
                cdc.incremental.column: id
                cdc.timestamp.column: updated_at
                cdc.poll.interval.ms: 50
                cdc.state.dir: %s
                """.formatted(table, table, mode, stateDir);
    }

    /** Snapshot rows, then inserts (and, with a timestamp, updates) as changes; after a restart only new changes. */
    @ParameterizedTest
    @EnumSource(CdcMode.class)
    void snapshotThenChangesThenResumeAfterRestart(CdcMode mode, @TempDir Path dir) throws Exception {
        String table = "cdc_" + mode.name().toLowerCase();
        String topic = "cdc.public." + table;
        sql("DROP TABLE IF EXISTS " + table, "CREATE TABLE " + table + TABLE,
                "INSERT INTO " + table + " (name) VALUES ('a'), ('b')");
        int changes = mode == CdcMode.INCREMENTING ? 1 : 2;   // an update moves no id
        try (StreamFlowConnect app = start(dir, "", yaml(mode, table, dir.resolve("state")))) {
            // Snapshot rows carry op "r". Their position header uses the same cdc-cursor:v1:
            // prefix as the cursor file checked after the session.
            List<StreamEvent> snapshot = awaitEvents(app, topic, 2);
            assertEquals(2, snapshot.size());
            for (StreamEvent e : snapshot) {
                assertEquals("r", e.getHeaders().get("cdc.op"));
                assertEquals("public." + table, e.getHeaders().get("cdc.table"));
                assertEquals("dbserver1", e.getHeaders().get("cdc.server"));
                assertTrue(e.getHeaders().get("cdc.position").startsWith("cdc-cursor:v1:"), e.getHeaders().toString());
            }
            // The UPDATE sets updated_at itself because the column default applies only on insert;
            // without it the timestamp modes could not see the change.
            sql("INSERT INTO " + table + " (name) VALUES ('c')",
                    "UPDATE " + table + " SET name = 'a2', updated_at = clock_timestamp() WHERE name = 'a'");
            // Waiting here puts 'd' in a later poll, after the cursor has moved past 'c' and the
            // update.
            awaitEvents(app, topic, 2 + changes);
            sql("INSERT INTO " + table + " (name) VALUES ('d')");
            List<StreamEvent> all = awaitEvents(app, topic, 3 + changes);
            assertEquals(3 + changes, all.size());
            // Inserts after the snapshot are also reported as op "u". INCREMENTING expects 2 of 4
            // events ('c', 'd'); the timestamp modes expect 3 of 5 ('c', 'a2', 'd').
            assertEquals(1 + changes, all.stream().filter(e -> "u".equals(e.getHeaders().get("cdc.op"))).count());
            assertEquals(mode != CdcMode.INCREMENTING, all.stream().anyMatch(e -> text(e).contains("\"name\":\"a2\"")));
        }
        // The cursor lives at state/<connector name>/<schema.table>.cursor and is on disk once the
        // app has stopped.
        assertTrue(Files.readString(dir.resolve("state").resolve(table).resolve("public." + table + ".cursor"))
                .startsWith("cdc-cursor:v1:"));

        // 'e' is inserted while nothing runs, so the restarted app must find it from the saved
        // cursor. resumed holding exactly 'e' and 'f' shows earlier rows are not emitted again.
        sql("INSERT INTO " + table + " (name) VALUES ('e')");
        try (StreamFlowConnect app = start(dir, "", yaml(mode, table, dir.resolve("state")))) {
            awaitEvents(app, topic, 1);
            sql("INSERT INTO " + table + " (name) VALUES ('f')");
            List<StreamEvent> resumed = awaitEvents(app, topic, 2);
            assertEquals(2, resumed.size());
            assertTrue(resumed.stream().allMatch(e -> text(e).matches(".*\"name\":\"[ef]\".*")));
        }
    }

    /** Rows queued but not yet polled when the connector stops are read again after a restart. */
    @Test
    void rowsStillQueuedAtStopAreReadAgainAfterARestart(@TempDir Path dir) throws Exception {
        sql("DROP TABLE IF EXISTS cdc_queued", "CREATE TABLE cdc_queued" + TABLE,
                "INSERT INTO cdc_queued (name) VALUES ('a'), ('b')");
        ConnectorConfig config = ConnectorConfig.fromYaml(new ByteArrayInputStream(
                yaml(CdcMode.INCREMENTING, "cdc_queued", dir).getBytes(StandardCharsets.UTF_8)));
        CdcSourceConnector first = new CdcSourceConnector();
        first.initialize(config);
        first.start();
        // Waits up to 200 × 50 ms = 10 s. first is never polled, so both rows are emitted but
        // unconsumed when stop runs.
        for (int i = 0; i < 200 && first.emittedCount() < 2; i++) Thread.sleep(50);
        assertEquals(2, first.emittedCount());
        first.stop();

        // Same config and state directory. If stop had saved a cursor past the unpolled rows, this
        // connector would start after them and collect nothing.
        CdcSourceConnector second = new CdcSourceConnector();
        second.initialize(config);
        second.start();
        List<SourceRecord> records = new ArrayList<>();
        for (int i = 0; i < 10 && records.size() < 2; i++) records.addAll(second.poll(Duration.ofSeconds(1)));
        second.stop();
        assertEquals(2, records.size());
    }

    /** Chunks of one row: snapshot then incremental queries keep (timestamp, id) order, ties included. */
    @Test
    void smallChunksFollowTheCursorOrderAndTieBreak() throws Exception {
        // Ids 3, 1, 2 share one timestamp, so only the id tie-break can order them.
        sql("DROP TABLE IF EXISTS cdc_ties", "CREATE TABLE cdc_ties" + TABLE,
                "INSERT INTO cdc_ties (id, name, updated_at) VALUES"
                        + " (3, 'c', '2026-01-01'), (1, 'a', '2026-01-01'), (2, 'b', '2026-01-01')");
        for (CdcMode mode : List.of(CdcMode.INCREMENTING, CdcMode.HYBRID)) {
            Map<String, String> props = Map.of("cdc.database.hostname", "127.0.0.1", "cdc.database.name", "test",
                    "cdc.database.user", "postgres", "cdc.mode", mode.name(),
                    "cdc.incremental.column", "id", "cdc.timestamp.column", "updated_at");
            List<String> seen = new ArrayList<>();
            try (JdbcPollingCdcEngine engine = new JdbcPollingCdcEngine(CdcConnectorConfig.from(props))) {
                engine.start();
                CdcCursor cursor = CdcCursor.initial(mode);
                for (int i = 0; i < 4; i++) {
                    // Chunk size 1, four polls. From the initial cursor the first poll returns id
                    // 1 as "r1". Each newCursor then sits on the last row, so ids 2 and 3 follow
                    // as "u" and the fourth poll returns nothing.
                    CdcEngine.PollResult result = engine.pollOnce("cdc_ties", cursor, 1);
                    result.events().forEach(e -> seen.add(e.operation().code() + e.after().get("id")));
                    cursor = result.newCursor();
                }
            }
            assertEquals(List.of("r1", "u2", "u3"), seen, mode.name());
        }
    }

    /** TIMESTAMP mode: a full chunk that ends amid rows sharing a timestamp leaves none of them behind. */
    @Test
    void timestampChunksKeepRowsThatShareTheLastTimestamp() throws Exception {
        sql("DROP TABLE IF EXISTS cdc_same_ts", "CREATE TABLE cdc_same_ts" + TABLE,
                "INSERT INTO cdc_same_ts (id, name, updated_at) VALUES"
                        + " (1, 'a', '2026-01-01'), (2, 'b', '2026-01-02'), (3, 'c', '2026-01-02')");
        Map<String, String> props = Map.of("cdc.database.hostname", "127.0.0.1", "cdc.database.name", "test",
                "cdc.database.user", "postgres", "cdc.mode", "TIMESTAMP", "cdc.timestamp.column", "updated_at");
        List<Object> seen = new ArrayList<>();
        try (JdbcPollingCdcEngine engine = new JdbcPollingCdcEngine(CdcConnectorConfig.from(props))) {
            engine.start();
            CdcCursor cursor = CdcCursor.initial(CdcMode.TIMESTAMP);
            for (int i = 0; i < 4; i++) {
                // Chunk size 2. The first chunk is rows 1 and 2, ending between the two rows that
                // share the second day. A cursor of "after that timestamp" would skip row 3; one
                // of "at or after" would repeat row 2. Either breaks the exact [1, 2, 3] below.
                CdcEngine.PollResult result = engine.pollOnce("cdc_same_ts", cursor, 2);
                result.events().forEach(e -> seen.add(e.after().get("id")));
                cursor = result.newCursor();
            }
        }
        assertEquals(List.of(1, 2, 3), seen.stream().sorted().toList());
    }

    @Test
    void cursorFilesRoundTripAndBadFilesFallBackToInitial(@TempDir Path dir) throws Exception {
        // Each pass reads through a new store on the same directory, so the check covers what was
        // written to the file.
        CdcCursorStore store = new CdcCursorStore(dir);
        // The instant has microsecond digits, so the round trip is checked at that precision.
        Instant ts = Instant.parse("2026-03-04T05:06:07.123456Z");
        for (CdcCursor cursor : List.of(CdcCursor.ofIncrementing(42), CdcCursor.ofTimestamp(ts), CdcCursor.ofHybrid(ts, 7))) {
            store.save("conn/1", "public.orders", cursor);
            assertEquals(cursor, new CdcCursorStore(dir).load("conn/1", "public.orders", cursor.mode()));
        }
        assertTrue(store.load("conn/1", "public.orders", CdcMode.INCREMENTING).isInitial());   // saved as HYBRID
        // The connector id "conn/1" maps to directory "conn_1". Unreadable content, like a missing
        // table file on the next line, loads as the initial cursor instead of failing.
        Files.writeString(dir.resolve("conn_1").resolve("public.orders.cursor"), "garbage");
        assertTrue(store.load("conn/1", "public.orders", CdcMode.HYBRID).isInitial());
        assertTrue(store.load("conn/1", "public.other", CdcMode.HYBRID).isInitial());
    }
}
