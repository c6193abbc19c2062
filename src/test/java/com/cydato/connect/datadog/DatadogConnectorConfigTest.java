/*
 * Checks that DatadogConnectorConfig derives its endpoint and URL from the mode and site keys,
 * defaults the batch size, and rejects a batch size above Datadog's limit when the config is
 * built.
 */
package com.cydato.connect.datadog;

import com.cydato.connect.config.ConnectorConfig;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatadogConnectorConfigTest {

    @Test
    void parsesTheEndpointAndRejectsABatchAboveItsLimit() {
        // A mutable map, so batch.size can be added for the second half of the test.
        Map<String, Object> props = new HashMap<>(Map.of("datadog.api.key", "dd_key", "datadog.site", "datadoghq.eu",
                "datadog.mode", "metric"));
        DatadogConnectorConfig config = DatadogConnectorConfig.from(new ConnectorConfig("datadog", props));
        // Mode "metric" selects the METRICS endpoint, and batch size defaults to 100 when unset.
        assertEquals(DatadogConnectorConfig.Endpoint.METRICS, config.endpoint());
        assertEquals(100, config.batchSize());
        // The URL is "api." plus the site, followed by the series path.
        assertEquals("https://api.datadoghq.eu/api/v2/series", config.endpointUrl());

        // 101 is one over the limit, so building the config fails.
        props.put("batch.size", 101);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> DatadogConnectorConfig.from(new ConnectorConfig("datadog", props)));
        assertTrue(e.getMessage().contains("exceeds Datadog limit 100"), e.getMessage());
    }
}
