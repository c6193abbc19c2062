package com.cydato.connect.cdc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk-backed store for per-table CDC cursors.
 *
 * <p>One file per (connector, table) tuple — written via {@code write-to-temp + rename}
 * so a process crash mid-write does not leave a half-written cursor visible to the next
 * start-up.  Cursors for different tables are stored and advance independently.
 *
 * <p>File layout:
 *
 * <pre>
 *   {baseDir}/{connectorName}/{tableSpec}.cursor
 * </pre>
 *
 * <p>The naming is human-readable so operators can list and inspect state with
 * standard tools.  Characters outside {@code [a-zA-Z0-9._-]} in the connector and table
 * names (e.g. path separators) are mapped to {@code _} for the filename.
 */
public final class CdcCursorStore {

    private static final Logger log = LoggerFactory.getLogger(CdcCursorStore.class);

    /** Upper bound on cursor-file size — larger files are treated as invalid. */
    static final int MAX_CURSOR_FILE_BYTES = 4 * 1024;

    private final Path baseDir;
    /** Per-table lock to serialise writes across poll threads. */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    public CdcCursorStore(Path baseDir) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create CDC state directory: " + baseDir, e);
        }
    }

    /** The directory that backs this store. */
    public Path baseDir() {
        return baseDir;
    }

    /**
     * Load the cursor for the given (connector, table) pair.  Returns an
     * {@link CdcCursor#initial(CdcMode) initial} cursor if no file exists, the file is
     * empty or oversized, or the file is corrupt.  Corruption is logged but not fatal —
     * operators can reset by deleting the file.
     */
    public CdcCursor load(String connectorName, String tableSpec, CdcMode expectedMode) {
        final Path file = pathFor(connectorName, tableSpec);
        // If the file is deleted between this check and Files.size, size throws an IOException,
        // which the catch below also turns into an initial cursor.
        if (!Files.exists(file)) return CdcCursor.initial(expectedMode);
        try {
            final long size = Files.size(file);
            // A zero-byte file also falls back here, so an empty file never reaches parse. The
            // limit is 4096 bytes.
            if (size <= 0 || size > MAX_CURSOR_FILE_BYTES) {
                log.warn("CDC cursor file for {}/{} has implausible size {} bytes — "
                        + "falling back to initial cursor", connectorName, tableSpec, size);
                return CdcCursor.initial(expectedMode);
            }
            final String content = Files.readString(file, StandardCharsets.UTF_8).trim();
            // A mode mismatch from parse is an IllegalArgumentException, so changing cdc.mode
            // restarts this table from an initial cursor instead of failing.
            return CdcCursor.parse(expectedMode, content);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("CDC cursor file for {}/{} is corrupt ({}) — falling back to initial cursor; "
                            + "manual inspection at {}",
                    connectorName, tableSpec, e.getMessage(), file);
            return CdcCursor.initial(expectedMode);
        }
    }

    /**
     * Persist the cursor for the given (connector, table) pair via
     * write-to-temp + rename.
     *
     * <p>An atomic move is attempted first; readers then see either the old content or
     * the new content, never a partial write.  On filesystems that don't support
     * {@code ATOMIC_MOVE} we fall back to a non-atomic replacing move of the fully
     * written temp file.
     */
    public void save(String connectorName, String tableSpec, CdcCursor cursor) {
        Objects.requireNonNull(cursor, "cursor");
        final String key = pathFor(connectorName, tableSpec).toString();
        // The lock is JVM-local.
        final Object lock = locks.computeIfAbsent(key, ignored -> new Object());
        synchronized (lock) {
            final Path file = pathFor(connectorName, tableSpec);
            // The temp file sits beside the target so the rename stays on one filesystem. Its
            // fixed name means writers of the same table must be serialised by the lock above.
            final Path tmp  = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                Files.createDirectories(file.getParent());
                // TRUNCATE_EXISTING overwrites a temp file left by an earlier crash instead of
                // appending to it.
                Files.writeString(tmp, cursor.format(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                try {
                    Files.move(tmp, file,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException atomicMissing) {
                    // This fallback is not atomic, but the temp file is fully written before it
                    // runs.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                log.error("Failed to persist CDC cursor for {}/{} ({})",
                        connectorName, tableSpec, e.getMessage());
                // Callers receive an unchecked exception. A leftover temp file is overwritten on
                // the next save.
                throw new IllegalStateException(
                        "Failed to persist CDC cursor for " + connectorName + "/" + tableSpec, e);
            }
        }
    }

    /** Delete the cursor if present. */
    public void delete(String connectorName, String tableSpec) {
        final Path file = pathFor(connectorName, tableSpec);
        try {
            // Does not take the save lock; a missing file is a no-op.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // Logged but non-fatal: an undeletable cursor file is a manual-intervention
            // problem, not a connector failure.
            log.warn("Failed to delete CDC cursor for {}/{}: {}",
                    connectorName, tableSpec, e.getMessage());
        }
    }

    private Path pathFor(String connectorName, String tableSpec) {
        return baseDir
                .resolve(sanitise(connectorName))
                .resolve(sanitise(tableSpec) + ".cursor");
    }

    /**
     * Distinct names can map to the same file: "a/b" and "a:b" both become "a_b". Null input
     * throws NullPointerException.
     */
    private static String sanitise(String s) {
        // Replace path separators and other shell-meta characters so the file path is
        // safe on every supported platform.  Underscore is the canonical replacement.
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
