package com.cydato.connect.cdc;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Objects;

/**
 * Per-table CDC cursor — a single point on the change-log timeline.
 *
 * <p>Three cursor flavours:
 * <ul>
 *   <li>{@link CdcMode#INCREMENTING} — strictly-monotonic row identifier (e.g. a
 *       bigserial primary key).  The cursor stores the last-consumed identifier.</li>
 *   <li>{@link CdcMode#TIMESTAMP} — modification timestamp ({@code updated_at}-style).
 *       The cursor stores the last-consumed timestamp.</li>
 *   <li>{@link CdcMode#HYBRID} — composite {@code (ts, id)} watermark.  Preferred when
 *       the source has both a strict-monotonic id AND a timestamp column, because the
 *       composite tie-breaker is robust to multiple changes that collapse to the same
 *       millisecond.</li>
 * </ul>
 *
 * <p>The cursor is immutable.  {@link #compareTo(CdcCursor)} is defined so callers can
 * reason about monotonic advancement <em>within the same mode</em>.
 *
 * <p>{@link #parse(CdcMode, String)} and {@link #format()} are an explicit reversible
 * encoding for persistent state-store contents:
 *
 * <pre>
 *   incrementing  →  cdc-cursor:v1:inc:&lt;long&gt;
 *   timestamp     →  cdc-cursor:v1:ts:&lt;isoInstant&gt;
 *   hybrid        →  cdc-cursor:v1:hybrid:&lt;isoInstant&gt;:&lt;long&gt;
 * </pre>
 */
public final class CdcCursor implements Comparable<CdcCursor> {

    /** Sentinel "no rows consumed yet" cursor. */
    public static final CdcCursor INITIAL = new CdcCursor(CdcMode.HYBRID, null, null, true);

    /**
     * Every encoded cursor starts with this exact, case-sensitive tag; parse rejects text without
     * it.
     */
    private static final String PREFIX_V1 = "cdc-cursor:v1:";

    private final CdcMode mode;
    private final Instant timestamp;  // null when mode=incrementing or initial
    private final Long    incrementing; // null when mode=timestamp or initial
    private final boolean initial;    // true for bootstrap cursors

    /**
     * Only the factories call this. timestamp is non-null for TIMESTAMP and HYBRID, and
     * incrementing is non-null for INCREMENTING and HYBRID, except on initial cursors, where both
     * are null.
     */
    private CdcCursor(CdcMode mode, Instant timestamp, Long incrementing, boolean initial) {
        this.mode         = Objects.requireNonNull(mode, "mode");
        this.timestamp    = timestamp;
        this.incrementing = incrementing;
        this.initial      = initial;
    }

    /** Cursor carrying only a strict-monotonic row identifier. */
    public static CdcCursor ofIncrementing(long id) {
        return new CdcCursor(CdcMode.INCREMENTING, null, id, false);
    }

    /** Cursor carrying only a modification timestamp. */
    public static CdcCursor ofTimestamp(Instant ts) {
        return new CdcCursor(CdcMode.TIMESTAMP, Objects.requireNonNull(ts, "ts"), null, false);
    }

    /** Composite watermark — (timestamp, id) tie-breaker. */
    public static CdcCursor ofHybrid(Instant ts, long id) {
        return new CdcCursor(CdcMode.HYBRID, Objects.requireNonNull(ts, "ts"), id, false);
    }

    /**
     * Bootstrap cursor for the given mode — no rows consumed yet.
     */
    public static CdcCursor initial(CdcMode mode) {
        return new CdcCursor(Objects.requireNonNull(mode, "mode"), null, null, true);
    }

    public CdcMode mode()        { return mode; }
    public Instant timestamp()   { return timestamp; }
    public Long incrementing()   { return incrementing; }
    public boolean isInitial()   { return initial; }

    /** Encode this cursor for durable storage. */
    public String format() {
        // An initial cursor encodes no mode, so parse gives it whatever mode the caller expects.
        if (initial) return PREFIX_V1 + "initial";
        return switch (mode) {
            case INCREMENTING -> PREFIX_V1 + "inc:" + incrementing;
            // Instant.toString writes ISO-8601, which Instant.parse reads back to the same
            // instant.
            case TIMESTAMP    -> PREFIX_V1 + "ts:" + timestamp.toString();
            case HYBRID       -> PREFIX_V1 + "hybrid:" + timestamp.toString() + ":" + incrementing;
        };
    }

