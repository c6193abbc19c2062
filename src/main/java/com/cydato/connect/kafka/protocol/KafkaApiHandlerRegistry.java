package com.cydato.connect.kafka.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pluggable registry for Kafka API request handlers.
 *
 * Each Kafka API (Produce, Fetch, JoinGroup, Metadata, etc.) can register a handler
 * for a range of versions.
 *
 * The registry provides:
 * - Handler lookup by (apiKey, apiVersion)
 * - ApiVersions response generation from registered handlers
 */
public class KafkaApiHandlerRegistry {

    /**
     * Interface for a single Kafka API request handler.
     * Implementations handle one API key (e.g., Produce, Fetch, JoinGroup).
     */
    public interface KafkaApiHandler {

        /** The Kafka API key this handler processes (e.g., 0=Produce, 1=Fetch). */
        short apiKey();

        /** Minimum supported version for this API. */
        short minVersion();

        /** Maximum supported version for this API. */
        short maxVersion();

        /**
         * Handle a request and return the response bytes.
         *
         * @param header    parsed request header
         * @param body      request body payload (after header)
         * @param context   handler context with engine, event log, shard router, etc.
         * @return response payload bytes
         */
        byte[] handle(KafkaWireProtocol.RequestHeader header, ByteBuffer body, HandlerContext context);
    }

    /**
     * Context providing access to StreamFlow internals.
     * Passed to every handler invocation.
     *
     * Fields are Object-typed; handler implementations cast to the concrete types they need.
     */
    public static class HandlerContext {
        /**
         * Collaborators are held untyped; each accessor casts to whatever type the call site
         * expects.
         */
        private final Object engine;
        private final Object eventLog;
        private final Object shardRouter;
        private final Object groupCoordinator;
        private final Object metadataRegistry;
        private final Object fetchBufferManager;
        private final Object topicAccessPolicy;

        public HandlerContext(Object engine, Object eventLog, Object shardRouter,
                              Object groupCoordinator, Object metadataRegistry,
                              Object fetchBufferManager, Object topicAccessPolicy) {
            this.engine = engine;
            this.eventLog = eventLog;
            this.shardRouter = shardRouter;
            this.groupCoordinator = groupCoordinator;
            this.metadataRegistry = metadataRegistry;
            this.fetchBufferManager = fetchBufferManager;
            this.topicAccessPolicy = topicAccessPolicy;
        }

        /**
         * Because of erasure, a wrong target type fails with ClassCastException at the caller's
         * assignment, not inside the accessor.
         */
        @SuppressWarnings("unchecked")
        public <T> T engine() { return (T) engine; }
        @SuppressWarnings("unchecked")
        public <T> T eventLog() { return (T) eventLog; }
        @SuppressWarnings("unchecked")
        public <T> T shardRouter() { return (T) shardRouter; }
        @SuppressWarnings("unchecked")
        public <T> T groupCoordinator() { return (T) groupCoordinator; }
        @SuppressWarnings("unchecked")
        public <T> T metadataRegistry() { return (T) metadataRegistry; }
        @SuppressWarnings("unchecked")
        public <T> T fetchBufferManager() { return (T) fetchBufferManager; }
        @SuppressWarnings("unchecked")
        public <T> T topicAccessPolicy() { return (T) topicAccessPolicy; }
    }

    /** A registered version range for an API key, with an optional handler. */
    private record HandlerEntry(short apiKey, short minVersion, short maxVersion, KafkaApiHandler handler) {}

    /** Registered handlers keyed by apiKey. Multiple versions per key supported. */
    private final ConcurrentHashMap<Short, CopyOnWriteArrayList<HandlerEntry>> handlers = new ConcurrentHashMap<>();

    /** ApiVersions response entries — rebuilt on every register. */
    private volatile ApiVersionEntry[] apiVersions = new ApiVersionEntry[0];

    public record ApiVersionEntry(short apiKey, short minVersion, short maxVersion) {}

