package com.cydato.connect.databricks;

import com.cydato.connect.sink.SinkRecord;

import java.util.List;

/**
 * Adapter over a Databricks SQL warehouse. Failures are reported as one of three unchecked
 * exceptions: {@link ConnectException} (cannot reach or use the warehouse),
 * {@link TransientException} (retryable) and {@link TerminalException} (retrying will not help).
 */
public interface DatabricksClientAdapter extends AutoCloseable {

    void connect();

    boolean isConnected();

    /** Writes the batch in the configured {@link DatabricksWriteMode}. */
    void executeBatch(List<SinkRecord> batch);

    @Override
    void close();

    /** The warehouse cannot be reached, or the adapter is not connected or already closed. */
    final class ConnectException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public ConnectException(String message) { super(message); }
        public ConnectException(String message, Throwable cause) { super(message, cause); }
    }

    /** A failure that may pass when the batch is tried again. */
    final class TransientException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public TransientException(String message) { super(message); }
        public TransientException(String message, Throwable cause) { super(message, cause); }
    }

    /** A failure that will repeat on retry (configuration, authorisation, syntax). */
    final class TerminalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public TerminalException(String message) { super(message); }
        public TerminalException(String message, Throwable cause) { super(message, cause); }
    }
}
