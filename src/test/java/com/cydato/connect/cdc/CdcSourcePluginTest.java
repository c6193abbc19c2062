/*
 * Drives the "cdc" source type as it is configured in connect-source.properties. In the first
 * test, two sources built from one template reach their engine topics, one of them through mask
 * and filter transforms. In the second, the ingestion bridge fails its flush when the shard router
 * refuses a batch. Only the first test needs the local PostgreSQL database, since the second
 * replaces the router in place.
 */
package com.cydato.connect.cdc;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.source.sdk.SourceIngestionBridge;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.ShardRouter;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.cydato.connect.jdbc.PgFixture.awaitEvents;
import static com.cydato.connect.jdbc.PgFixture.sql;
import static com.cydato.connect.jdbc.PgFixture.start;
import static com.cydato.connect.jdbc.PgFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdcSourcePluginTest {

    /**
     * %1$s is the source name, used for prefix, topic and connector name. %2$s swaps '-' for '_'
     * to name the table, so "plug-a" reads public.plug_a. %3$s is the state directory both sources
     * share.
     */
    private static String source(String name, Path stateDir) {
        return """
                source.%1$s.type=cdc
                source.%1$s.topic=%1$s
                source.%1$s.connector.name=%1$s
                source.%1$s.database.hostname=127.0.0.1
                source.%1$s.database.name=test
                source.%1$s.database.user=postgres
                source.%1$s.tables=public.%2$s
                source.%1$s.mode=incrementing
                source.%1$s.incremental.column=id
                source.%1$s.poll.interval.ms=50
                source.%1$s.state.dir=%3$s
                """.formatted(name, name.replace('-', '_'), stateDir);
    }

    /** Two cdc sources from one connect-source.properties both reach their engine topics, one through its transforms. */
    @Test
    void twoCdcSourcesFromThePropertiesFileReachTheEngine(@TempDir Path dir) throws Exception {
        for (String t : List.of("plug_a", "plug_b")) {
            sql("DROP TABLE IF EXISTS " + t, "CREATE TABLE " + t + " (id SERIAL PRIMARY KEY, email TEXT, note TEXT, meta JSON DEFAULT '{\"k\": \"v\"}')",
                    "INSERT INTO " + t + " (email, note) VALUES ('x@y.z', 'hello'), ('q@r.s', 'internal')");
        }
        // Only plug-a has transforms: email is masked, and events containing "internal" are
        // dropped. Its snapshot therefore yields one event, while plug-b's yields both.
        String properties = source("plug-a", dir.resolve("state")) + source("plug-b", dir.resolve("state")) + """
                source.plug-a.transforms=mask,skip
                source.plug-a.transforms.mask.type=mask-fields
                source.plug-a.transforms.mask.fields=email
                source.plug-a.transforms.skip.type=filter
                source.plug-a.transforms.skip.not.contains=internal
                """;
        try (StreamFlowConnect app = start(dir, properties)) {
            List<StreamEvent> b = awaitEvents(app, "plug-b", 2);
            assertEquals(2, b.size());
            assertTrue(b.stream().allMatch(e -> text(e).startsWith("{\"op\":\"r\"") && text(e).contains("\"email\":\"")));
            assertTrue(b.stream().noneMatch(e -> text(e).contains("***")));
            for (StreamEvent e : b) {   // a json column's text is escaped inside the payload
                assertEquals("{\"k\": \"v\"}", new ObjectMapper().readTree(text(e)).path("after").path("meta").asText());
            }

            awaitEvents(app, "plug-a", 1);   // the snapshot first, so the next row is a change
            sql("INSERT INTO plug_a (email, note) VALUES ('n@e.w', 'later')");
            List<StreamEvent> a = awaitEvents(app, "plug-a", 2);
            assertEquals(2, a.size());
            // The snapshot row and the later insert both come out masked, and the 'internal' row
            // never appears.
            assertTrue(a.stream().allMatch(e -> text(e).contains("\"email\":\"***\"") && !text(e).contains("internal")));
            // The inserted row arrives as op "u", as inserts after a snapshot do in the other CDC
            // tests.
            assertTrue(a.stream().anyMatch(e -> text(e).startsWith("{\"op\":\"u\"") && text(e).contains("later")));
        }
    }

    /** A batch the engine refuses fails the flush, so the plugin keeps its cursor instead of losing the rows. */
    @Test
    void aBatchTheEngineRefusesFailsTheFlush() {
        ShardRouter refusing = new ShardRouter(1) {
            @Override
            public void ingestFlatBatch(FlatEventBatch batch, String topic, int partition) {
                throw new IllegalStateException("engine unavailable");
            }
        };
        SourceIngestionBridge bridge = new SourceIngestionBridge(refusing, "t", 1);
        // collect returns although the router throws on every batch, so collect does not hand the
        // batch over; the refusal surfaces only in flush.
        bridge.collect("k", new byte[] {1});
        assertThrows(IllegalStateException.class, bridge::flush);
    }
}
