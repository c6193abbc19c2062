package com.cydato.connect.sink;

import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorType;

import java.util.List;
import java.util.Map;

/**
 * {@link Connector} extension for sink connectors.
 *
 * <p>Records are handed over with {@link #put} and confirmed with
 * {@link #flush}.
 */
public interface SinkConnector extends Connector {

    /**
     * A default, so sink implementations need not declare their type. flush keys follow
     * SinkOffset.key(), "topic:partition".
     */
    @Override
    default ConnectorType type() { return ConnectorType.SINK; }

    /**
     * Write a batch of records to the external destination.
     *
     * @param records batch of records to write
     */
    void put(List<SinkRecord> records);

    /**
     * Confirm all buffered records have been durably written to the external
     * system.
     *
     * @param offsets map of {@code "topic:partition"} → committed offset
     */
    void flush(Map<String, SinkOffset> offsets);

    /**
     * Return the last committed offset for a topic-partition.
     */
    SinkOffset currentOffset(String topic, int partition);
}