    /**
     * Parse a cursor previously returned by {@link #format()}.
     *
     * <p>Blank or null text yields an initial cursor.  The {@code expectedMode} guards
     * against a mode change in configuration where the old cursor file would otherwise be
     * interpreted under a different code path.  Inconsistencies (e.g. cursor file shows
     * {@code inc:N} but config now says {@code timestamp}) raise {@link IllegalArgumentException}.
     */
    public static CdcCursor parse(CdcMode expectedMode, String text) {
        Objects.requireNonNull(expectedMode, "expectedMode");
        // Text is not trimmed here, so surrounding whitespace breaks the prefix or number parse.
        // CdcCursorStore.load trims before calling.
        if (text == null || text.isBlank()) return initial(expectedMode);
        if (!text.startsWith(PREFIX_V1)) {
            throw new IllegalArgumentException(
                    "Malformed CDC cursor — missing v1 prefix: '" + text + "'");
        }
        final String body = text.substring(PREFIX_V1.length());
        if (body.equals("initial")) return initial(expectedMode);

        final int firstColon = body.indexOf(':');
        if (firstColon < 0) {
            throw new IllegalArgumentException("Malformed CDC cursor: '" + text + "'");
        }
        final String type = body.substring(0, firstColon);
        final String rest = body.substring(firstColon + 1);
        try {
            final CdcCursor parsed = switch (type) {
                case "inc"    -> ofIncrementing(Long.parseLong(rest));
                case "ts"     -> ofTimestamp(Instant.parse(rest));
                case "hybrid" -> {
                    // The id holds no ':', so the last colon is the separator: in
                    // hybrid:<instant>:42 the id is 42.
                    final int sep = rest.lastIndexOf(':');  // ISO-8601 has ':' inside too
                    if (sep < 0) {
                        throw new IllegalArgumentException(
                                "Malformed hybrid CDC cursor (missing ':'): '" + text + "'");
                    }
                    final Instant ts = Instant.parse(rest.substring(0, sep));
                    final long id    = Long.parseLong(rest.substring(sep + 1));
                    yield ofHybrid(ts, id);
                }
                default -> throw new IllegalArgumentException(
                        "Unknown CDC cursor type '" + type + "' in: '" + text + "'");
            };
            // Checked after decoding, so a well-formed cursor of another mode still fails.
            if (parsed.mode != expectedMode) {
                throw new IllegalArgumentException(
                        "CDC cursor type mismatch — expected " + expectedMode
                                + " but got " + parsed.mode + " in: '" + text + "'");
            }
            return parsed;
        } catch (NumberFormatException | DateTimeParseException e) {
            throw new IllegalArgumentException(
                    "Malformed CDC cursor '" + text + "': " + e.getMessage(), e);
        }
    }

    @Override
    public int compareTo(CdcCursor other) {
        Objects.requireNonNull(other, "other");
        // Initial cursors sort before all others and tie with each other regardless of mode. The
        // mode check applies only when both cursors are non-initial.
        if (this.initial && other.initial) return 0;
        if (this.initial) return -1;
        if (other.initial) return 1;
        if (this.mode != other.mode) {
            throw new IllegalArgumentException(
                    "Cannot compare CDC cursors of different modes: "
                            + this.mode + " vs " + other.mode);
        }
        return switch (this.mode) {
            case INCREMENTING -> Long.compare(this.incrementing, other.incrementing);
            case TIMESTAMP    -> this.timestamp.compareTo(other.timestamp);
            case HYBRID       -> {
                // Time decides first and id only breaks a tie: (t, 9) sorts before (t+1ms, 1), and
                // (t, 3) before (t, 7).
                final int tsCmp = this.timestamp.compareTo(other.timestamp);
                yield tsCmp != 0
                        ? tsCmp
                        : Long.compare(this.incrementing, other.incrementing);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CdcCursor c)) return false;
        // Mode is part of equality, so initial(TIMESTAMP) is not equal to INITIAL even though
        // compareTo returns 0 for them.
        return this.initial == c.initial
                && this.mode == c.mode
                && Objects.equals(this.timestamp, c.timestamp)
                && Objects.equals(this.incrementing, c.incrementing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, timestamp, incrementing, initial);
    }

    @Override
    public String toString() {
        return format();
    }
}
