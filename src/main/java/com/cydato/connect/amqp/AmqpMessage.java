package com.cydato.connect.amqp;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable representation of a single AMQP 0-9-1 message (both inbound delivery and outbound publish).
 *
 * <p>Mirrors the {@code Basic.Properties} shape used by RabbitMQ. The {@code payload} is stored by reference
 * to avoid unnecessary copies on large messages.</p>
 *
 * <h3>Delivery mode</h3>
 * <ul>
 *   <li>{@code 1} — non-persistent (not written to disk by the broker)</li>
 *   <li>{@code 2} — persistent (durable broker-side)</li>
 * </ul>
 */
public record AmqpMessage(
        /** Exchange the message was published to or will be published to. Empty string = default exchange. */
        String exchange,

        /** Routing key used (inbound) or to set for outbound delivery. */
        String routingKey,

        /** Raw message body. */
        byte[] payload,

        /** AMQP delivery mode: {@code 1} or {@code 2}. */
        int deliveryMode,

        /** AMQP content-type header (e.g., {@code application/octet-stream}, {@code application/json}). */
        String contentType,

        /** AMQP application headers (x-headers, etc.). */
        Map<String, String> headers,

        /** Delivery tag assigned by the broker. Zero for outbound messages. */
        long deliveryTag,

        /** Whether the broker flagged this delivery as a redelivery. */
        boolean redelivered,

        /** Optional AMQP message-id. */
        String messageId,

        /** Optional AMQP correlation-id. */
        String correlationId,

        /** Message timestamp in milliseconds. */
        long timestamp
) {

    /**
     * The compact constructor normalizes values before the fields are assigned. A null payload
     * becomes an empty array, a null content type becomes application/octet-stream, and null
     * headers become an empty map. exchange and routingKey must be non-null, while messageId and
     * correlationId may stay null.
     */
    public AmqpMessage {
        Objects.requireNonNull(exchange, "exchange must not be null");
        Objects.requireNonNull(routingKey, "routingKey must not be null");
        if (payload == null) payload = new byte[0];
        // Any mode other than 1 or 2 is rejected at construction, so isPersistent never sees
        // another value.
        if (deliveryMode != 1 && deliveryMode != 2) {
            throw new IllegalArgumentException("deliveryMode must be 1 or 2, got " + deliveryMode);
        }
        if (contentType == null) contentType = "application/octet-stream";
        // Map.copyOf yields an immutable snapshot and throws on null keys or values.
        headers = headers != null ? Map.copyOf(headers) : Map.of();
    }

    /**
     * Outbound defaults are persistent mode 2, delivery tag 0, not redelivered, and a timestamp
     * taken at call time.
     */
    public static AmqpMessage of(String exchange, String routingKey, byte[] payload) {
        return new AmqpMessage(
                exchange, routingKey, payload, 2, "application/octet-stream",
                Map.of(), 0L, false, null, null, System.currentTimeMillis()
        );
    }

    public static AmqpMessage of(String exchange, String routingKey, byte[] payload, int deliveryMode) {
        return new AmqpMessage(
                exchange, routingKey, payload, deliveryMode, "application/octet-stream",
                Map.of(), 0L, false, null, null, System.currentTimeMillis()
        );
    }

    public static AmqpMessage of(String exchange, String routingKey, byte[] payload,
                                  String contentType, Map<String, String> headers) {
        return new AmqpMessage(
                exchange, routingKey, payload, 2, contentType, headers,
                0L, false, null, null, System.currentTimeMillis()
        );
    }

    public int payloadLength() { return payload.length; }

    public boolean isPersistent() { return deliveryMode == 2; }

    @Override
    public String toString() {
        return "AmqpMessage{exchange='%s', routingKey='%s', payloadLen=%d, deliveryMode=%d, deliveryTag=%d, redelivered=%s}"
                .formatted(exchange, routingKey, payloadLength(), deliveryMode, deliveryTag, redelivered);
    }
}
