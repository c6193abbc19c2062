package com.cydato.common.event;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes events to the engine.
 */
public interface EventPublisher {

    CompletableFuture<EventMetadata> publish(StreamEvent event);

    /** Where a published event was stored. */
    record EventMetadata(String topic, int partition, long offset) {}
}
