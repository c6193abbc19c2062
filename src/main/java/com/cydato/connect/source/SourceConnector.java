package com.cydato.connect.source;

import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorType;

import java.time.Duration;
import java.util.List;

/**
 * A connector that reads from an external system; the runtime polls it and publishes the records.
 */
public interface SourceConnector extends Connector {

    @Override
    default ConnectorType type() { return ConnectorType.SOURCE; }

    List<SourceRecord> poll(Duration timeout);

    void commit(List<SourceOffset> offsets);

    SourceOffset currentOffset();
}
