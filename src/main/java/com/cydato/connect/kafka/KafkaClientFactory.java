/*
 * Builds the Kafka connectors the runtime asks for by id, turning the kafka.* properties into
 * kafka-clients consumers and producers with the strategies the keys select. connectorFor picks a
 * sink, a source or, for a source with the bridge enabled, a Bridge record. An invalid
 * configuration is logged and answered with a no-arg connector rather than an exception. A
 * consumer's rebalance listener is built before the object that handles the callbacks, so each
 * builder parks that object in a one-element array that the listener reads only when a callback
 * fires.
 */
package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.runtime.OffsetStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a connector's {@code kafka.*} properties ({@link KafkaConnectorConfig}) into kafka-clients
 * backed consumers and producers, with the rebalance strategy, offset mapping, retry policy, schema
 * validator and dead-letter queue that its keys select, and builds the Kafka connectors and the
 * bridge from them.
 */
public final class KafkaClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaClientFactory.class);

    private KafkaClientFactory() {
    }

    /**
     * The connector a YAML's {@code connectorId} names when it is {@code kafka-source} or
     * {@code kafka-sink}, built with the real factories (a {@code kafka-source} with
     * {@code kafka.bridge.enabled} is the {@link Bridge}); empty for any other id.
     */
    public static Optional<Connector> connectorFor(ConnectorConfig config, OffsetStore offsetStore) {
        // Nulls become empty strings here, so the config parsers never see a null value.
        Map<String, String> props = stringProps(config.properties());
        boolean source = config.connectorId().equals("kafka-source");
        if (!source && !config.connectorId().equals("kafka-sink")) {
            return Optional.empty();
        }
        try {
            // Only a kafka-source with kafka.bridge.enabled becomes a bridge; a kafka-sink never
            // does.
            if (source && KafkaConnectorConfig.forSource(props).bridgeEnabled()) {
                return Optional.of(bridge(props, offsetStore));
            }
            return Optional.of(source ? sourceConnector(props, offsetStore) : sinkConnector(props));
        } catch (RuntimeException e) {
            // The runtime then reports the connector as not started: the no-arg connectors refuse
            // the same configuration, or have no factory to start with.
            LOG.error("Invalid {} configuration: {}", config.connectorId(), e.getMessage());
            return Optional.of(source ? new KafkaSourceConnector() : new KafkaSinkConnector());
        }
    }

    /** A source connector whose consumer hands its rebalances to the connector. */
    private static KafkaSourceConnector sourceConnector(Map<String, String> props, OffsetStore offsetStore) {
        // One-element holder: the listener must exist before the connector, whose constructor
        // takes the consumer factory that uses it. The lambdas therefore read self[0] only when a
        // rebalance arrives, by which time the assignment below has run.
        KafkaSourceConnector[] self = new KafkaSourceConnector[1];
        RebalanceListener toConnector = listener(ps -> self[0].handlePartitionsRevoked(ps),
                ps -> self[0].handlePartitionsAssigned(ps), ps -> self[0].handlePartitionsLost(ps));
        // The consumer factory is called later with the properties the connector passes in, and
        // builds a new rebalance strategy from them each time. The offset mapping is built now
        // from this method's own properties.
        self[0] = new KafkaSourceConnector(
                p -> consumer(p, rebalanceStrategy(KafkaConnectorConfig.forSource(p), offsetStore, "kafka-source"), toConnector),
                null, offsetMapping(KafkaConnectorConfig.forSource(props)));
        return self[0];
    }

    /**
     * A sink connector: its producer records offset mappings, and records that fail (after the
     * producer's retries, or refused by the schema validator) go to the connector's dead-letter queue.
     */
    private static KafkaSinkConnector sinkConnector(Map<String, String> props) {
        // One mapping instance is shared by the producer, which records into it, and by the
        // connector.
        OffsetMappingStrategy mapping = offsetMapping(KafkaConnectorConfig.forSink(props));
        // The producer itself gets no dead-letter queue; the queue goes to the connector.
        return new KafkaSinkConnector(p -> producer(p, mapping, null), mapping, deadLetterQueue(props));
    }

    /**
     * A bridge with the clients it runs on, run by the runtime as the {@code kafka-source}
     * connector: start runs the coordinator over {@code topics} on its own thread, stop ends the
     * loop, close then closes the clients. Its status is the coordinator's.
     */
    public record Bridge(KafkaBridgeCoordinator coordinator, KafkaConsumerAdapter consumer,
                         KafkaProducerAdapter producer, List<String> topics) implements Connector {
        @Override
        public String connectorId() {
            return "kafka-source";
        }

        @Override
        public ConnectorType type() {
            return ConnectorType.SOURCE;
        }

        @Override
        public void initialize(ConnectorConfig config) {
            // Built from the same configuration by bridge().
        }

        @Override
        public void start() {
            // Returns at once; coordinator.start runs on a new platform thread named kafka-bridge.
            Thread.ofPlatform().name("kafka-bridge").start(() -> coordinator.start(topics));
        }

        @Override
        public void stop() {
            coordinator.stop();
            // The loop's last flush and commit still use the clients.
            long deadline = System.currentTimeMillis() + 10_000;
            // Polls every 10 ms for at most 10 s. An interrupt restores the flag and returns
            // without waiting further, so stop can return while the loop still runs.
            while (coordinator.isRunning() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public ConnectorStatus status() {
            return coordinator.status();
        }

        @Override
        public ConnectorMetadata metadata() {
            return ConnectorMetadata.builder()
                    .connectorId("kafka-source")
                    .name("Kafka Bridge")
                    .description("Copies Kafka topics to the Kafka topics they are mapped to")
                    .version("0.4.0")
                    .author("StreamFlow")
                    .type(ConnectorType.SOURCE)
                    .build();
        }

        @Override
        public void close() {
            // stop comes first, so the loop has ended, or its 10 s wait has passed, before the
            // consumer and then the producer are closed.
            stop();
            consumer.close();
            producer.close();
        }
    }

    /**
     * A Kafka-to-Kafka bridge from {@code kafka.topics} to the topics {@code kafka.topic.mappings}
     * names, at most {@code kafka.bridge.max.batch.size} records a batch; transactional
     * (exactly-once) when {@code kafka.exactly.once.enabled} is set.
     */
    public static Bridge bridge(Map<String, String> props, OffsetStore offsetStore) {
        // Two views of the same properties: the source side supplies consumer, topic, batch and
        // group settings, and the sink side supplies the send timeout and the exactly-once choice.
        KafkaConnectorConfig source = KafkaConnectorConfig.forSource(props);
        KafkaConnectorConfig dest = KafkaConnectorConfig.forSink(props);
        RebalanceStrategy strategy = rebalanceStrategy(source, offsetStore, "kafka-bridge");
        // Same holder pattern as for the source connector, here pointing the rebalance callbacks
        // at the coordinator.
        KafkaBridgeCoordinator[] self = new KafkaBridgeCoordinator[1];
        DefaultKafkaConsumer consumer = consumer(props, strategy, listener(ps -> self[0].onPartitionsRevoked(ps),
                ps -> self[0].onPartitionsAssigned(ps), ps -> self[0].onPartitionsLost(ps)));
        // The plain producer here has no offset mapping and no dead-letter queue; the offset
        // mapping goes to the coordinator instead.
        KafkaProducerAdapter producer = dest.exactlyOnceEnabled() ? transactionalProducer(props)
                : producer(props, null, null);
        self[0] = KafkaBridgeCoordinator.builder()
                .consumer(consumer)
                .producer(producer)
                .rebalanceStrategy(strategy)
                .offsetMapping(offsetMapping(source))
                .topicMappings(source.topicMappings())
                .pollTimeout(source.pollTimeout())
                .maxBatchSize(source.bridgeMaxBatchSize())
                .sendTimeout(dest.sendTimeout())
                .consumerGroupId(source.groupId())
                .build();
        // The returned record keeps the clients so that close can shut them after the coordinator
        // stops.
        return new Bridge(self[0], consumer, producer, source.topics());
    }

    /** A consumer in {@code kafka.group.id} that commits only when told to. */
    static DefaultKafkaConsumer consumer(Map<String, String> props, RebalanceStrategy strategy,
                                                RebalanceListener listener) {
        KafkaConnectorConfig config = KafkaConnectorConfig.forSource(props);
        Properties p = new Properties();
        p.put("bootstrap.servers", config.bootstrapServers());
        p.put("group.id", config.groupId());
        p.put("auto.offset.reset", config.autoOffsetReset());
        p.put("key.deserializer", config.keyDeserializer());
        p.put("value.deserializer", config.valueDeserializer());
        // Auto-commit is off, so the group position moves only through explicit commits.
        p.put("enable.auto.commit", "false");
        // The group's assignor comes from the chosen strategy, so it matches the strategy that
        // handles the rebalances.
        p.put("partition.assignment.strategy", strategy.assignorClassName());
        // The delegate and the consumer refer to each other: the delegate is built from the
        // properties, the consumer wraps it, and bind hands the consumer back to the delegate
        // before the consumer is used.
        KafkaClientsConsumerDelegate delegate = new KafkaClientsConsumerDelegate(p);
        DefaultKafkaConsumer consumer = new DefaultKafkaConsumer(p, strategy, listener, delegate);
        delegate.bind(consumer);
        return consumer;
    }

    /** A producer with the retry policy and schema validator the keys select. */
    private static DefaultKafkaProducer producer(Map<String, String> props, OffsetMappingStrategy offsetMapping,
                                                DeadLetterQueue deadLetterQueue) {
        KafkaConnectorConfig config = KafkaConnectorConfig.forSink(props);
        return new DefaultKafkaProducer(offsetMapping,
                new KafkaClientsProducerDelegate(producerProperties(config), false),
                ProducerRetryPolicy.fromConfig(config), schemaValidator(config), deadLetterQueue);
    }

    /** A transactional producer with {@code kafka.transactional.id}. */
    private static TransactionalKafkaProducer transactionalProducer(Map<String, String> props) {
        KafkaConnectorConfig config = KafkaConnectorConfig.forSink(props);
        // Checked before any client is built. Through connectorFor this error ends in the logged
        // no-arg connector; through bridge it reaches the caller.
        if (config.transactionalId() == null) {
            throw new IllegalArgumentException(KafkaConnectorConfig.TRANSACTIONAL_ID + " is required for exactly-once");
        }
        Properties p = producerProperties(config);
        // Added on top of the shared producer properties; the other producers never set it.
        p.put("transactional.id", config.transactionalId());
        return new TransactionalKafkaProducer(new KafkaClientsProducerDelegate(p, false));
    }

    /** {@code kafka.rebalance.strategy}: {@code eager} or {@code cooperative-sticky}. */
    static RebalanceStrategy rebalanceStrategy(KafkaConnectorConfig config, OffsetStore offsetStore,
                                                      String connectorId) {
        // Matches exactly and case-sensitively, so Eager or cooperative_sticky throws. The offset
        // store and the connector id given here are passed to the strategy.
        return switch (config.rebalanceStrategy()) {
            case "eager" -> new EagerRebalanceStrategy(offsetStore, connectorId);
            case "cooperative-sticky" -> new CooperativeStickyRebalanceStrategy(offsetStore, connectorId);
            default -> throw new IllegalArgumentException("Unknown " + KafkaConnectorConfig.REBALANCE_STRATEGY
                    + ": " + config.rebalanceStrategy());
        };
    }

    /** {@code kafka.offset.mapping.strategy}: {@code direct} or {@code timestamp}. */
    private static OffsetMappingStrategy offsetMapping(KafkaConnectorConfig config) {
        return switch (config.offsetMappingStrategy()) {
            case "direct" -> new DirectOffsetMapping(config.topicMappings(), config.offsetMappingMaxEntries());
            // Each timestamp mapping gets its own new translation store, so two mappings never
            // share translations.
            case "timestamp" -> new TimestampBasedOffsetMapping(config.topicMappings(),
                    config.offsetMappingMaxEntries(), new InMemoryOffsetTranslationStore());
            default -> throw new IllegalArgumentException("Unknown " + KafkaConnectorConfig.OFFSET_MAPPING_STRATEGY
                    + ": " + config.offsetMappingStrategy());
        };
    }

    /** {@link JsonSchemaValidator} against {@code kafka.schema.registry.url} when validation is enabled. */
    static SchemaValidator schemaValidator(KafkaConnectorConfig config) {
        // A new ObjectMapper is made per validator; with validation off, the shared no-op instance
        // is returned.
        return config.schemaValidationEnabled()
                ? new JsonSchemaValidator(new ObjectMapper(), config.schemaRegistryUrl())
                : NoOpSchemaValidator.INSTANCE;
    }

    /** A {@link DefaultDeadLetterQueue} to {@code kafka.dlq.topic}, or null when the DLQ is disabled. */
    private static DeadLetterQueue deadLetterQueue(Map<String, String> props) {
        KafkaConnectorConfig config = KafkaConnectorConfig.forSink(props);
        if (!config.dlqEnabled()) {
            return null;
        }
        // The queue's producer is built immediately, when the sink connector is made, whereas the
        // main producer is built only when the connector applies its factory. It has no offset
        // mapping, retry policy, validator or queue of its own.
        return new DefaultDeadLetterQueue(new DefaultKafkaProducer(null,
                new KafkaClientsProducerDelegate(producerProperties(config), true), null, null, null),
                config.dlqTopic());
    }

    private static Properties producerProperties(KafkaConnectorConfig config) {
        Properties p = new Properties();
        p.put("bootstrap.servers", config.bootstrapServers());
        p.put("key.serializer", config.keySerializer());
        p.put("value.serializer", config.valueSerializer());
        p.put("acks", config.acks());
        p.put("batch.size", String.valueOf(config.batchSize()));
        p.put("linger.ms", String.valueOf(config.lingerMs()));
        p.put("compression.type", config.compressionType());
        p.put("max.in.flight.requests.per.connection", String.valueOf(config.maxInFlightRequests()));
        p.put("buffer.memory", String.valueOf(config.bufferMemory()));
        // Numeric settings are written as strings, which kafka-clients parses for its typed keys.
        p.put("max.block.ms", String.valueOf(config.maxBlockMs()));
        // The client gives up on a record when the connector stops waiting for it.
        p.put("request.timeout.ms", String.valueOf(config.sendTimeout().toMillis()));
        // kafka-clients rejects an explicitly set delivery.timeout.ms below linger.ms plus
        // request.timeout.ms, so it is set to exactly that sum: a 30 s send timeout and a linger
        // of 5 give 30000 and 30005.
        p.put("delivery.timeout.ms", String.valueOf(config.sendTimeout().toMillis() + config.lingerMs()));
        return p;
    }

    private static Map<String, String> stringProps(Map<String, Object> properties) {
        Map<String, String> out = new HashMap<>();
        properties.forEach((k, v) -> out.put(k, v != null ? v.toString() : ""));
        return out;
    }

    private interface Handler {
        /**
         * Target type for the lambdas passed to listener, one per rebalance callback.
         */
        void handle(Collection<TopicPartition> partitions);
    }

    /** Forwards a consumer's rebalances to the object built after it (read when the callback runs). */
    private static RebalanceListener listener(Handler revoked, Handler assigned, Handler lost) {
        // Each callback just forwards the partitions to its handler, which resolves its target
        // object only at call time.
        return new RebalanceListener() {
            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                revoked.handle(partitions);
            }

            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                assigned.handle(partitions);
            }

            @Override
            public void onPartitionsLost(Collection<TopicPartition> partitions) {
                lost.handle(partitions);
            }
        };
    }
}
