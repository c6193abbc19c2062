package com.cydato.connect.cdc;

import java.util.List;

/**
 * Pluggable CDC engine — abstracts polling of a single source table for changes.
 *
 * <p><b>Engine lifecycle contract:</b>
 * <ol>
 *   <li>{@link #start()} — open any long-lived state. Must succeed before
 *       {@link #pollOnce(String, CdcCursor, int)} is ever called.</li>
 *   <li>{@link #pollOnce(String, CdcCursor, int)} — called repeatedly. Returns a
 *       {@link PollResult} containing freshly-fetched events plus the next cursor; the
 *       same {@code tableSpec}/{@code cursor} arguments may be passed on consecutive
 *       calls.</li>
 *   <li>{@link #close()} — release all resources.</li>
 * </ol>
 *
 * <p>Engines own the cursor format; the caller persists the {@code newCursor}
 * via {@link CdcCursorStore}.
 */
public interface CdcEngine extends AutoCloseable {

    /**
     * Open source connections and prepare for polling.
     */
    void start();

    /**
     * Poll for new changes.
     *
     * <p>The engine MAY return zero events when the source has nothing new.
     *
     * @param tableSpec stable identifier of the table.
     * @param cursor    the engine's previous cursor or {@link CdcCursor#INITIAL}.
     * @param maxEvents soft cap on how many events to return in one call.
     * @return a {@link PollResult} containing zero or more events plus the next cursor
     *         to persist.
     * @throws CdcEngineException on transient or terminal source failure.
     */
    PollResult pollOnce(String tableSpec, CdcCursor cursor, int maxEvents) throws CdcEngineException;

    /**
     * Release all resources.
     */
    @Override
    void close();

    /**
     * Result of one {@link #pollOnce} call.
     *
     * @param events     zero or more new {@link ChangeEvent}s.
     * @param newCursor  the cursor to persist before the next call. Even when
     *                   {@code events} is empty the cursor MAY have advanced.
     */
    record PollResult(List<ChangeEvent> events, CdcCursor newCursor) {
        public PollResult {
            // Nulls are rejected with IllegalArgumentException. List.copyOf also throws
            // NullPointerException for a null element and returns an unmodifiable list.
            if (events == null) throw new IllegalArgumentException("events must not be null");
            if (newCursor == null) throw new IllegalArgumentException("newCursor must not be null");
            events = List.copyOf(events);
        }

        public static PollResult empty(CdcCursor cursor) {
            // empty(null) still fails the newCursor check, so even an empty result carries a
            // cursor.
            return new PollResult(List.of(), cursor);
        }
    }
}
