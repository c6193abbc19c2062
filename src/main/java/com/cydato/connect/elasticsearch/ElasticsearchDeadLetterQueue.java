/*
 * Declares the callback that takes a record Elasticsearch refused for good, with its target index,
 * status, error type and reason.
 */
package com.cydato.connect.elasticsearch;

import com.cydato.connect.sink.SinkRecord;

/**
 * Receives the records Elasticsearch rejected with a terminal per-item error, with the index they
 * were meant for and the error the cluster reported.
 */
@FunctionalInterface
public interface ElasticsearchDeadLetterQueue {

    void send(SinkRecord record, String index, int status, String errorType, String reason);
}
