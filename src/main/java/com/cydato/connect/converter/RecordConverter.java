package com.cydato.connect.converter;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

/**
 * Converts between connector records and engine events.
 */
public interface RecordConverter {

    StreamEvent toStreamEvent(SourceRecord record);

    SinkRecord toSinkRecord(StreamEvent event, String targetTopic, int partition);

    SourceRecord toSourceRecord(StreamEvent event);
}
