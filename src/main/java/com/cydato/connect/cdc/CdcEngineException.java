package com.cydato.connect.cdc;

/**
 * Checked exception surfaced by a {@link CdcEngine}.
 *
 * <p><b>Semantics:</b> a {@code CdcEngineException} either:
 * <ul>
 *   <li>represents a <em>transient</em> failure that may be retried (network
 *       blip, brief source outage, lock contention); or</li>
 *   <li>represents a <em>terminal</em> failure that retry alone will not fix
 *       (permission denied, replication slot collision, schema drift).</li>
 * </ul>
 *
 * <p>The {@link #isTerminal()} flag lets callers short-circuit the retry path.
 */
public class CdcEngineException extends Exception {

    private final boolean terminal;

    /**
     * The message-only form carries no cause. terminal is fixed at construction.
     */
    public CdcEngineException(String message, boolean terminal) {
        super(message);
        this.terminal = terminal;
    }

    public CdcEngineException(String message, Throwable cause, boolean terminal) {
        super(message, cause);
        this.terminal = terminal;
    }

    /** @return {@code true} if this failure should NOT be retried. */
    public boolean isTerminal() {
        return terminal;
    }

    /** Convenience factory for a transient failure wrapping a cause. */
    public static CdcEngineException transient_(String msg, Throwable cause) {
        // Builds a retryable failure: isTerminal returns false.
        return new CdcEngineException(msg, cause, /*terminal=*/false);
    }

    /** Convenience factory for a terminal failure wrapping a cause. */
    public static CdcEngineException terminal(String msg, Throwable cause) {
        return new CdcEngineException(msg, cause, /*terminal=*/true);
    }
}
