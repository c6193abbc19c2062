/*
 * Adapts a kafka-clients KafkaConsumer to DefaultKafkaConsumer's command interface. execute
 * matches each ConsumerCommand to one client call and turns Poll results into KafkaRecord values
 * with UTF-8 header strings. Every call runs under one ReentrantLock, so the client is never used
 * by two threads at once. A Close arriving while another thread holds the lock first wakes that
 * thread's poll so the lock is released. Subscribe installs a listener that forwards rebalance
 * callbacks to the owner given to bind; callbacks that arrive before bind are dropped.
 */
package com.cydato.connect.kafka;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.header.Header;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link DefaultKafkaConsumer.KafkaConsumerDelegate} over a kafka-clients {@link KafkaConsumer}.
 * The consumer's rebalance callbacks are handed to the owning {@link DefaultKafkaConsumer}.
 */
public class KafkaClientsConsumerDelegate implements DefaultKafkaConsumer.KafkaConsumerDelegate {

    private final KafkaConsumer<String, byte[]> consumer;
    /** KafkaConsumer is single-threaded: calls are serialised, close wakes a running poll first. */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile because bind may run on a thread other than the polling one; it stays null until
     * bind, and callbacks are ignored while it is null.
     */
    private volatile DefaultKafkaConsumer owner;

    public KafkaClientsConsumerDelegate(Properties properties) {
        // The client is built right away, so configuration errors are thrown from this
        // constructor.
        this.consumer = new KafkaConsumer<>(properties);
    }

    /** The consumer whose handlePartitions* methods receive this delegate's rebalance callbacks. */
    void bind(DefaultKafkaConsumer owner) {
        this.owner = owner;
    }

    /**
     * Dispatches one command under the lock and returns Records for Poll and Done for everything
     * else; client exceptions propagate to the caller after the lock is released.
     */
    @Override
    public DefaultKafkaConsumer.ConsumerAction execute(DefaultKafkaConsumer.ConsumerCommand command) {
        // Checked before locking, because a poll holding the lock can block for its whole timeout:
        // wakeup makes that poll throw WakeupException and release the lock. The current-thread
        // test keeps a Close issued from inside a rebalance callback from waking its own poll.
        if (command instanceof DefaultKafkaConsumer.ConsumerCommand.Close && lock.isLocked() && !lock.isHeldByCurrentThread()) {
            consumer.wakeup();
        }
        // The lock is reentrant, so commands that rebalance callbacks issue inside poll on the
        // same thread take it again instead of deadlocking.
        lock.lock();
        try {
            switch (command) {
                // Each Subscribe installs a fresh Listener, and the given topics replace any
                // earlier subscription, as the client's subscribe does.
                case DefaultKafkaConsumer.ConsumerCommand.Subscribe s -> consumer.subscribe(s.topics(), new Listener());
                case DefaultKafkaConsumer.ConsumerCommand.Poll p -> {
                    List<KafkaRecord> records = new ArrayList<>();
                    // poll blocks up to the command's timeout; records are copied into KafkaRecord
                    // values, so no client object leaves the lock.
                    for (ConsumerRecord<String, byte[]> r : consumer.poll(p.timeout())) {
                        Map<String, String> headers = new HashMap<>();
                        for (Header h : r.headers()) {
                            // Headers with a null value are dropped, and if a key repeats, the
                            // last value wins because the map holds one entry per key.
                            if (h.value() != null) headers.put(h.key(), new String(h.value(), StandardCharsets.UTF_8));
                        }
                        records.add(new KafkaRecord(r.topic(), r.partition(), r.offset(), r.key(), r.value(),
                                headers, r.timestamp()));
                    }
                    return new DefaultKafkaConsumer.ConsumerAction.Records(records);
                }
                case DefaultKafkaConsumer.ConsumerCommand.CommitSync c -> {
                    Map<org.apache.kafka.common.TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
                    // Offsets are converted entry by entry with no metadata string; commitSync
                    // blocks until the broker answers or throws.
                    c.offsets().forEach((tp, off) -> offsets.put(toKafka(tp), new OffsetAndMetadata(off)));
                    consumer.commitSync(offsets);
                }
                case DefaultKafkaConsumer.ConsumerCommand.Seek s -> consumer.seek(toKafka(s.partition()), s.offset());
                case DefaultKafkaConsumer.ConsumerCommand.SeekToBeginning s ->
                        consumer.seekToBeginning(s.partitions().stream().map(KafkaClientsConsumerDelegate::toKafka).toList());
                // Gives the client up to five seconds to finish pending work before it is closed.
                case DefaultKafkaConsumer.ConsumerCommand.Close c -> consumer.close(Duration.ofSeconds(5));
            }
            // Reached by every command except Poll, which returns its records above.
            return new DefaultKafkaConsumer.ConsumerAction.Done();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Package-visible so the producer delegate can convert transaction offsets with the same
     * mapping.
     */
    static org.apache.kafka.common.TopicPartition toKafka(TopicPartition tp) {
        return new org.apache.kafka.common.TopicPartition(tp.topic(), tp.partition());
    }

    /**
     * The reverse mapping, used only to hand rebalance partitions to the owner.
     */
    private static List<TopicPartition> fromKafka(Collection<org.apache.kafka.common.TopicPartition> partitions) {
        return partitions.stream().map(tp -> new TopicPartition(tp.topic(), tp.partition())).toList();
    }

    /** Runs inside poll on the polling thread, so the owner's commits and seeks go straight through. */
    private final class Listener implements ConsumerRebalanceListener {
        @Override
        public void onPartitionsRevoked(Collection<org.apache.kafka.common.TopicPartition> partitions) {
            // Runs inside poll while this thread holds the lock, before the partitions are taken
            // away, so the owner can still commit or seek them.
            if (owner != null) owner.handlePartitionsRevoked(fromKafka(partitions));
        }

        @Override
        public void onPartitionsAssigned(Collection<org.apache.kafka.common.TopicPartition> partitions) {
            if (owner != null) owner.handlePartitionsAssigned(fromKafka(partitions));
        }

        @Override
        public void onPartitionsLost(Collection<org.apache.kafka.common.TopicPartition> partitions) {
            if (owner != null) owner.handlePartitionsLost(fromKafka(partitions));
        }
    }
}
