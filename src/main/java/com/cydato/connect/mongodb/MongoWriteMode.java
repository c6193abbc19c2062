package com.cydato.connect.mongodb;

import java.util.Locale;

/** How {@link DefaultMongoClientAdapter} writes documents: insertMany, replaceOne, or replaceOne with upsert. */
public enum MongoWriteMode {
    INSERT,
    REPLACE,
    UPSERT;

    /** The trimmed name in any case; anything else, null included, throws IllegalArgumentException. */
    public static MongoWriteMode parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("write mode must not be null");
        }
        return valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }
}