    /**
     * Register a handler for a specific API key version range.
     * Entries for the same apiKey are kept in registration order.
     *
     * @param handler the handler to register
     */
    public void register(KafkaApiHandler handler) {
        // The handler's key and range are read once here; later changes to what it returns are not
        // seen.
        var entry = new HandlerEntry(handler.apiKey(), handler.minVersion(), handler.maxVersion(), handler);
        // Per-key copy-on-write lists let findHandler and isSupported iterate a stable snapshot
        // while registrations continue.
        handlers.computeIfAbsent(handler.apiKey(), k -> new CopyOnWriteArrayList<>())
                .add(entry);
        rebuildApiVersions();
    }

    /**
     * Register a handler via lambda (convenience for simple handlers).
     */
    public void register(short apiKey, short minVersion, short maxVersion, KafkaApiHandler handler) {
        // The wrapper reports the arguments as key and range, ignoring whatever the passed handler
        // itself returns from them.
        register(new KafkaApiHandler() {
            @Override public short apiKey() { return apiKey; }
            @Override public short minVersion() { return minVersion; }
            @Override public short maxVersion() { return maxVersion; }
            @Override public byte[] handle(KafkaWireProtocol.RequestHeader h, ByteBuffer b, HandlerContext c) {
                return handler.handle(h, b, c);
            }
        });
    }

    /**
     * Register an API key/version range without a handler implementation.
     * Used for advertising supported APIs in ApiVersions response.
     */
    public void registerLegacy(short apiKey, short minVersion, short maxVersion) {
        // A null handler makes the range advertised and count for isSupported, but findHandler
        // skips it.
        var entry = new HandlerEntry(apiKey, minVersion, maxVersion, null);
        handlers.computeIfAbsent(apiKey, k -> new CopyOnWriteArrayList<>())
                .add(entry);
        rebuildApiVersions();
    }

    /**
     * Find the first handler registered for an API key and requested version.
     * Returns null if no handler is registered or version is unsupported.
     */
    public KafkaApiHandler findHandler(short apiKey, short apiVersion) {
        var entries = handlers.get(apiKey);
        if (entries == null) return null;

        for (var entry : entries) {
            // The first matching entry in registration order wins when ranges overlap.
            if (entry.handler != null && apiVersion >= entry.minVersion && apiVersion <= entry.maxVersion) {
                return entry.handler;
            }
        }
        return null;
    }

    /** Check if an API key/version is supported (even without a handler implementation). */
    public boolean isSupported(short apiKey, short apiVersion) {
        var entries = handlers.get(apiKey);
        if (entries == null) return false;
        // Unlike findHandler, this matches entries without a handler too.
        return entries.stream().anyMatch(e -> apiVersion >= e.minVersion && apiVersion <= e.maxVersion);
    }

    /** Get all supported API versions for the ApiVersions response. */
    public ApiVersionEntry[] getApiVersions() {
        // This returns the published array itself, not a copy.
        return apiVersions;
    }

    private void rebuildApiVersions() {
        // Merge entries per apiKey — take min(minVersion) and max(maxVersion) across all entries
        var merged = new ConcurrentHashMap<Short, long[]>(); // [min, max]
        for (var entries : handlers.values()) {
            for (var entry : entries) {
                // Ranges merge into one envelope per key: 0-2 and 5-7 are advertised as 0-7,
                // though isSupported returns false for version 3.
                merged.merge(entry.apiKey, new long[]{entry.minVersion, entry.maxVersion},
                    (old, nw) -> new long[]{Math.min(old[0], nw[0]), Math.max(old[1], nw[1])});
            }
        }
        // Entries are ordered by ascending apiKey. Narrowing back to short is lossless because
        // every value started as a short.
        var sorted = merged.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> new ApiVersionEntry(e.getKey(), (short) e.getValue()[0], (short) e.getValue()[1]))
            .toArray(ApiVersionEntry[]::new);
        // A fresh array is published on each rebuild, so earlier readers keep their old array
        // unchanged.
        this.apiVersions = sorted;
    }

    /** Number of registered API keys. */
    public int registeredApiCount() { return handlers.size(); }

    /** List all registered API keys. */
    public List<Short> registeredApiKeys() { return List.copyOf(handlers.keySet()); }
}
