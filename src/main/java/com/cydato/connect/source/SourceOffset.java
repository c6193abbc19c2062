package com.cydato.connect.source;

import java.util.Map;

/**
 * The position a source connector has reached within one source partition.
 */
public record SourceOffset(
        Map<String, Object> partition,
        Map<String, Object> offset
) {
    public static SourceOffset of(String partitionKey, Object partitionValue, String offsetKey, Object offsetValue) {
        return new SourceOffset(Map.of(partitionKey, partitionValue), Map.of(offsetKey, offsetValue));
    }
}
