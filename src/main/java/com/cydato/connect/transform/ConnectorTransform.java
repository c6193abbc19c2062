package com.cydato.connect.transform;

import java.util.Map;

/**
 * SMT (Single Message Transform) interface for the Connect SDK.
 * <p>
 * Transforms can be chained in sequence within a source or sink connector pipeline.
 * Built-in implementations cover enrichment, filtering and topic renaming.
 * </p>
 *
 * @param <R> the record type (SourceRecord for source, SinkRecord for sink)
 */
public interface ConnectorTransform<R> {

    /**
     * Apply the transformation to the record.
     *
     * @param record the input record
     * @return the transformed record, or {@code null} to drop/filter the record
     */
    R apply(R record);

    /**
     * Configure the transform with properties from the connector config.
     *
     * @param config transform-specific configuration properties
     */
    void configure(Map<String, Object> config);

    /**
     * Close and release any resources held by this transform.
     */
    void close();
}
