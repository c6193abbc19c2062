/*
 * Turns the shard router into a publish/subscribe bus. Publish appends through the router and
 * reports the stored position. The router's onAppend hook then hands every stored event to the
 * handlers registered for its topic, on the appending thread while that partition is locked.
 */
package com.cydato.core.engine;

import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The engine as an event bus: a published event is appended to its topic's log, partitioned by
 * key, and every stored event, however it arrived, is handed to each subscriber of its topic.
 */
public class InProcessEventBus extends ShardRouter implements EventPublisher, EventConsumer {

    /**
     * Handlers per topic; copy-on-write lists let onAppend iterate while another thread
     * subscribes.
     */
    private final Map<String, List<Consumer<StreamEvent>>> subscribers = new ConcurrentHashMap<>();

    public InProcessEventBus(int defaultPartitions) {
        super(defaultPartitions);
    }

    @Override
    public CompletableFuture<EventMetadata> publish(StreamEvent event) {
        try {
            StreamEvent stored = append(event);
            return CompletableFuture.completedFuture(
                    new EventMetadata(stored.getTopic(), stored.getPartition(), stored.getOffset()));
        } catch (RuntimeException e) {
            // A handler that throws inside onAppend also lands here, after the event has already
            // been stored.
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void subscribe(String topic, Consumer<StreamEvent> handler) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @Override
    public void unsubscribe(String topic) {
        // Drops every handler of the topic at once.
        subscribers.remove(topic);
    }

    @Override
    protected void onAppend(StreamEvent stored) {
        for (Consumer<StreamEvent> handler : subscribers.getOrDefault(stored.getTopic(), List.of())) {
            handler.accept(stored);
        }
    }
}
