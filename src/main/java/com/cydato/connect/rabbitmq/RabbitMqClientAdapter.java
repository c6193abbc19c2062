package com.cydato.connect.rabbitmq;

import java.util.List;

/**
 * Narrow RabbitMQ client surface consumed by the sink.
 */
public interface RabbitMqClientAdapter extends AutoCloseable {

    /** Open a connection and allocate the channels used for publishing. */
    void connect(RabbitMqConnectorConfig config);

    /** Declare an exchange; a blank exchange name is ignored. */
    void declareExchange(String exchange, String type, boolean durable, boolean autoDelete);

    /** Publish a single message and wait for broker confirm (when enabled). */
    void publish(RabbitMqMessage message);

    /** Publish a batch and wait for confirms on the whole batch. */
    void publishBatch(List<RabbitMqMessage> messages);

    /** True when the client is connected and its connection is open. */
    boolean isConnected();

    /**
     * Cumulative number of messages RabbitMQ has returned (unroutable
     * under the {@code mandatory} flag). Zero when the flag is off.
     */
    long returnedCount();

    /** Close all channels and the connection. Idempotent. */
    @Override
    void close();

    // ------------------------------------------------------------------ //
    // Exception types
    // ------------------------------------------------------------------ //

    class RabbitMqConnectException extends RuntimeException {
        /**
         * Raised when connecting, TLS setup or authentication fails, and when an operation runs
         * before a successful connect or after the connection closed.
         */
        public RabbitMqConnectException(String message) {
            super(message);
        }

        public RabbitMqConnectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when an AMQP operation times out or the socket/channel drops.
     * Classified as transient.
     */
    class RabbitMqTransientException extends RuntimeException {
        /**
         * Also raised when no pooled channel frees up within the confirm timeout, or a closed
         * channel cannot be re-created.
         */
        public RabbitMqTransientException(String message) {
            super(message);
        }

        public RabbitMqTransientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown for permanent broker-side failures (403 ACCESS_REFUSED,
     * 404 NOT_FOUND, 406 PRECONDITION_FAILED, unsupported exchange type, etc.).
     * Classified as terminal.
     */
    class RabbitMqTerminalException extends RuntimeException {
        /**
         * Also used for channel close 405 and connection close 403, 530 or 540.
         */
        public RabbitMqTerminalException(String message) {
            super(message);
        }

        public RabbitMqTerminalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
