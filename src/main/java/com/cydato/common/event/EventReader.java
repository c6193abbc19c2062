package com.cydato.common.event;

import java.util.List;

/**
 * Reads stored events by topic, partition and offset.
 */
public interface EventReader {

    List<StreamEvent> read(String topic, int partition, long offset, int maxRecords);

    /** The lowest stored offset, or -1 when the partition is empty. */
    long getEarliestOffset(String topic, int partition);

    /** The highest stored offset, or -1 when the partition is empty. */
    long getLatestOffset(String topic, int partition);
}
