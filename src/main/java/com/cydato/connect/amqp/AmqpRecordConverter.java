/*
 * Maps AMQP deliveries to framework source records, and framework sink records back to AMQP
 * messages, using a fixed set of amqp.-named header keys for the metadata. toSourceRecord writes
 * those headers plus a partition/offset pair keyed by queue and delivery tag. toAmqpMessage reads
 * some of the same headers back, falling back to caller-supplied defaults. createSourceOffset and
 * extractDeliveryTag build and read the same offset shape, so the "deliveryTag" key must stay
 * identical across all three.
 */
package com.cydato.connect.amqp;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates between {@link AmqpMessage} and the framework's
 * {@link SourceRecord} / {@link SinkRecord} types.
 *
 * <h3>AMQP → Kafka (Source)</h3>
 * <table border="1">
 *   <tr><th>AMQP component</th><th>Kafka component</th></tr>
 *   <tr><td>Payload</td>        <td>Record value</td></tr>
 *   <tr><td>Routing key</td>    <td>Record key (or {@code queue} when empty)</td></tr>
 *   <tr><td>Exchange</td>       <td>{@code amqp.exchange} header</td></tr>
 *   <tr><td>Delivery mode</td>  <td>{@code amqp.delivery.mode} header</td></tr>
 *   <tr><td>Content type</td>   <td>{@code amqp.content.type} header</td></tr>
 *   <tr><td>Message id</td>     <td>{@code amqp.message.id} header (if present)</td></tr>
 *   <tr><td>Correlation id</td> <td>{@code amqp.correlation.id} header (if present)</td></tr>
 *   <tr><td>Application headers</td><td>Prefixed {@code amqp.header.{name}} headers</td></tr>
 *   <tr><td>Delivery tag</td>   <td>Source offset {@code deliveryTag}</td></tr>
 *   <tr><td>Broker timestamp</td><td>Kafka record timestamp</td></tr>
 * </table>
 *
 * <h3>Kafka → AMQP (Sink)</h3>
 * <table border="1">
 *   <tr><th>Kafka component</th><th>AMQP component</th></tr>
 *   <tr><td>Record value</td>   <td>Message payload</td></tr>
 *   <tr><td>{@code amqp.delivery.mode} header</td><td>Delivery mode</td></tr>
 *   <tr><td>{@code amqp.content.type} header</td><td>Content type</td></tr>
 *   <tr><td>{@code amqp.message.id} header</td><td>Message id</td></tr>
 *   <tr><td>{@code amqp.correlation.id} header</td><td>Correlation id</td></tr>
 *   <tr><td>{@code amqp.header.{name}} headers</td><td>Application headers</td></tr>
 * </table>
 */
public final class AmqpRecordConverter {

    /**
     * Header names shared by both directions. Application headers are kept apart under
     * HEADER_PREFIX so they cannot overwrite these fixed keys.
     */
    static final String HEADER_EXCHANGE       = "amqp.exchange";
    static final String HEADER_ROUTING_KEY    = "amqp.routing.key";
    static final String HEADER_DELIVERY_MODE  = "amqp.delivery.mode";
    static final String HEADER_CONTENT_TYPE   = "amqp.content.type";
    static final String HEADER_MESSAGE_ID     = "amqp.message.id";
    static final String HEADER_CORRELATION_ID = "amqp.correlation.id";
    static final String HEADER_DELIVERY_TAG   = "amqp.delivery.tag";
    static final String HEADER_REDELIVERED    = "amqp.redelivered";
    static final String HEADER_PREFIX         = "amqp.header.";

    private AmqpRecordConverter() {}

    // ------------------------------------------------------------------
    // AMQP → Kafka
    // ------------------------------------------------------------------

