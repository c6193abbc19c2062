package com.cydato.connect.redis;

import java.util.List;

/**
 * Pluggable Redis client adapter. Abstracts the underlying Redis driver so
 * the connector logic is not coupled to a specific driver.
 *
 * <p>The interface exposes a single {@link #execute} entry point so the
 * concrete adapter owns the pipeline mechanics.
 */
public interface RedisClientAdapter extends AutoCloseable {

    /**
     * Opens (or re-opens) the connection per {@code config}. Must be safe for
     * cluster / sentinel / standalone topologies.
     */
    void connect(RedisConnectorConfig config);

    /**
     * Dispatches a batch of operations as a single pipelined round trip per
     * the driver. On success every operation has been acknowledged by the
     * server; on failure no guarantees are made about which (if any)
     * operations were applied.
     *
     * <p>MUST propagate server errors as exceptions rather than swallowing them.
     */
    void execute(List<RedisOperation> operations);

    /**
     * @return true if the client considers itself connected (no knowledge
     *         of server-side state — best effort based on local driver state).
     */
    boolean isConnected();

    /**
     * Idempotent close. Safe to call twice. Closes all underlying channels
     * and releases driver resources.
     */
    @Override
    void close();

    /**
     * Unchecked wrapper for connect-time failures.
     */
    class RedisConnectException extends RuntimeException {
        /**
         * The default adapter throws this for unsupported topologies, PING failures and unexpected
         * PING replies.
         */
        public RedisConnectException(String message) {
            super(message);
        }
        public RedisConnectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unchecked wrapper for flush-time failures that may be retried
     * (timeouts, connection loss, non-terminal command errors).
     */
    class RedisTransientException extends RuntimeException {
        /**
         * execute wraps every non-terminal failure in this type, including exception types it
         * doesn't recognise.
         */
        public RedisTransientException(String message) {
            super(message);
        }
        public RedisTransientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unchecked wrapper for errors that should NOT be retried — auth
     * failure, WRONGTYPE mismatch, syntax errors.
     */
    class RedisTerminalException extends RuntimeException {
        /**
         * connect also throws this for authentication failures, so callers shouldn't retry connect
         * on it.
         */
        public RedisTerminalException(String message) {
            super(message);
        }
        public RedisTerminalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
