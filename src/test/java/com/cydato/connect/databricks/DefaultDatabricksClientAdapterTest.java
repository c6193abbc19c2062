/*
 * Tests DefaultDatabricksClientAdapter in COPY, MERGE and INSERT modes through the
 * com.databricks.client.jdbc driver, then checks the audit row, the removal of staged files, the
 * JSON line format and how failures are classified. The tables are created once in @BeforeAll and
 * shared by all tests without being reset, so each test uses keys or tables the others leave
 * alone. The write helper connects, runs one batch and closes the adapter, and rows reads the
 * results back over plain JDBC.
 */
package com.cydato.connect.databricks;

import com.cydato.connect.databricks.DatabricksClientAdapter.ConnectException;
import com.cydato.connect.databricks.DatabricksClientAdapter.TerminalException;
import com.cydato.connect.sink.SinkRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Runs against the Databricks JDBC driver stand-in in stubs/ (SQL warehouse over embedded H2). */
class DefaultDatabricksClientAdapterTest {

    static final String WAREHOUSE = "jdbc:databricks://localhost:443;ConnCatalog=main";

    @BeforeAll
    static void tables() throws Exception {
        // Loading the driver class registers it so that DriverManager can resolve the
        // jdbc:databricks URL.
        Class.forName("com.databricks.client.jdbc.Driver");
        try (Connection c = DriverManager.getConnection(WAREHOUSE); Statement st = c.createStatement()) {
            // "default" is quoted because DEFAULT is an SQL keyword.
            st.execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
            // dbx_events mirrors the record fields, and its primary key on "key" means a MERGE
            // must update existing keys rather than add rows.
            st.execute("CREATE TABLE \"main\".\"default\".\"dbx_events\" (\"topic\" VARCHAR, \"partition\" INT, \"offset\" BIGINT,"
                    + " \"timestamp\" BIGINT, \"key\" VARCHAR PRIMARY KEY, \"value\" VARCHAR, \"headers\" VARCHAR)");
            st.execute("CREATE TABLE \"main\".\"default\".\"dbx_audit\" (loaded_at TIMESTAMP, table_name VARCHAR, row_count INT, status VARCHAR)");
            st.execute("CREATE TABLE \"main\".\"default\".\"dbx_rows\" (topic VARCHAR, partition_id INT, record_offset BIGINT,"
                    + " record_timestamp BIGINT, record_key VARCHAR, record_value VARCHAR)");
        }
    }

    static DatabricksConnectorConfig.Builder config(String table, DatabricksWriteMode mode) {
        return DatabricksConnectorConfig.builder().host("localhost").httpPath("/sql/1.0/warehouses/test")
                .authMode(DatabricksAuthMode.PAT).personalAccessToken("dapi-test").table(table).writeMode(mode)
                .stagingLocation("dbfs:/Volumes/main/default/stage/in");
    }

    /**
     * Timestamps are 1000 plus the offset, so offset 5 gives 1005.
     */
    static SinkRecord record(String key, String value, long offset) {
        return new SinkRecord("orders", 0, key, value.getBytes(StandardCharsets.UTF_8), Map.of(), offset, 1_000L + offset);
    }

    /**
     * Each call uses its own adapter and closes it, so every batch runs on a separate connection.
     */
    static void write(DatabricksConnectorConfig config, SinkRecord... records) {
        try (DefaultDatabricksClientAdapter adapter = new DefaultDatabricksClientAdapter(config)) {
            adapter.connect();
            adapter.executeBatch(List.of(records));
        }
    }