    public static SourceRecord toSourceRecord(AmqpMessage message, String targetTopic, String queueName) {
        // Every fixed header is written, with numbers and booleans as strings. AmqpMessage
        // guarantees that exchange, routing key and content type are non-null here.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_EXCHANGE, message.exchange());
        headers.put(HEADER_ROUTING_KEY, message.routingKey());
        headers.put(HEADER_DELIVERY_MODE, String.valueOf(message.deliveryMode()));
        headers.put(HEADER_CONTENT_TYPE, message.contentType());
        headers.put(HEADER_DELIVERY_TAG, String.valueOf(message.deliveryTag()));
        headers.put(HEADER_REDELIVERED, String.valueOf(message.redelivered()));

        if (message.messageId() != null) headers.put(HEADER_MESSAGE_ID, message.messageId());
        if (message.correlationId() != null) headers.put(HEADER_CORRELATION_ID, message.correlationId());
        // Example: an application header trace=abc becomes amqp.header.trace=abc, which
        // toAmqpMessage strips back to trace.
        message.headers().forEach((k, v) -> headers.put(HEADER_PREFIX + k, v));

        // Map.of rejects null values, so a null queueName throws NullPointerException here.
        Map<String, Object> sourcePartition = Map.of("connector", "amqp-source", "queue", queueName);
        Map<String, Object> sourceOffset    = Map.of("deliveryTag", message.deliveryTag(),
                                                     "timestamp",   message.timestamp());

        // The record key is the routing key, or queueName when the routing key is the empty
        // string. For example, key "" on queue "jobs" gives the key "jobs".
        return new SourceRecord(
                targetTopic,
                message.routingKey().isEmpty() ? queueName : message.routingKey(),
                message.payload(),
                headers,
                sourcePartition,
                sourceOffset,
                message.timestamp()
        );
    }

    // ------------------------------------------------------------------
    // Kafka → AMQP
    // ------------------------------------------------------------------

    public static AmqpMessage toAmqpMessage(SinkRecord record, String targetExchange,
                                             String targetRoutingKey,
                                             int defaultDeliveryMode, String defaultContentType) {
        // Caller defaults apply unless a valid header overrides them.
        int deliveryMode = defaultDeliveryMode;
        String contentType = defaultContentType;
        String messageId = null;
        String correlationId = null;

        String dmHeader = record.headers().get(HEADER_DELIVERY_MODE);
        // A delivery-mode header wins only if it parses to 1 or 2. A value of "3" or "abc" leaves
        // the default in place instead of failing the record.
        if (dmHeader != null) {
            try {
                int parsed = Integer.parseInt(dmHeader);
                if (parsed == 1 || parsed == 2) deliveryMode = parsed;
            } catch (NumberFormatException ignored) {}
        }

        String ctHeader = record.headers().get(HEADER_CONTENT_TYPE);
        // A blank content-type header is ignored. If the default is also null, AmqpMessage
        // substitutes application/octet-stream.
        if (ctHeader != null && !ctHeader.isBlank()) contentType = ctHeader;

        // Null when the header is missing, which AmqpMessage accepts for both ids.
        messageId   = record.headers().get(HEADER_MESSAGE_ID);
        correlationId = record.headers().get(HEADER_CORRELATION_ID);

        Map<String, String> amqpHeaders = new HashMap<>();
        // Only prefixed headers are forwarded, with the prefix removed. Fixed metadata such as
        // amqp.exchange or amqp.routing.key is not copied and does not change the target, which
        // comes only from the parameters.
        record.headers().forEach((k, v) -> {
            if (k.startsWith(HEADER_PREFIX)) {
                amqpHeaders.put(k.substring(HEADER_PREFIX.length()), v);
            }
        });

        // Delivery tag 0 and redelivered false mark an outbound message. AmqpMessage rejects a
        // null target exchange or routing key and turns a null value into an empty payload.
        return new AmqpMessage(
                targetExchange,
                targetRoutingKey,
                record.value(),
                deliveryMode,
                contentType,
                amqpHeaders,
                0L,
                false,
                messageId,
                correlationId,
                record.timestamp()
        );
    }

    // ------------------------------------------------------------------
    // Offset tracking
    // ------------------------------------------------------------------

    public static long extractDeliveryTag(Map<String, Object> offsetMap) {
        // -1 signals that there is no usable tag: a null map, a missing key, or a non-numeric
        // value such as the string "7".
        if (offsetMap == null) return -1L;
        Object tag = offsetMap.get("deliveryTag");
        // Any Number is accepted, so an Integer 7 still yields 7L.
        if (tag instanceof Number n) return n.longValue();
        return -1L;
    }

    /**
     * Builds the same partition and offset maps, key for key, that toSourceRecord attaches, so
     * extractDeliveryTag reads the tag from either.
     */
    public static SourceOffset createSourceOffset(String queue, long deliveryTag, long timestamp) {
        return new SourceOffset(
                Map.of("connector", "amqp-source", "queue", queue),
                Map.of("deliveryTag", deliveryTag, "timestamp", timestamp)
        );
    }
}
