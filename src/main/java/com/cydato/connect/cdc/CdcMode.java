package com.cydato.connect.cdc;

import java.util.Locale;

/**
 * CDC mode for a polling-based change-data-capture connector.
 *
 * <ul>
 *   <li>{@link #INCREMENTING} — strictly-monotonic row identifier in a single column
 *       (e.g. a bigserial primary key).  Cheap, index-friendly, robust to TZ drift.</li>
 *   <li>{@link #TIMESTAMP} — modification-timestamp column (e.g. {@code updated_at}).
 *       Catches out-of-order inserts that an id-only watermark would miss, but requires
 *       a reliable, monotonic clock on the source DB.</li>
 *   <li>{@link #HYBRID} — composite {@code (timestamp, id)} watermark.  Eliminates the
 *       corner-case where two records collapse to the same millisecond, and lets the
 *       connector advance strictly even when the column timestamps tie.</li>
 * </ul>
 *
 * <p>Configuration key: {@code cdc.mode}. {@link #parse(String)} returns {@link #HYBRID}
 * for a blank or missing token.
 */
public enum CdcMode {
    /** Strictly-monotonic row id; cursor stores a single long. */
    INCREMENTING,
    /** Modification-timestamp column; cursor stores a single Instant. */
    TIMESTAMP,
    /** Composite {@code (timestamp, id)} watermark; cursor stores both. */
    HYBRID;

    /**
     * Parse the configuration string.  Accepts a few aliases such as {@code id} or
     * {@code ts} as shorthand.
     */
    public static CdcMode parse(String token) {
        // Null or blank yields HYBRID, so an empty cdc.mode value selects hybrid instead of
        // failing.
        if (token == null || token.isBlank()) return HYBRID;
        // Trimmed and lowercased with Locale.ROOT, so " TS " parses as TIMESTAMP.
        final String normalised = token.trim().toLowerCase(Locale.ROOT);
        return switch (normalised) {
            case "incrementing", "inc", "id"             -> INCREMENTING;
            case "timestamp", "ts", "time"               -> TIMESTAMP;
            case "hybrid", "timestamp_incrementing",
                 "timestamp+incrementing", "ts_inc",
                 "ts+inc"                                -> HYBRID;
            // The message quotes the token as given, before trimming or lowercasing.
            default -> throw new IllegalArgumentException(
                    "Unknown CDC mode '" + token + "' — expected one of "
                            + "incrementing / timestamp / hybrid");
        };
    }
}
