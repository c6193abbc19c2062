package com.cydato.connect.source.sdk;

import java.util.Map;

/**
 * SPI: implement this to create a new StreamFlow source connector.
 * <p>
 * Lifecycle:
 * <ol>
 *   <li>StreamFlow discovers plugins via {@link java.util.ServiceLoader}</li>
 *   <li>{@link #configure(Map)} is called with {@code source.<name>.*} properties</li>
 *   <li>{@link #start(EventCollector)} begins polling — the connector runs its own thread internally</li>
 *   <li>The connector delivers records via {@link EventCollector#collect}</li>
 *   <li>{@link #stop()} is called on shutdown</li>
 * </ol>
 *
 * <h3>Minimal implementation</h3>
 * <pre>
 * public class MyConnector implements SourceConnectorPlugin {
 *     public String id() { return "my-source"; }
 *     public String name() { return "My Source"; }
 *     public void configure(Map<String, String> config) { ... }
 *     public void start(EventCollector collector) { ... poll loop ... }
 *     public void stop() { ... }
 *     public boolean isHealthy() { return true; }
 * }
 * </pre>
 */
public interface SourceConnectorPlugin extends AutoCloseable {

    /** Unique plugin id, matched against {@code source.<name>.type}. */
    String id();

    /** Human-readable name shown in logs and CLI output. */
    String name();

    /**
     * Configure from flattened properties.
     * <pre>
     * source.syslog.port=514
     * source.syslog.bind=0.0.0.0
     * </pre>
     * arrives here as {@code {port=514, bind=0.0.0.0}}.
     */
    void configure(Map<String, String> config);

    /**
     * Begin consuming from the source. This is called once; the
     * connector should start its own polling/listener thread.
     * Must not block.
     */
    void start(EventCollector collector);

    /**
     * Stop consuming. Release all resources (sockets, threads, files).
     * Must not throw.
     */
    void stop();

    /**
     * Health check, reported by the registry's health check.
     */
    boolean isHealthy();

    /**
     * Lets try-with-resources stop the connector. Because close() only delegates, it shares
     * stop()'s must-not-throw contract even though AutoCloseable allows Exception.
     */
    @Override
    default void close() { stop(); }
}
