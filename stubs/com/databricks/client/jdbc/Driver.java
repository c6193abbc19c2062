/*
 * Registers itself with DriverManager when the class loads and keeps every volume in a new
 * temporary folder for the JVM; each connection is a proxy over an in-memory H2 connection whose
 * created statements are wrapped so that execute(String) first tries the Databricks-only commands
 * and otherwise passes the call through to H2.
 */
package com.databricks.client.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Databricks JDBC driver ({@code com.databricks:databricks-jdbc}) and the SQL
 * warehouse behind it, for tests only: no Databricks warehouse can run here. URLs
 * {@code jdbc:databricks://...} open an embedded H2 database named after {@code ConnCatalog}
 * (default {@code main}), so {@code "catalog"."schema"."table"} names resolve. Plain SQL goes to H2;
 * the Databricks statements that the adapter sends are carried out here: {@code CREATE VOLUME}
 * makes a folder under {@link #volumes()}, {@code PUT} copies a local file into a volume,
 * {@code COPY INTO} and {@code MERGE INTO ... USING (SELECT * FROM json.`...` [QUALIFY ...])} load the
 * staged JSON lines (gzip when the name ends in .gz; with QUALIFY the latest line of each key) into the
 * table's columns of the same names, and
 * {@code REMOVE} deletes a staged file. Fields without a column of that name are not loaded.
 */
public final class Driver implements java.sql.Driver {

    private static final Path VOLUMES;
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Pattern CREATE_VOLUME =
            Pattern.compile("CREATE VOLUME IF NOT EXISTS \"(\\w+)\"\\.\"(\\w+)\"\\.\"(\\w+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PUT =
            Pattern.compile("PUT '((?:[^']|'')*)' INTO '([^']*)'( OVERWRITE)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern COPY =
            Pattern.compile("COPY INTO (\\S+) FROM '([^']*)' FILEFORMAT = JSON\\b.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MERGE = Pattern.compile("MERGE INTO (\\S+) AS t USING \\(SELECT \\* FROM json\\.`([^`]*)`"
            + "( QUALIFY ROW_NUMBER\\(\\) OVER \\(PARTITION BY \"\\w+\" ORDER BY `timestamp` DESC, `offset` DESC\\) = 1)?\\) AS s"
            + " ON t\\.\"(\\w+)\" = s\\.\"\\4\" WHEN MATCHED THEN UPDATE SET \\* WHEN NOT MATCHED THEN INSERT \\*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern REMOVE = Pattern.compile("REMOVE '([^']*)'", Pattern.CASE_INSENSITIVE);

    static {
        try {
            VOLUMES = Files.createTempDirectory("dbx-volumes");
            DriverManager.registerDriver(new Driver());
        } catch (IOException | SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The local folder that holds the volumes ({@code dbfs:/Volumes/c/s/v/...} is {@code volumes()/c/s/v/...}). */
    public static Path volumes() {
        return VOLUMES;
    }

    /**
     * Only ConnCatalog is read from the URL and the info properties are ignored, so credentials
     * and other connection settings have no effect here, unlike the real driver, which uses them
     * to reach and sign in to the warehouse.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Matcher catalog = Pattern.compile(";ConnCatalog=(\\w+)").matcher(url);
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + (catalog.find() ? catalog.group(1) : "main")
                + ";DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1");
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, m, args) -> {
                    Object result = call(h2, m, args);
                    return m.getName().equals("createStatement") ? statement((Statement) result, h2) : result;
                });
    }

    /**
     * Only the one-argument execute is intercepted, so executeQuery, executeUpdate, batches and
     * prepared statements send commands such as PUT or COPY INTO straight to H2, whereas the real
     * driver sends every statement to the warehouse.
     */
    private static Statement statement(Statement st, Connection h2) {
        return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Statement.class},
                (proxy, m, args) -> m.getName().equals("execute") && args.length == 1 && run(h2, (String) args[0])
                        ? Boolean.FALSE : call(st, m, args));
    }

    private static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Carries out a Databricks-only statement; false for SQL that H2 runs itself. */
    private static boolean run(Connection h2, String sql) throws SQLException, IOException {
        Matcher m;
        if ((m = CREATE_VOLUME.matcher(sql)).matches()) {
            Files.createDirectories(VOLUMES.resolve(m.group(1)).resolve(m.group(2)).resolve(m.group(3)));
        } else if ((m = PUT.matcher(sql)).matches()) {
            Path target = volumePath(m.group(2));
            if (!Files.isDirectory(VOLUMES.resolve(VOLUMES.relativize(target).subpath(0, 3)))) {
                throw new SQLException("Volume does not exist: " + m.group(2), "42000");
            }
            Files.createDirectories(target.getParent());
            Path source = Path.of(m.group(1).replace("''", "'"));
            if (m.group(3) != null) Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            else Files.copy(source, target);
        } else if ((m = COPY.matcher(sql)).matches()) {
            load(h2, m.group(1), volumePath(m.group(2)), null, false);
        } else if ((m = MERGE.matcher(sql)).matches()) {
            load(h2, m.group(1), volumePath(m.group(2)), m.group(4), m.group(3) != null);
        } else if ((m = REMOVE.matcher(sql)).matches()) {
            if (!Files.deleteIfExists(volumePath(m.group(1)))) throw new SQLException("No such file: " + m.group(1), "42000");
        } else {
            return false;
        }
        return true;
    }

    private static Path volumePath(String uri) throws SQLException {
        String rest = uri.replaceFirst("(?i)^(dbfs:)?/Volumes/", "");
        Path p = VOLUMES.resolve(rest).normalize();
        if (rest.equals(uri) || !p.startsWith(VOLUMES) || VOLUMES.relativize(p).getNameCount() < 4) {
            throw new SQLException("Not a volume file path: " + uri, "42000");
        }
        return p;
    }

    /**
     * INSERT (key null) or MERGE on the key column of every staged JSON line into the table's matching columns;
     * with latestPerKey only the line of the latest timestamp, then offset, of each key.
     */
    private static void load(Connection h2, String table, Path file, String key, boolean latestPerKey)
            throws SQLException, IOException {
        List<String> columns = new ArrayList<>();
        try (Statement st = h2.createStatement()) {
            ResultSetMetaData md = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnName(i));
        }
        try (InputStream raw = Files.newInputStream(file);
             InputStream in = file.toString().endsWith(".gz") ? new GZIPInputStream(raw) : raw;
             BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<JsonNode> rows = new ArrayList<>();
            String line;
            while ((line = lines.readLine()) != null) {
                if (!line.isBlank()) rows.add(JSON.readTree(line));
            }
            if (latestPerKey) {
                Comparator<JsonNode> order = Comparator.comparingLong((JsonNode r) -> r.path("timestamp").asLong())
                        .thenComparingLong(r -> r.path("offset").asLong());
                Map<String, JsonNode> latest = new LinkedHashMap<>();
                for (JsonNode r : rows) latest.merge(r.path(key).toString(), r, (a, b) -> order.compare(b, a) >= 0 ? b : a);
                rows = new ArrayList<>(latest.values());
            }
            for (JsonNode row : rows) {
                List<String> cols = new ArrayList<>();
                List<JsonNode> values = new ArrayList<>();
                for (String c : columns) {
                    for (var it = row.fieldNames(); it.hasNext(); ) {
                        String f = it.next();
                        if (f.equalsIgnoreCase(c)) {
                            cols.add("\"" + c + "\"");
                            values.add(row.get(f));
                        }
                    }
                }
                String sql = (key == null ? "INSERT INTO " : "MERGE INTO ") + table + " (" + String.join(", ", cols) + ")"
                        + (key == null ? "" : " KEY (\"" + key + "\")")
                        + " VALUES (" + String.join(", ", cols.stream().map(c -> "?").toList()) + ")";
                try (PreparedStatement ps = h2.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        JsonNode v = values.get(i);
                        ps.setObject(i + 1, v.isNull() ? null : v.isNumber() ? v.numberValue()
                                : v.isBoolean() ? v.booleanValue() : v.isTextual() ? v.textValue() : v.toString());
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:databricks:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.databricks.client.jdbc");
    }
}
