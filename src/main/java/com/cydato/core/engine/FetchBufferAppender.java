package com.cydato.core.engine;

/**
 * Receives each flat batch the engine stores, with the offset of its first event.
 */
public interface FetchBufferAppender {

    void appendBatch(String topic, int partition, long baseOffset, FlatEventBatch batch);
}
