package com.cydato.connect.snowflake;

import com.cydato.connect.config.ConnectorConfig;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnowflakeConnectorConfigTest {

    static SnowflakeConnectorConfig from(String... extra) {
        Map<String, Object> props = new HashMap<>(Map.of(SnowflakeConnectorConfig.ACCOUNT, "xy12345",
                SnowflakeConnectorConfig.REGION, "eu-west-1", SnowflakeConnectorConfig.WAREHOUSE, "WH",
                SnowflakeConnectorConfig.USER, "svc"));
        for (int i = 0; i < extra.length; i += 2) props.put(extra[i], extra[i + 1]);
        return SnowflakeConnectorConfig.from(new ConnectorConfig("snowflake-sink", props));
    }

    @Test
    void parsesAuthAndWriteModesAndRequiresTheChosenModesSecret() {
        SnowflakeConnectorConfig c = from(SnowflakeConnectorConfig.AUTH_MODE, "password",
                SnowflakeConnectorConfig.PASSWORD, "pw", SnowflakeConnectorConfig.WRITE_MODE, "copy");
        assertEquals(SnowflakeAuthMode.PASSWORD, c.authMode());
        assertEquals(SnowflakeWriteMode.COPY, c.writeMode());
        assertEquals("jdbc:snowflake://xy12345.eu-west-1.snowflakecomputing.com/", c.buildJdbcUrl());
        assertEquals("@\"STREAMFLOW\".\"PUBLIC\".\"STREAMFLOW_STAGE\"", c.qualifiedStage());

        assertEquals(SnowflakeAuthMode.KEY_PAIR, from(SnowflakeConnectorConfig.PRIVATE_KEY_PATH, "/keys/rsa.p8").authMode());
        IllegalArgumentException noKey = assertThrows(IllegalArgumentException.class, () -> from());
        assertTrue(noKey.getMessage().contains(SnowflakeConnectorConfig.PRIVATE_KEY_PATH), noKey.getMessage());
        assertThrows(IllegalArgumentException.class, () -> from(SnowflakeConnectorConfig.AUTH_MODE, "password"));
        assertThrows(IllegalArgumentException.class, () -> from(SnowflakeConnectorConfig.AUTH_MODE, "oauth",
                SnowflakeConnectorConfig.PASSWORD, "pw"));
        assertThrows(IllegalArgumentException.class, () -> from(SnowflakeConnectorConfig.PRIVATE_KEY_PATH, "/k",
                SnowflakeConnectorConfig.WRITE_MODE, "merge"));
    }
}
