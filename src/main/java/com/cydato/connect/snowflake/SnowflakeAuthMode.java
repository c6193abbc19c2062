package com.cydato.connect.snowflake;

import java.util.Locale;

/** How the Snowflake sink authenticates: key-pair (JWT) or password. */
public enum SnowflakeAuthMode {
    KEY_PAIR,
    PASSWORD;

    /** Null or blank selects KEY_PAIR; otherwise the trimmed name in any case, '-' read as '_'. */
    public static SnowflakeAuthMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return KEY_PAIR;
        }
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Invalid snowflake.auth.mode '" + raw + "' — expected one of: KEY_PAIR, PASSWORD");
        }
    }
}
