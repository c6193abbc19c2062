package com.cydato.connect.amqp;

import java.util.function.Consumer;

/**
 * Control-plane adapter for an AMQP 0-9-1 connection.
 *
 * <p>Extends {@link AutoCloseable} so connectors can use {@code try-with-resources}. Messages are pulled
 * from a queue through {@link #consume(String, boolean, java.util.function.Consumer)}.</p>
 */
public interface AmqpClientAdapter extends AutoCloseable {

    void connect(AmqpConnectorConfig config);

    void declareExchange(String exchange, String type, boolean durable, boolean autoDelete);

    void declareQueue(String queue, boolean durable, boolean exclusive, boolean autoDelete);

    void bindQueue(String queue, String exchange, String routingKey);

    /** Caps the number of un-acked deliveries the broker may push (basic.qos prefetch-count). */
    void setPrefetchCount(int prefetchCount);

    /** Starts an asynchronous consumer. Returns a library consumer tag used to cancel it. */
    String consume(String queue, boolean autoAck, Consumer<AmqpMessage> messageHandler);

    void cancelConsumer(String consumerTag);

    /** Publishes a message. Throws {@link AmqpPublishException} on failure. */
    void publish(AmqpMessage message, boolean mandatory);

    /**
     * With multiple set, AMQP acknowledges every outstanding delivery on the channel up to and
     * including this tag.
     */
    void ack(long deliveryTag, boolean multiple);

    void nack(long deliveryTag, boolean multiple, boolean requeue);

    boolean isConnected();

    void disconnect();

    /**
     * Redeclared without a throws clause, so try-with-resources callers need not catch the checked
     * Exception that AutoCloseable.close declares.
     */
    @Override
    void close();

    /**
     * Nested classes in an interface are implicitly public and static. Both exceptions extend
     * RuntimeException, so callers are never forced to catch them.
     */
    class AmqpConnectException extends RuntimeException {
        public AmqpConnectException(String message) { super(message); }
        public AmqpConnectException(String message, Throwable cause) { super(message, cause); }
    }

    class AmqpPublishException extends RuntimeException {
        public AmqpPublishException(String message) { super(message); }
        public AmqpPublishException(String message, Throwable cause) { super(message, cause); }
    }
}
