package com.cydato.connect.connector;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the current execution state of a StreamFlow connector.
 *
 * @param state     the current lifecycle state
 * @param message   an optional human-readable status message
 * @param timestamp when this status was recorded
 * @param taskStatuses per-task status map for connectors that manage sub-tasks
 */
public record ConnectorStatus(
        State state,
        String message,
        Instant timestamp,
        Map<String, TaskStatus> taskStatuses) {

    /**
     * The lifecycle state of a connector.
     */
    public enum State {
        INITIALIZING,
        RUNNING,
        PAUSED,
        STOPPED,
        FAILED
    }

    /**
     * Status of an individual sub-task within a connector.
     *
     * @param taskId  unique identifier for the sub-task
     * @param state   the task's current state
     * @param message optional human-readable message
     */
    public record TaskStatus(String taskId, State state, String message) {

        /**
         * Validates that required fields are present.
         */
        public TaskStatus {
            // The message may be null. Only the id and state are required.
            Objects.requireNonNull(taskId, "taskId must not be null");
            Objects.requireNonNull(state, "state must not be null");
        }
    }

    /**
     * Validates required fields and stores an immutable copy of the task statuses.
     */
    public ConnectorStatus {
        // The message is optional and may be null.
        Objects.requireNonNull(state, "state must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        // A null map becomes empty. Map.copyOf throws on null keys or values and freezes the copy,
        // so later changes to the caller's map are not seen.
        taskStatuses = taskStatuses != null ? Map.copyOf(taskStatuses) : Map.of();
    }

    /**
     * Convenience factory for a status recorded now, without task statuses.
     *
     * @param state   the lifecycle state
     * @param message optional message
     * @return a ConnectorStatus in the given state
     */
    public static ConnectorStatus of(State state, String message) {
        return new ConnectorStatus(state, message, Instant.now(), Map.of());
    }

    /**
     * Returns whether the connector is in a terminal state.
     *
     * @return true if the state is STOPPED or FAILED
     */
    public boolean isTerminal() {
        // PAUSED is not terminal. Only STOPPED and FAILED count as terminal.
        return state == State.STOPPED || state == State.FAILED;
    }
}
