/*
 * Adapts a kafka-clients KafkaProducer to the producer and transactional delegate interfaces,
 * turning the client's callback-based send into a CompletableFuture of ProduceResult. The client
 * is built once and shared by all later calls, either in the constructor or by the first call that
 * needs it; flush and close never build it. Transactional calls go straight to the client, which
 * by its own rules needs initTransactions before beginTransaction and a transactional.id in the
 * properties.
 */
package com.cydato.connect.kafka;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/**
 * {@link TransactionalKafkaProducer.TransactionalDelegate} (and so
 * {@link DefaultKafkaProducer.KafkaProducerDelegate}) over a kafka-clients {@link KafkaProducer}.
 * The transactional calls need {@code transactional.id} in the properties.
 */
public class KafkaClientsProducerDelegate implements TransactionalKafkaProducer.TransactionalDelegate {

    /**
     * Kept so that a lazy delegate can build the client on first use.
     */
    private final Properties properties;
    /**
     * Volatile for the double-checked creation in producer(); null until first use when lazy.
     */
    private volatile KafkaProducer<String, byte[]> producer;

    /**
     * @param lazy create the client on first use (the dead-letter queue's producer, which most
     *             runs never need)
     */
    public KafkaClientsProducerDelegate(Properties properties, boolean lazy) {
        this.properties = properties;
        if (!lazy) producer();
    }

    private KafkaProducer<String, byte[]> producer() {
        KafkaProducer<String, byte[]> p = producer;
        // Once the client exists, this path takes no lock; the second null check under the lock
        // stops two threads that both saw null from each building a client.
        if (p == null) {
            synchronized (this) {
                if (producer == null) producer = new KafkaProducer<>(properties);
                p = producer;
            }
        }
        return p;
    }

    @Override
    public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers) {
        CompletableFuture<ProduceResult> result = new CompletableFuture<>();
        // Exceptions thrown before or during send, including from building the client, are placed
        // on the returned future, so callers see every failure as an exceptionally completed
        // future and never as a throw.
        try {
            ProducerRecord<String, byte[]> record = new ProducerRecord<>(topic, key, value);
            if (headers != null) {
                // A null header value is passed as a null byte array rather than being encoded.
                headers.forEach((k, v) -> record.headers().add(k, v == null ? null : v.getBytes(StandardCharsets.UTF_8)));
            }
            producer().send(record, (meta, error) -> {
                // The callback runs on the client's I/O thread, so stages chained on the future
                // without an executor run there too.
                if (error != null) result.completeExceptionally(error);
                else result.complete(new ProduceResult(meta.topic(), meta.partition(), meta.offset(), meta.timestamp()));
            });
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    @Override
    public void flush() {
        // Reads the field directly, so a lazy delegate that never sent anything does nothing here
        // and does not build a client.
        if (producer != null) producer.flush();
    }

    @Override
    public void close() {
        // Waits up to five seconds for buffered sends; a client that was never built is left
        // alone.
        if (producer != null) producer.close(Duration.ofSeconds(5));
    }

    @Override
    public void initTransactions() {
        // Goes through producer(), so in lazy mode the first transactional call builds the client.
        producer().initTransactions();
    }

    @Override
    public void beginTransaction() {
        producer().beginTransaction();
    }

    @Override
    public void commitTransaction() {
        producer().commitTransaction();
    }

    @Override
    public void abortTransaction() {
        producer().abortTransaction();
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String consumerGroupId) {
        Map<org.apache.kafka.common.TopicPartition, OffsetAndMetadata> kafkaOffsets = new HashMap<>();
        offsets.forEach((tp, off) -> kafkaOffsets.put(KafkaClientsConsumerDelegate.toKafka(tp), new OffsetAndMetadata(off)));
        // The group metadata is built from the group id alone, without generation or member id.
        producer().sendOffsetsToTransaction(kafkaOffsets, new ConsumerGroupMetadata(consumerGroupId));
    }
}
