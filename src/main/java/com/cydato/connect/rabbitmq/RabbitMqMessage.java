package com.cydato.connect.rabbitmq;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable RabbitMQ message ready to be published to an exchange.
 *
 * <h2>Purpose</h2>
 * <p>Carries all data needed to publish one AMQP message: the target
 * exchange, routing key, encoded body, content type, delivery mode, and
 * optional headers.
 *
 * <h2>Field semantics</h2>
 * <ul>
 *   <li><strong>exchange</strong> — the AMQP exchange to publish to.
 *       Use {@code ""} to target the broker's default exchange.</li>
 *   <li><strong>routingKey</strong> — the AMQP routing key used by the
 *       exchange to route the message to bound queues. For a {@code direct}
 *       exchange this is matched exactly; for a {@code topic} exchange it
 *       matches binding patterns; ignored by {@code fanout}.</li>
 *   <li><strong>body</strong> — encoded message payload bytes; empty if null.</li>
 *   <li><strong>contentType</strong> — MIME type of the body
 *       (e.g. {@code "application/json"}); {@code "application/octet-stream"}
 *       if null or blank.</li>
 *   <li><strong>deliveryMode</strong> — AMQP delivery mode:
 *       {@code 1} = non-persistent (transient),
 *       {@code 2} = persistent (written to disk).</li>
 *   <li><strong>headers</strong> — custom AMQP headers as a map, copied
 *       on construction. Empty if none.</li>
 *   <li><strong>messageId</strong> — optional AMQP {@code message_id}
 *       property; defaults to an empty string (not set).</li>
 * </ul>
 */
public record RabbitMqMessage(
        String exchange,
        String routingKey,
        byte[] body,
        String contentType,
        int deliveryMode,
        Map<String, Object> headers,
        String messageId) {

    /**
     * Compact canonical constructor with validation.
     *
     * @throws NullPointerException if {@code exchange} or {@code routingKey} is null
     * @throws IllegalArgumentException if {@code deliveryMode} is not 1 or 2
     */
    public RabbitMqMessage {
        // Null is rejected, but "" is allowed for both the exchange and the routing key.
        Objects.requireNonNull(exchange, "exchange must not be null (use \"\" for the default exchange)");
        Objects.requireNonNull(routingKey, "routingKey must not be null (use \"\")");
        // Normalised here so that bodyLength and publishers never see a null body.
        if (body == null) body = new byte[0];
        if (contentType == null || contentType.isBlank()) contentType = "application/octet-stream";
        // Same 1/2 rule that RabbitMqConnectorConfig.forSink enforces for rabbitmq.delivery.mode.
        if (deliveryMode != 1 && deliveryMode != 2)
            throw new IllegalArgumentException("deliveryMode must be 1 (transient) or 2 (persistent), got " + deliveryMode);
        // Map.copyOf detaches the record from the caller's map. It throws NullPointerException if
        // any header key or value is null.
        headers = headers != null ? Map.copyOf(headers) : Map.of();
        if (messageId == null) messageId = "";
    }

    /** Payload size in bytes. */
    public int bodyLength() { return body.length; }

    @Override
    public String toString() {
        // Prints the body length and header count only, so payload bytes and header values stay
        // out of logs.
        return "RabbitMqMessage{exchange='%s', routingKey='%s', deliveryMode=%d, contentType='%s', bodyLen=%d, headers=%d}"
                .formatted(exchange, routingKey, deliveryMode, contentType, bodyLength(), headers.size());
    }
}
