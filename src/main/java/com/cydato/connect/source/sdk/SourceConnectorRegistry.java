package com.cydato.connect.source.sdk;

import com.cydato.core.engine.ShardRouter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers source connector plugins via Java {@link ServiceLoader},
 * wires them to the Shard Engine, and manages their lifecycle.
 * <p>
 * Plugin discovery order:
 * <ol>
 *   <li>Connector JARs in the {@code connectors/} directory (via URLClassLoader)</li>
 *   <li>Classpath (for built-in plugins bundled with the JAR)</li>
 * </ol>
 * <p>
 * Source configuration lives in {@code connect-source.properties}:
 * <pre>
 * source.&lt;name&gt;.type = &lt;plugin-id&gt;
 * source.&lt;name&gt;.topic = &lt;topic&gt;
 * source.&lt;name&gt;.&lt;key&gt; = &lt;value&gt;    # plugin-specific config
 * </pre>
 */
public final class SourceConnectorRegistry implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SourceConnectorRegistry.class);

    private final ShardRouter router;
    private final int defaultPartitions;

    /** name → running connector metadata. */
    private final Map<String, RunningPlugin> running = new ConcurrentHashMap<>();

    /** plugin-id → discovered instance. */
    private final Map<String, SourceConnectorPlugin> discoveredPlugins = new LinkedHashMap<>();

    /**
     * The bridge is kept alongside the plugin so close() can flush it and totalEventsCollected()
     * can sum its counter.
     */
    private record RunningPlugin(SourceConnectorPlugin plugin, SourceIngestionBridge bridge, String instanceName, String topic) {}

    public SourceConnectorRegistry(ShardRouter router, int defaultPartitions) {
        this.router = Objects.requireNonNull(router);
        // Non-positive values fall back to 4. This also becomes the "partitions" default for
        // sources that do not set one.
        this.defaultPartitions = defaultPartitions > 0 ? defaultPartitions : 4;
    }

    /**
     * Discover all source connector plugins from a connectors directory
     * and the classpath.
     *
     * @param connectorsDir directory containing source connector JARs
     * @return number of plugins discovered
     */
    public int discoverPlugins(Path connectorsDir) {
        // A null or missing directory still yields the classpath (built-in) plugins.
        if (connectorsDir == null || !Files.isDirectory(connectorsDir)) {
            log.debug("Connectors directory not found: {}", connectorsDir);
            // Still try classpath
            discoverFromClasspath();
            return discoveredPlugins.size();
        }

        // Scan for JARs in connectors/
        try {
            List<URL> jarUrls = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(connectorsDir, "*.jar")) {
                for (Path jar : stream) {
                    jarUrls.add(jar.toUri().toURL());
                    log.info("Found connector JAR: {}", jar.getFileName());
                }
            }

            if (!jarUrls.isEmpty()) {
                // The parent is the context class loader, so classes in connector JARs resolve SDK
                // types from the application.
                URLClassLoader connectorClassLoader = new URLClassLoader(
                        jarUrls.toArray(URL[]::new),
                        Thread.currentThread().getContextClassLoader());

                ServiceLoader<SourceConnectorPlugin> loader =
                        ServiceLoader.load(SourceConnectorPlugin.class, connectorClassLoader);

                for (ServiceLoader.Provider<SourceConnectorPlugin> provider : loader.stream().toList()) {
                    try {
                        SourceConnectorPlugin plugin = provider.get();
                        // put lets a later JAR replace an earlier one with the same id. Classpath
                        // discovery uses putIfAbsent, so JAR plugins win over built-ins with that id.
                        discoveredPlugins.put(plugin.id(), plugin);
                        log.info("Discovered source connector plugin: {} ({})", plugin.id(), plugin.name());
                    } catch (ServiceConfigurationError e) {
                        log.error("Failed to load source connector plugin {}: {}", provider.type().getName(), e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // An I/O error skips the JAR scan only; classpath discovery below still runs.
            log.error("Error scanning connectors directory {}: {}", connectorsDir, e.getMessage());
        }

        // Also discover from classpath (built-in plugins)
        discoverFromClasspath();

        log.info("Total source connector plugins discovered: {}", discoveredPlugins.size());
        return discoveredPlugins.size();
    }

    /**
     * Load source configurations from properties and start all configured connectors.
     *
     * @param props the flattened connect-source.properties
     * @return number of source connectors started
     */
    public int loadAndStart(Properties props) {
        Map<String, Map<String, String>> sourceConfigs = parseSourceConfigs(props);
        int started = 0;

        for (var entry : sourceConfigs.entrySet()) {
            String instanceName = entry.getKey();
            Map<String, String> config = entry.getValue();
            String type = config.get("type");
            // With no topic set, the instance name is the topic, e.g. source.events.* writes to
            // "events".
            String topic = config.getOrDefault("topic", instanceName);

            if (type == null || type.isBlank()) {
                log.warn("Source '{}' has no type configured, skipping", instanceName);
                continue;
            }

            SourceConnectorPlugin discovered = discoveredPlugins.get(type);
            if (discovered == null) {
                log.warn("No plugin found for source type '{}' (instance: {}). Available: {}",
                        type, instanceName, discoveredPlugins.keySet());
                continue;
            }

            // Any failure, including a non-numeric "partitions" value, skips this source only; the
            // remaining sources still start.
            try {
                // Each source gets its own instance of the discovered plugin's class.
                SourceConnectorPlugin plugin = discovered.getClass().getDeclaredConstructor().newInstance();

                // Resolve env var placeholders in config values
                Map<String, String> resolvedConfig = resolveEnvVars(config);

                // Create a bridge for this connector's partitions
                int partitions = Integer.parseInt(
                        resolvedConfig.getOrDefault("partitions", String.valueOf(defaultPartitions)));
                SourceIngestionBridge bridge = new SourceIngestionBridge(router, topic, partitions);

                // Configure transforms if specified
                TransformChain chain = TransformChain.fromConfig(resolvedConfig, java.util.Map.of());
                // The chain is set before start() so the very first collected record already
                // passes through the transforms.
                bridge.setTransformChain(chain);

                // Configure the plugin
                plugin.configure(resolvedConfig);

                // Start it!
                plugin.start(bridge);

                // Registered only after start() returns. A source whose configure or start throws
                // never appears in health checks, counts or close().
                running.put(instanceName, new RunningPlugin(plugin, bridge, instanceName, topic));
                started++;

                log.info("Started source connector '{}' (type={}, topic={}, partitions={})",
                        instanceName, type, topic, partitions);
            } catch (Exception e) {
                log.error("Failed to start source connector '{}' (type={}): {}",
                        instanceName, type, e.getMessage(), e);
            }
        }

        log.info("Source connector registry: {} started, {} discovered, {} configured",
                started, discoveredPlugins.size(), sourceConfigs.size());
        return started;
    }

    /**
     * Load connector properties from file (separate from main streamflow.properties).
     * Falls back to classpath resource.
     */
    public static Properties loadConnectorProperties(Properties streamflowProps, String cliPath) {
        // Precedence is CLI path, then source.config.file, then ./connect-source.properties, then
        // the classpath. The first match wins and nothing is merged. An explicit path that fails
        // to load gives empty properties rather than falling through.
        Properties props = new Properties();

        // CLI override
        if (cliPath != null && !cliPath.isBlank()) {
            return loadFromFile(Path.of(cliPath));
        }

        // streamflow.properties hint
        String configFile = streamflowProps.getProperty("source.config.file");
        if (configFile != null && !configFile.isBlank()) {
            return loadFromFile(Path.of(configFile));
        }

        // Default locations
        Path localFile = Path.of("connect-source.properties");
        if (java.nio.file.Files.exists(localFile)) {
            return loadFromFile(localFile);
        }

        // Classpath
        try (var is = SourceConnectorRegistry.class.getClassLoader()
                .getResourceAsStream("connect-source.properties")) {
            if (is != null) {
                props.load(is);
                log.info("Loaded connect-source.properties from classpath");
            }
        } catch (IOException e) {
            log.debug("No connect-source.properties on classpath");
        }

        // Empty when nothing is found, so loadAndStart starts no sources.
        return props;
    }

    /** Returns running source names and their topics. */
    public Map<String, String> runningConnectors() {
        Map<String, String> result = new LinkedHashMap<>();
        running.forEach((name, rp) -> result.put(name, rp.plugin.id() + " → " + rp.topic));
        return result;
    }

    /** Returns health status of all running connectors. */
    public Map<String, Boolean> healthCheck() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        running.forEach((name, rp) -> result.put(name, rp.plugin.isHealthy()));
        return result;
    }

    /** Returns total events collected across all source connectors. */
    public long totalEventsCollected() {
        return running.values().stream()
                .mapToLong(rp -> rp.bridge.totalCollected())
                .sum();
    }

    @Override
    public void close() {
        // Each plugin is stopped before its bridge is flushed. flush() drains only the batch of
        // the thread calling close, since batches are thread-local.
        for (var entry : running.entrySet()) {
            try {
                entry.getValue().plugin.stop();
                entry.getValue().bridge.flush();
                log.info("Stopped source connector '{}'", entry.getKey());
            } catch (Exception e) {
                // One failing connector does not stop the others from being shut down.
                log.error("Error stopping source connector '{}': {}", entry.getKey(), e.getMessage());
            }
        }
        running.clear();
    }

    // === Private helpers ===

    /**
     * Parse source configurations from properties.
     * Looks for keys starting with "source." and groups them by instance name:
     * <pre>
     * source.events.type=log4j → {"events": {"type": "log4j"}}
     * source.events.port=514   → {"events": {"type": "log4j", "port": "514"}}
     * </pre>
     */
    static Map<String, Map<String, String>> parseSourceConfigs(Properties props) {
        Map<String, Map<String, String>> configs = new LinkedHashMap<>();

        // stringPropertyNames has no defined order, so instance order here is not the file order.
        for (String key : props.stringPropertyNames()) {
            // Index 7 is the first character after "source.". This rejects keys with an empty
            // instance name ("source..x") and keys with no second dot ("source.events").
            if (!key.startsWith("source.") || key.indexOf('.', 7) <= 7) continue;

            // source.events.type=log4j
            String rest = key.substring("source.".length());
            int dot = rest.indexOf('.');
            if (dot <= 0) continue;

            // Only the first dot splits: "source.events.transforms.mask.type" gives instance
            // "events" and key "transforms.mask.type".
            String instanceName = rest.substring(0, dot);
            String propKey = rest.substring(dot + 1);

            configs.computeIfAbsent(instanceName, k -> new LinkedHashMap<>())
                   .put(propKey, props.getProperty(key));
        }

        return configs;
    }

    /** Resolve ${ENV_VAR} placeholders in config values. */
    static Map<String, String> resolveEnvVars(Map<String, String> config) {
        Map<String, String> resolved = new LinkedHashMap<>();
        for (var entry : config.entrySet()) {
            String value = entry.getValue();
            // Only placeholders naming an existing environment variable are replaced; an unknown
            // ${X} stays literal. A replaced value is rescanned by later variables, so ${...}
            // inside one variable's value may expand too.
            if (value != null && value.contains("${")) {
                for (var env : System.getenv().entrySet()) {
                    value = value.replace("${" + env.getKey() + "}", env.getValue());
                }
            }
            resolved.put(entry.getKey(), value);
        }
        return resolved;
    }

    private void discoverFromClasspath() {
        // Uses the thread context class loader, so it sees the application classpath but not the
        // connectors/ JARs.
        ServiceLoader<SourceConnectorPlugin> loader = ServiceLoader.load(SourceConnectorPlugin.class);
        for (ServiceLoader.Provider<SourceConnectorPlugin> provider : loader.stream().toList()) {
            try {
                SourceConnectorPlugin plugin = provider.get();
                discoveredPlugins.putIfAbsent(plugin.id(), plugin);
            } catch (ServiceConfigurationError e) {
                log.error("Failed to load source connector plugin {}: {}", provider.type().getName(), e.getMessage());
            }
        }
    }

    /**
     * A missing or unreadable file logs a warning and returns empty properties.
     */
    private static Properties loadFromFile(Path path) {
        Properties props = new Properties();
        try (var is = java.nio.file.Files.newInputStream(path)) {
            props.load(is);
            log.info("Loaded source connector config from {}", path);
        } catch (IOException e) {
            log.warn("Failed to load {}: {}", path, e.getMessage());
        }
        return props;
    }
}
