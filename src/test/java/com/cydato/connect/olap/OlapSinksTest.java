/*
 * Tests the OLAP sinks. clickhouse-sink and influxdb-sink run against an HttpStandIn that records
 * requests and decodes them into tables, and questdb-sink runs against an embedded QuestDB server
 * that is queried back over /exec. LineProtocol.encode is also tested directly. Each sink test
 * starts its own program in a temp dir, publishes records stamped TS, and waits for the sink's
 * delivered count before it asserts. TRICKY holds quotes, a comma, an equals sign, a backslash,
 * spaces and a newline, so every escaping rule is exercised.
 */
package com.cydato.connect.olap;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.stubs.HttpStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.questdb.ServerMain;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.cydato.connect.VendorHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapSinksTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String TRICKY = "say \"hi\", a=b \\ c\nnext line";

    @Test
    void clickHouseInsertsJsonEachRowIntoTheConfiguredTable(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, "clickhouse-sink", "olap-ch",
                     "clickhouse.url: %s/\nclickhouse.table: db.events\nclickhouse.user: u\nclickhouse.password: p", vendor.url())) {
            publish(app, "olap-ch", "u1", "{\"plan\":\"pro\",\"seats\":3}", TS);
            // A payload that is not JSON is stored under a single "value" column.
            publish(app, "olap-ch", "u2", "plain", TS);
            awaitDelivered(app, "clickhouse-sink", 2);
            assertEquals(List.of(Map.of("plan", "pro", "seats", 3), Map.of("value", "plain")), vendor.vendors.table("db.events"));
            // The user and password settings become HTTP Basic authentication.
            assertEquals(basic("u:p"), vendor.requests().get(0).header("Authorization"));
        }
    }

    @Test
    void influxDbWritesLineProtocolPointsWithTagsAndMillisecondTimestamps(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, "influxdb-sink", "olap-influx", """
                     influxdb.url: %s
                     influxdb.token: itk
                     influxdb.org: my org
                     influxdb.bucket: b1
                     influxdb.measurement: cpu
                     influxdb.tags: host=a b,region=eu
                     """, vendor.url())) {
            // The replace chain JSON-escapes TRICKY. Backslashes go first so that the backslashes
            // added for quotes and newlines are not doubled again.
            publish(app, "olap-influx", "u1", "{\"load\":0.5,\"cores\":4,\"up\":true,\"note\":\"" + TRICKY.replace("\\", "\\\\")
                    .replace("\"", "\\\"").replace("\n", "\\n") + "\"}", TS);
            awaitDelivered(app, "influxdb-sink", 1);
            // The configured tags come back as columns. The integer arrives as a Long because line
            // protocol marks it with the i suffix. The time equals TS, showing that milliseconds
            // are sent.
            assertEquals(List.of(Map.of("host", "a b", "region", "eu", "load", 0.5, "cores", 4L, "up", true, "note", TRICKY, "time", TS)),
                    vendor.vendors.table("cpu"));
            HttpStandIn.Request req = vendor.requests().get(0);
            assertEquals("Token itk", req.header("Authorization"));
            // The space in the org name is form-encoded as +.
            assertEquals("org=my+org&bucket=b1&precision=ms", req.query());
        }
    }

    /** QuestDB's own server (org.questdb:questdb) runs embedded: the sink writes to its /write. */
    @Test
    void questDbStoresTheRowsTheSinkWrote(@TempDir Path dir) throws Exception {
        Path conf = Files.createDirectories(dir.resolve("qdb/conf"));
        Files.writeString(conf.resolve("log.conf"), "writers=stdout\nw.stdout.class=io.questdb.log.LogConsoleWriter\nw.stdout.level=ERROR\n");
        System.setProperty("out", conf.resolve("log.conf").toString());
        // HTTP binds to an ephemeral loopback port, read back with getHttpServerPort, and the
        // other listeners and telemetry are switched off.
        try (ServerMain questdb = ServerMain.create(dir.resolve("qdb").toString(), Map.of("QDB_HTTP_BIND_TO", "127.0.0.1:0",
                     "QDB_PG_ENABLED", "false", "QDB_LINE_TCP_ENABLED", "false", "QDB_LINE_UDP_ENABLED", "false",
                     "QDB_HTTP_MIN_ENABLED", "false", "QDB_TELEMETRY_ENABLED", "false"))) {
            questdb.start();
            String url = "http://127.0.0.1:" + questdb.getHttpServerPort();
            try (StreamFlowConnect app = start(dir, "questdb-sink", "olap-qdb",
                    "questdb.url: %s\nquestdb.table: events\nquestdb.tags: src=sf", url)) {
                publish(app, "olap-qdb", "u1", "{\"n\":1,\"msg\":\"" + TRICKY.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n") + "\"}", TS);
                publish(app, "olap-qdb", "u2", "{\"n\":2,\"msg\":\"plain\"}", TS + 1);
                awaitDelivered(app, "questdb-sink", 2);
                String sql = "select src, n, msg, timestamp from events order by timestamp";
                // A delivered count only shows the sink sent the rows, so the test polls the query
                // until both rows are visible.
                await(() -> query(url, sql).path("count").asInt() == 2, "two rows in QuestDB");
                JsonNode rows = query(url, sql).get("dataset");
                // Timestamps come back with six fractional digits. The second row, stamped TS + 1,
                // reads exactly one millisecond later.
                assertEquals(List.of("sf", 1, TRICKY, "2023-11-14T22:13:20.123000Z"), MAPPER.convertValue(rows.get(0), List.class));
                assertEquals("2023-11-14T22:13:20.124000Z", rows.get(1).get(3).asText());
            }
        }
    }

    @Test
    void lineProtocolEscapesNamesTagsAndStringsAndStampsMilliseconds() {
        List<SinkRecord> records = List.of(
                new SinkRecord("t", 0, "k", ("{\"k,e y\":\"" + TRICKY.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                        + "\",\"n\":7,\"f\":1.5,\"ok\":false,\"gone\":null,\"obj\":{\"a\":1}}").getBytes(StandardCharsets.UTF_8), Map.of(), 0, TS),
                new SinkRecord("t", 0, "k", "not json".getBytes(StandardCharsets.UTF_8), Map.of(), 1, 0));
        long before = System.currentTimeMillis();
        // In the tag string, the space in "a b" and the second '=' in "x=y" get escaped, and the
        // empty entries are dropped. The split ignores newlines preceded by a backslash, so the
        // escaped newline inside a string field stays in its line.
        String[] lines = new String(LineProtocol.encode("cpu load", "host=a b,dc=x=y, ,", records, MAPPER), StandardCharsets.UTF_8)
                .split("(?<!\\\\)\n");
        // The expected line escapes the space in the measurement and the comma and space in the
        // field key, and escapes quotes and backslashes in strings. The integer gets i, the null
        // field is dropped, the nested object becomes its JSON text as a string, and the line ends
        // with TS.
        assertEquals("cpu\\ load,host=a\\ b,dc=x\\=y k\\,e\\ y=\"say \\\"hi\\\", a=b \\\\ c\\\nnext line\",n=7i,f=1.5,ok=false,"
                + "obj=\"{\\\"a\\\":1}\" " + TS, lines[0]);
        // The second record has timestamp 0, and the check below shows it is stamped with the
        // current time instead.
        assertTrue(lines[1].startsWith("cpu\\ load,host=a\\ b,dc=x\\=y value=\"not json\" "), lines[1]);
        long stamped = Long.parseLong(lines[1].substring(lines[1].lastIndexOf(' ') + 1));
        assertTrue(stamped >= before && stamped <= System.currentTimeMillis(), "a record without a timestamp gets the current time in ms");
    }

    private static JsonNode query(String url, String sql) {
        try (HttpClient client = HttpClient.newHttpClient()) {
            // URL-encodes the SQL into the query parameter and parses the JSON reply, which
            // carries count and dataset. Checked exceptions are wrapped so the call can sit inside
            // the await lambda.
            return MAPPER.readTree(client.send(HttpRequest.newBuilder(URI.create(url + "/exec?query="
                    + URLEncoder.encode(sql, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
