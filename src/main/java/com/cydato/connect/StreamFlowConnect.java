package com.cydato.connect;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.Connector;
import com.cydato.connect.elasticsearch.ElasticsearchSinkConnector;
import com.cydato.connect.kafka.KafkaClientFactory;
import com.cydato.connect.kafka.protocol.KafkaProtocolServer;
import com.cydato.connect.metrics.ConnectorMetricsExporter;
import com.cydato.connect.nativeproto.NativeProtocolServer;
import com.cydato.connect.runtime.ConnectorRegistry;
import com.cydato.connect.runtime.ConnectorRuntime;
import com.cydato.connect.runtime.ConnectorTask;
import com.cydato.connect.runtime.DeadLetterQueueManager;
import com.cydato.connect.runtime.InMemoryOffsetStore;
import com.cydato.connect.source.sdk.SourceConnectorRegistry;
import com.cydato.core.engine.InProcessEventBus;
import com.cydato.core.protocol.MetadataCodec;
import io.opentelemetry.exporter.logging.LoggingMetricExporter;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The program's start: reads {@code streamflow.properties} (first argument; an optional second
 * argument names the source properties file), creates the engine, the connector runtime with the
 * connectors configured in {@code connectors.dir}, the source plugins and the metrics exporter,
 * and runs until stopped.
 */