    /**
     * Joins each row's columns with "|", so a whole result can be compared as a list of strings.
     */
    static List<String> rows(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(WAREHOUSE); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                out.add(String.join("|", cols));
            }
        }
        return out;
    }

    @Test
    void executeBatchCopiesMergesAndInsertsIntoTheWarehouse() throws Exception {
        // The COPY load writes two rows and one audit row, because only this write names an audit
        // table.
        write(config("dbx_events", DatabricksWriteMode.COPY).auditTable("dbx_audit").build(),
                record("k1", "{\"amount\":5}", 1), record("k2", "plain", 2));
        // MERGE on key: k2's value and offset become "changed" and 3, k3 is inserted, and k1 stays
        // untouched.
        write(config("dbx_events", DatabricksWriteMode.MERGE).mergeKeyColumn("key").build(),
                record("k2", "changed", 3), record("k3", "new", 4));
        write(config("dbx_rows", DatabricksWriteMode.INSERT).build(), record("k4", "x", 5));

        assertEquals(List.of("k1|{\"amount\":5}|1", "k2|changed|3", "k3|new|4"),
                rows("SELECT \"key\", \"value\", \"offset\" FROM \"main\".\"default\".\"dbx_events\" ORDER BY \"key\""));
        // The audit row records the fully qualified table name and the count of 2 rows loaded.
        assertEquals(List.of("main.default.dbx_events|2|OK"),
                rows("SELECT table_name, row_count, status FROM \"main\".\"default\".\"dbx_audit\""));
        assertEquals(List.of("orders|0|5|1005|k4|x"), rows("SELECT * FROM \"main\".\"default\".\"dbx_rows\""));
        // The staging directory must be empty once the loads finish.
        try (Stream<Path> staged = Files.list(com.databricks.client.jdbc.Driver.volumes().resolve("main/default/stage/in"))) {
            assertEquals(0, staged.count(), "staged files are removed after the load");
        }
    }

    @Test
    void stagedLinesEmbedJsonValuesAndQuoteOtherText() throws Exception {
        // Three records go into one writer with no separator between them. Parseable JSON is
        // embedded as is, text that fails to parse (a leading space, then an unclosed brace) stays
        // a quoted string, an empty value becomes null, and a null key or null headers leave out
        // those fields.
        StringWriter w = new StringWriter();
        DefaultDatabricksClientAdapter.writeJsonRecord(w, new SinkRecord("t", 1, "k", "[1,2]".getBytes(StandardCharsets.UTF_8), Map.of("h", "v"), 7, 9));
        DefaultDatabricksClientAdapter.writeJsonRecord(w, new SinkRecord("t", 1, null, " {not json".getBytes(StandardCharsets.UTF_8), Map.of(), 8, 9));
        DefaultDatabricksClientAdapter.writeJsonRecord(w, new SinkRecord("t", 1, null, new byte[0], null, 9, 9));
        assertEquals("{\"topic\":\"t\",\"partition\":1,\"offset\":7,\"timestamp\":9,\"key\":\"k\",\"value\":[1,2],\"headers\":{\"h\":\"v\"}}"
                + "{\"topic\":\"t\",\"partition\":1,\"offset\":8,\"timestamp\":9,\"value\":\" {not json\"}"
                + "{\"topic\":\"t\",\"partition\":1,\"offset\":9,\"timestamp\":9,\"value\":null}", w.toString());
    }

    @Test
    void failuresAreClassified() throws Exception {
        // executeBatch before connect is classified as a ConnectException.
        DefaultDatabricksClientAdapter unconnected = new DefaultDatabricksClientAdapter(config("dbx_rows", DatabricksWriteMode.INSERT).build());
        assertThrows(ConnectException.class, () -> unconnected.executeBatch(List.of(record("k", "v", 1))));
        // A missing table is an SQL 42xxx error: retrying cannot help.
        assertThrows(TerminalException.class, () -> write(config("dbx_missing", DatabricksWriteMode.MERGE)
                .mergeKeyColumn("key").stagingLocation("dbfs:/Volumes/main/default/stage/failed").build(), record("k", "v", 1)));
        // A failed audit insert rolls back the rows loaded before it, so the retried batch adds no duplicates.
        assertThrows(TerminalException.class, () -> write(config("dbx_rows", DatabricksWriteMode.INSERT)
                .auditTable("dbx_no_audit").build(), record("k8", "v", 8)));
        // No k8 row may remain after the failed audit insert.
        assertEquals(List.of(), rows("SELECT * FROM \"main\".\"default\".\"dbx_rows\" WHERE record_key = 'k8'"));
    }
}
