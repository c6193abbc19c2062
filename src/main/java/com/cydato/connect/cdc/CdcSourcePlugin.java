/*
 * Runs the JDBC polling CDC engine behind the plugin interface and pushes each change into an
 * EventCollector instead of a pull queue. configure prefixes bare keys and builds the config and
 * cursor store; start creates and starts the engine, keeps the collector and launches a virtual
 * thread running pollLoop. Each pass loads every table's cursor from the CdcCursorStore, polls one
 * chunk, emits it through the collector with a flush, and only then saves the new cursor, so the
 * store holds the only cursor state. configure must come before start, and stop interrupts the
 * thread, closes the engine and clears the collector.
 */
package com.cydato.connect.cdc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.source.sdk.EventCollector;
import com.cydato.connect.source.sdk.SourceConnectorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SourceConnectorPlugin} that wraps the JDBC polling CDC engine.
 *
 * <h3>Configuration keys</h3>
 * <p>Keys that do not already start with {@code cdc.} are prefixed with it before
 * being parsed by {@link CdcConnectorConfig}.
 *
 * <h3>Emitted payload format</h3>
 * <pre>{@code
 * {
 *   "op": "c",
 *   "before": {},
 *   "after":  { "id": 1001, "amount": 42.5, ... },
 *   "source": { "connector": "postgres", "table": "public.orders",
 *               "position": "956" },
 *   "ts_ms":  1700000000000
 * }
 * }</pre>
 */
public class CdcSourcePlugin implements SourceConnectorPlugin {

    private static final Logger log = LoggerFactory.getLogger(CdcSourcePlugin.class);
    /**
     * Used only for keys; payloads are written by hand in buildPayload.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private volatile CdcConnectorConfig cdcConfig;
    private volatile CdcEngine engine;
    private volatile CdcCursorStore cursorStore;
    private volatile Thread pollThread;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * stop() clears this reference, so an emit after that finds no collector and sends nothing.
     */
    private final AtomicReference<EventCollector> collectorRef = new AtomicReference<>();

    // ── SourceConnectorPlugin ─────────────────────────────────────────────

    @Override
    public String id() { return "cdc"; }

    @Override
    public String name() { return "CDC Source Connector (Change Data Capture)"; }

    @Override
    public void configure(Map<String, String> config) {
        // Prefix bare keys with "cdc." so CdcConnectorConfig can parse them uniformly
        Map<String, String> cdcProps = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : config.entrySet()) {
            String key = e.getKey();
            // Example: "tables" becomes "cdc.tables" while "cdc.mode" is kept as is; if both forms
            // of a key are given, the one that comes later in the map wins.
            if (!key.startsWith("cdc.")) key = "cdc." + key;
            cdcProps.put(key, e.getValue());
        }
        // Default connector name when not supplied by the caller
        cdcProps.putIfAbsent("cdc.connector.name", "cdc-plugin");

