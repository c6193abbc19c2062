/*
 * Checks how ConnectorConfig layers yaml values: top-level keys beat the nested defaults block,
 * which beats built-in values. Typed getters parse numbers and ISO-8601 durations.
 */
package com.cydato.connect.config;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConnectorConfigTest {

    @Test
    void yamlPropertiesOverrideTheDefaultsLayerWhichOverridesBuiltIns() throws Exception {
        ConnectorConfig config = ConnectorConfig.fromYaml(new ByteArrayInputStream("""
                connectorId: orders
                topic: order-events
                batch.size: 50
                poll.interval: PT0.2S
                defaults:
                  batch.size: 10
                  max.retries: 7
                """.getBytes()));
        assertEquals("orders", config.connectorId());
        // 50 is set at top level and wins over the defaults block's 10.
        assertEquals(50, config.batchSize());
        // max.retries appears only under defaults, so 7 comes from there.
        assertEquals(7, config.maxRetries());
        // PT0.2S parses as an ISO-8601 duration of 200 ms.
        assertEquals(Duration.ofMillis(200), config.pollInterval());
        assertEquals("order-events", config.targetTopic().orElseThrow());
        // stallThreshold is set nowhere, so the built-in constant applies.
        assertEquals(ConnectorConfig.DEFAULT_STALL_THRESHOLD, config.stallThreshold());
        assertThrows(NoSuchElementException.class, () -> config.getRequired("missing"));
        // A yaml document without connectorId fails with a NullPointerException.
        assertThrows(NullPointerException.class,
                () -> ConnectorConfig.fromYaml(new ByteArrayInputStream("topic: x\n".getBytes())));
    }
}