public final class StreamFlowConnect implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StreamFlowConnect.class);

    private final InProcessEventBus bus;
    private final ConnectorRuntime runtime;
    private final SourceConnectorRegistry sources;
    private final KafkaProtocolServer kafka;
    private final SdkMeterProvider meterProvider;
    private final ScheduledExecutorService metricsScheduler = Executors.newSingleThreadScheduledExecutor();
    private NativeProtocolServer nativeServer;

    public StreamFlowConnect(Properties props, String sourcePropertiesPath) throws IOException {
        int partitions = Integer.parseInt(props.getProperty("engine.partitions", "4"));
        bus = new InProcessEventBus(partitions);

        ConnectorRegistry registry = new ConnectorRegistry();
        registry.discoverConnectors();
        runtime = new ConnectorRuntime(registry, new InMemoryOffsetStore(), bus, bus,
                Integer.parseInt(props.getProperty("connectors.max.restarts", "3")),
                ConnectorConfig.DEFAULT_SHUTDOWN_TIMEOUT);
        DeadLetterQueueManager dlq = new DeadLetterQueueManager(bus);
        runtime.setDlqManager(dlq);
        runtime.start();

        Duration metricsInterval = Duration.ofSeconds(Long.parseLong(props.getProperty("metrics.interval.seconds", "60")));
        meterProvider = SdkMeterProvider.builder()
                .registerMetricReader(PeriodicMetricReader.builder(LoggingMetricExporter.create())
                        .setInterval(metricsInterval).build())
                .build();
        ConnectorMetricsExporter exporter = new ConnectorMetricsExporter(meterProvider.get("com.cydato.connect"));

        // The Kafka protocol server runs only when kafka.port is set; it starts before the connectors that may use it.
        String kafkaPort = props.getProperty("kafka.port");
        kafka = kafkaPort == null ? null : KafkaProtocolServer.builder()
                .eventPublisher(bus)
                .eventReader(bus)
                .host(props.getProperty("kafka.host", "0.0.0.0"))
                .port(Integer.parseInt(kafkaPort.trim()))
                .advertisedHost(props.getProperty("kafka.advertised.host", "localhost"))
                .defaultPartitionCount(partitions)
                .build();
        if (kafka != null) kafka.start();

        for (Path yaml : connectorYamls(props.getProperty("connectors.dir"))) {
            ConnectorConfig config;
            try {
                config = ConnectorConfig.fromYaml(yaml);
            } catch (IOException | RuntimeException e) {
                log.error("Unreadable connector YAML {}: {}; skipped", yaml, e.getMessage());
                continue;
            }
            // One connector per id: each connector class reports a fixed id, and the one running keeps its settings.
            if (runtime.getMetrics(config.connectorId()).isPresent()) {
                log.error("Connector '{}' from {} is already registered by an earlier file; skipped",
                        config.connectorId(), yaml);
                continue;
            }
            // kafka-source / kafka-sink are built per YAML with the kafka-clients factories.
            Optional<Connector> connector = KafkaClientFactory.connectorFor(config, runtime.getOffsetStore())
                    .or(() -> registry.get(config.connectorId()));
            if (connector.isEmpty()) {
                log.error("No connector with id '{}' for {}; skipped", config.connectorId(), yaml);
                continue;
            }
            if (connector.get() instanceof ElasticsearchSinkConnector es) {
                es.setDeadLetterQueue((rec, index, status, type, reason) -> dlq.route(es.connectorId(), rec,
                        "index=" + index + " status=" + status + " type=" + type + " reason=" + reason, 0));
            }
            try {
                runtime.registerConnector(connector.get(), config, true);
            } catch (RuntimeException e) {
                log.error("Connector '{}' from {} could not start: {}", config.connectorId(), yaml, e.getMessage(), e);
                continue;
            }
            String id = connector.get().connectorId();
            exporter.register(id, connector.get().type().name().toLowerCase(), runtime.getMetrics(id).orElseThrow(),
                    () -> (double) runtime.backpressureUtilizations().getOrDefault(id, 0f),
                    () -> dlq.dlqDepth(id),
                    () -> runtime.taskState(id).map(StreamFlowConnect::statusCode).orElse(0));
        }
        metricsScheduler.scheduleAtFixedRate(exporter::snapshot, metricsInterval.toMillis(),
                metricsInterval.toMillis(), TimeUnit.MILLISECONDS);

        sources = new SourceConnectorRegistry(bus, partitions);
        String pluginDir = props.getProperty("source.plugins.dir");
        sources.discoverPlugins(pluginDir != null ? Path.of(pluginDir) : null);
        sources.loadAndStart(SourceConnectorRegistry.loadConnectorProperties(props, sourcePropertiesPath));

        // The native data-plane protocol serves the engine when a port is configured.
        if (props.getProperty("native.port") != null) {
            String host = props.getProperty("native.host", "0.0.0.0");
            NativeProtocolServer server = new NativeProtocolServer(host, Integer.parseInt(props.getProperty("native.port")),
                    bus, props.getProperty("native.auth.token"));
            if (props.getProperty("native.tls.keystore") != null) {
                server.setTls(props.getProperty("native.tls.keystore"), props.getProperty("native.tls.keystore.password"));
            }
            String advertised = props.getProperty("native.advertised.host", host);
            server.setMetadataSupplier(() -> new MetadataCodec.ClusterView(0, List.of(),
                    List.of(new MetadataCodec.Endpoint(advertised, server.port()))));
            server.start();
            nativeServer = server;
        }
    }

    public InProcessEventBus bus() { return bus; }

    public ConnectorRuntime runtime() { return runtime; }

    /** The native protocol server, or null when no {@code native.port} is set. */
    public NativeProtocolServer nativeServer() { return nativeServer; }

    @Override
    public void close() {
        if (nativeServer != null) nativeServer.close();
        sources.close();
        runtime.close();
        // After the connectors, whose Kafka clients may be connected to it.
        if (kafka != null) kafka.close();
        metricsScheduler.shutdownNow();
        meterProvider.close();
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(args.length > 0 ? args[0] : "streamflow.properties"))) {
            props.load(in);
        }
        StreamFlowConnect app = new StreamFlowConnect(props, args.length > 1 ? args[1] : null);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            app.close();
            stopped.countDown();
        }));
        log.info("StreamFlow Connect started");
        stopped.await();
    }

    private static List<Path> connectorYamls(String dir) throws IOException {
        if (dir == null || !Files.isDirectory(Path.of(dir))) return List.of();
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            return files.filter(p -> p.toString().endsWith(".yaml") || p.toString().endsWith(".yml")).sorted().toList();
        }
    }

    private static int statusCode(ConnectorTask.State state) {
        return switch (state) {
            case RUNNING -> 1;
            case FAILED -> -1;
            default -> 0;
        };
    }
}