        this.cdcConfig = CdcConnectorConfig.from(cdcProps);
        this.cursorStore = new CdcCursorStore(cdcConfig.stateDir());
    }

    @Override
    public void start(EventCollector collector) {
        if (cdcConfig == null) throw new IllegalStateException("Plugin must be configured before start()");
        // A second start() while running returns without replacing the collector or the engine.
        if (!running.compareAndSet(false, true)) return;

        collectorRef.set(collector);
        // Unlike the connector class, the engine type is fixed here and not taken from a factory.
        this.engine = new JdbcPollingCdcEngine(cdcConfig);
        engine.start();

        pollThread = Thread.ofVirtual()
                .name("cdc-plugin-" + cdcConfig.connectorName())
                .start(this::pollLoop);

        log.info("CDC plugin started: db={} mode={} tables={}",
                cdcConfig.databaseName(), cdcConfig.mode(), cdcConfig.tables());
    }

    @Override
    public void stop() {
        // stop() acts only while running is true.
        if (!running.compareAndSet(true, false)) return;
        Thread t = pollThread;
        if (t != null) {
            t.interrupt();
            try { t.join(5000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            pollThread = null;
        }
        if (engine != null) {
            try { engine.close(); } catch (Exception e) { log.warn("CDC engine close error: {}", e.getMessage()); }
            engine = null;
        }
        collectorRef.set(null);
    }

    @Override
    public boolean isHealthy() {
        // Healthy means running with an engine present; running turns false when the loop ends on
        // an error.
        return running.get() && engine != null;
    }

    // ── Poll loop ─────────────────────────────────────────────────────────

    private void pollLoop() {
        // There is no attempt limit here: transient errors are retried for as long as running
        // stays true, with the backoff doubling up to retryMaxBackoffMs.
        long backoffMs = cdcConfig.retryInitialBackoffMs();
        while (running.get()) {
            try {
                boolean anyEvents = false;
                for (String tableSpec : cdcConfig.tables()) {
                    if (!running.get()) break;
                    // The cursor is read back from the store on every pass, so the next poll of a
                    // table starts from the cursor saved after its last emitted chunk.
                    CdcCursor before = cursorStore.load(cdcConfig.connectorName(), tableSpec, cdcConfig.mode());
                    CdcEngine.PollResult result = engine.pollOnce(tableSpec, before, cdcConfig.chunkSize());
                    if (!result.events().isEmpty()) {
                        anyEvents = true;
                        emit(result.events());
                        // The save comes after emit has flushed, so if the process ends between
                        // the two, the chunk is read and emitted again on the next start.
                        cursorStore.save(cdcConfig.connectorName(), tableSpec, result.newCursor());
                    }
                }
                backoffMs = cdcConfig.retryInitialBackoffMs();
                // The loop sleeps only when no table returned events during the pass.
                if (!anyEvents) Thread.sleep(cdcConfig.pollIntervalMs());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (CdcEngineException ce) {
                // A terminal error clears running and ends the loop; isHealthy then reports false.
                if (ce.isTerminal()) {
                    log.error("CDC plugin: terminal error, stopping: {}", ce.getMessage(), ce);
                    running.set(false);
                    break;
                }
                log.warn("CDC plugin: transient error: {} — backing off {}ms", ce.getMessage(), backoffMs);
                try { Thread.sleep(backoffMs); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); break;
                }
                backoffMs = Math.min(backoffMs * 2, cdcConfig.retryMaxBackoffMs());
            } catch (RuntimeException re) {
                log.error("CDC plugin: unexpected error, stopping: {}", re.getMessage(), re);
                running.set(false);
                break;
            }
        }
    }

    private void emit(List<ChangeEvent> events) {
        EventCollector collector = collectorRef.get();
        // After stop() the collector is gone, and the events are neither collected nor flushed.
        if (collector == null) return;
        for (ChangeEvent event : events) {
            try {
                byte[] payload = buildPayload(event);
                String key = (event.key() == null || event.key().isEmpty())
                        ? null
                        : JSON.writeValueAsString(event.key());
                collector.collect(key, payload);
            } catch (Exception e) {
                // A failed event is logged and skipped; the rest of the chunk is still collected
                // and flushed.
                log.error("CDC event conversion error: {}", e.getMessage());
            }
        }
        // The collector batches per thread until nearly full; flushing here hands the batch to
        // the engine before the poll loop saves the cursor.
        collector.flush();
    }

    /**
     * Builds the JSON-encoded payload bytes for a {@link ChangeEvent}:
     * <pre>{@code
     * { "op":"c", "before":{}, "after":{...}, "source":{...}, "ts_ms":<ms> }
     * }</pre>
     */
    private byte[] buildPayload(ChangeEvent event) {
        // Writes the fields in a fixed order: op, before, after, source, ts_ms. A null or empty
        // before or after map becomes {}.
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"op\":\"").append(event.operation().code()).append("\"");
        if (event.before() != null && !event.before().isEmpty()) {
            sb.append(",\"before\":");
            appendMap(sb, event.before());
        } else {
            sb.append(",\"before\":{}");
        }
        if (event.after() != null && !event.after().isEmpty()) {
            sb.append(",\"after\":");
            appendMap(sb, event.after());
        } else {
            sb.append(",\"after\":{}");
        }
        // The position becomes "" both when source is null and, through the check below, when
        // source has no position.
        String position = event.source() != null ? event.source().position() : "";
        sb.append(",\"source\":{\"connector\":\"").append(cdcConfig.databaseType())
          .append("\",\"table\":\"").append(event.qualifiedTable())
          .append("\",\"position\":\"").append(position != null ? position : "")
          .append("\"},\"ts_ms\":").append(event.timestampMs())
          .append("}");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Values are written by type: null as null, numbers and booleans bare through toString, and
     * strings escaped and quoted.
     */
    private static void appendMap(StringBuilder sb, Map<String, Object> map) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String s) {
                // Escape backslashes first, then quotes and line breaks, to keep the JSON valid
                sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append('"');
            } else if (v instanceof Number) {
                // Numbers are written as their toString; for example, a BigDecimal 42.50 appears
                // as 42.50.
                sb.append(v);
            } else if (v instanceof Boolean) {
                sb.append(v);
            } else {
                // Any other type is written as its toString() in quotes, escaped like a string.
                sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append('"');
            }
        }
        sb.append('}');
    }
}
