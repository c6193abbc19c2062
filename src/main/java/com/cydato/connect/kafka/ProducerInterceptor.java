package com.cydato.connect.kafka;

import java.util.Map;

/**
 * Interceptor for producer lifecycle events.
 */
public interface ProducerInterceptor {

    /**
     * Called before a record is sent.
     *
     * @param topic   the target topic
     * @param key     the record key (may be null)
     * @param value   the record value
     * @param headers the record headers
     * @return true to allow the send, false to silently drop
     */
    boolean onSend(String topic, String key, byte[] value, Map<String, String> headers);

    /**
     * Called after a send completes (success or failure).
     *
     * @param topic  the target topic
     * @param result the produce result (null on failure)
     * @param error  the exception (null on success)
     */
    void onAcknowledge(String topic, ProduceResult result, Throwable error);
}
