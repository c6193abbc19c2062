package com.cydato.connect.connector;

import com.cydato.connect.config.ConnectorConfig;

/**
 * The root lifecycle interface for all StreamFlow connectors.
 */
public interface Connector extends AutoCloseable {

    /**
     * Returns the unique identifier for this connector instance.
     *
     * @return the connector ID
     */
    String connectorId();

    /**
     * Returns the type of this connector.
     *
     * @return SOURCE, SINK, or BIDIRECTIONAL
     */
    ConnectorType type();

    /**
     * Initializes the connector with the given configuration.
     *
     * @param config the connector configuration
     */
    void initialize(ConnectorConfig config);

    /**
     * Starts the connector.
     */
    void start();

    /**
     * Stops the connector.
     */
    void stop();

    /**
     * Returns the current status of this connector.
     *
     * @return the connector state
     */
    ConnectorStatus status();

    /**
     * Returns metadata about this connector.
     *
     * @return the connector metadata
     */
    ConnectorMetadata metadata();

    /**
     * Releases all resources held by this connector.
     */
    @Override
    void close();
}
