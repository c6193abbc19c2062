package com.cydato.common.event;

import java.util.function.Consumer;

/**
 * Delivers the events published to a topic to its subscribers.
 */
public interface EventConsumer {

    void subscribe(String topic, Consumer<StreamEvent> handler);

    /** Removes every subscription to the topic. */
    void unsubscribe(String topic);
}
