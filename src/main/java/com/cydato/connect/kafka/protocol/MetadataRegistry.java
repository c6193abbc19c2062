package com.cydato.connect.kafka.protocol;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe registry of known Kafka topics with auto-creation semantics.
 *
 * <h3>Auto-creation</h3>
 * When a client calls {@code getOrCreate(topic)} for a name that doesn't
 * yet exist, the registry registers it with the default partition count
 * and returns the new entry. This means {@code kafka-topics
 * --create} is optional: producers and consumers can simply start using
 * a topic and the broker will make it happen.
 *
 * <h3>Out-of-band topology</h3>
 * The registry can be wired to a {@link TopologySource} that pulls the
 * set of (topic, partitions) pairs from an external source. When wired:
 *
 * <ul>
 *   <li>{@link #getOrCreate(String)} refreshes from the source when the
 *     cached snapshot is stale, and again (rate-limited) when the topic is
 *     missing locally; topics known to the source get their declared
 *     {@link TopicMetadata#partitionCount}.</li>
 *   <li>{@link #allTopics()}, {@link #partitionCount(String)} and
 *     {@link #existsWithoutCreate(String)} refresh from the source if the
 *     cached snapshot is older than the configured TTL.</li>
 *   <li>Additive-only semantics: the registry never removes a topic that
 *     is no longer in the latest snapshot, so an empty snapshot is
 *     harmless.</li>
 *   <li>When the source fails, the failure is logged and the registry
 *     continues to serve its existing cache.</li>
 * </ul>
 *
 * <p>This class is framework-agnostic — it has no Kafka-specific logic
 * beyond storing topic metadata.
 */
public class MetadataRegistry {

    /**
     * Logs the auto-creation of a topic and refresh failures.
     */
    private static final Logger log = LoggerFactory.getLogger(MetadataRegistry.class);

    /** Default partition count for auto-created topics. */
    private static final int DEFAULT_PARTITION_COUNT = 6;

    /** Default TTL for the cached topology snapshot, used by lazy-refresh triggers. */
    public static final long DEFAULT_TTL_MS = 30_000L;

    /** Minimum time between miss-driven refresh attempts on {@link #getOrCreate}. */
    private static final long MISS_REFRESH_MIN_MS = 250L;

    /**
     * Topic metadata snapshot.
     *
     * <p>{@code updatedAt}: wall-clock millis when this entry was registered,
     * created or last changed its partition count.
     */
    public record TopicMetadata(String name, int partitionCount, boolean internal, long updatedAt) {}

    /**
     * Abstract source of the authoritative topic-partition mapping used by the
     * registry's out-of-band reconcile path.
     *
     * <p>The registry calls {@link #getTopicPartitions()} to snapshot the
     * topic set.
     *
     * <p>Lambdas are canonical — see {@link #MetadataRegistry(int, TopologySource)}.
     */
    @FunctionalInterface
    public interface TopologySource {
        Map<String, Integer> getTopicPartitions();
    }

    /**
     * Keyed by topic name. ConcurrentHashMap rejects null keys, so a lookup below that does not
     * screen out a null name throws NullPointerException.
     */
    private final ConcurrentHashMap<String, TopicMetadata> topics = new ConcurrentHashMap<>();
    private final int defaultPartitionCount;
    private final TopologySource topologySource;
    private final long ttlMs;
    /**
     * Starts at 0, so the first staleness check on a wired registry always refreshes. Only a
     * doRefresh that completes advances it.
     */
    private final AtomicLong lastRefreshEpoch = new AtomicLong(0L);

    /**
     * VarHandle-guarded try-lock for refreshes.
     *
     * <p>The thread that wins the CAS performs the refresh; any peer that
     * arrives mid-refresh returns immediately instead of waiting, so the
     * serve path never blocks on a sibling's refresh.
     *
     * <p>State encoding: {@code 0 = unlocked, 1 = locked}.
     * Lifecycle: {@code compareAndSet(0, 1)} acquires, {@code setRelease(0)}
     * releases. A refresh that throws drops back to unlocked via
     * {@code finally setRelease}.
     */
    @SuppressWarnings("FieldCanBeFinal") // accessed via REFRESH_LOCK VarHandle
    private volatile int refreshLock = 0;

    /**
     * Bound to the volatile refreshLock field by its name, so renaming that field makes class
     * initialization fail.
     */
    private static final VarHandle REFRESH_LOCK;

    static {
        try {
            REFRESH_LOCK = MethodHandles.lookup()
                    .findVarHandle(MetadataRegistry.class, "refreshLock", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Creates a registry without an out-of-band topology source. Lazy-refresh
     * triggers become no-ops.
     *
     * @param defaultPartitionCount partition count for auto-created topics
     */
    public MetadataRegistry(int defaultPartitionCount) {
        this(defaultPartitionCount, null, DEFAULT_TTL_MS);
    }

    /**
     * Creates a registry wired to an out-of-band topology source.
     *
     * <p>Lambdas are canonical for {@link TopologySource}:
     * <pre>
     *   MetadataRegistry reg = new MetadataRegistry(
     *       6,
     *       () -&gt; Map.of("orders", 12));
     * </pre>
     *
     * @param defaultPartitionCount partition count for auto-created topics
     * @param topologySource out-of-band topology source, or {@code null} to disable reconcile
     */
    public MetadataRegistry(int defaultPartitionCount, TopologySource topologySource) {
        this(defaultPartitionCount, topologySource, DEFAULT_TTL_MS);
    }

    /**
     * Creates a registry with an explicit snapshot TTL. Non-positive partition
     * counts and TTLs fall back to the defaults.
     *
     * @param defaultPartitionCount partition count for auto-created topics
     * @param topologySource out-of-band topology source, or {@code null} to disable reconcile
     * @param ttlMs maximum age of the cached topology snapshot
     */
    public MetadataRegistry(int defaultPartitionCount, TopologySource topologySource, long ttlMs) {
        // A count of zero or less falls back to 6, and a TTL of zero or less falls back to 30 000
        // ms.
        this.defaultPartitionCount = defaultPartitionCount > 0
                ? defaultPartitionCount
                : DEFAULT_PARTITION_COUNT;
        this.topologySource = topologySource;
        this.ttlMs = ttlMs > 0 ? ttlMs : DEFAULT_TTL_MS;
    }

    /**
     * Registers a topic with a specific partition count.
     *
     * <p>Safe to call concurrently with {@link #getOrCreate}. If the topic
     * already exists, its partition count is overwritten.
     *
     * @param name           topic name
     * @param partitionCount number of partitions
     */
    public void registerTopic(String name, int partitionCount) {
        // Applies none of getOrCreate's name checks. A later refresh replaces this entry if the
        // source declares a different count for the name.
        topics.put(name, new TopicMetadata(name, partitionCount, /*internal*/ false, System.currentTimeMillis()));
    }

    /**
     * Gets a topic by name, or creates it with the default partition count.
     *
     * <p>If the registry has an out-of-band {@link TopologySource} and the
     * local cache is stale or the topic is missing locally, {@code getOrCreate}
     * consults the source before falling back to auto-create. Topics discovered
     * from the source inherit their declared partition count.
     *
     * @param topicName the topic name to look up or create
     * @return the topic metadata (never null)
     * @throws IllegalArgumentException if the topic name is invalid
     */
    public TopicMetadata getOrCreate(String topicName) {
        // Rejects null, blank, longer than 255 chars, containing "..", or exactly ".". The other
        // entry points do not apply these checks.
        if (topicName == null || topicName.isBlank() ||
                topicName.length() > 255 ||
                topicName.contains("..") || topicName.equals(".")) {
            throw new IllegalArgumentException("Invalid topic name: '" + topicName + "'");
        }

        // Refreshing before the lookup lets a count declared by the source land before auto-create
        // can pin the name to the default.
        refreshIfStale();

        TopicMetadata meta = topics.get(topicName);
        if (meta != null) return meta;

        if (topologySource != null) {
            // Rate-limited and non-blocking. If another thread holds the refresh lock, or the last
            // refresh was under 250 ms ago, this returns at once and the name may still be
            // auto-created with the default count.
            refreshOnMiss();
            meta = topics.get(topicName);
            if (meta != null) return meta;
        }

        // One-element array because the lambda cannot assign a local. computeIfAbsent applies the
        // function at most once per absent key, so only the creating thread logs.
        boolean[] created = {false};
        meta = topics.computeIfAbsent(topicName, t -> {
            created[0] = true;
            return new TopicMetadata(t, defaultPartitionCount, false, System.currentTimeMillis());
        });
        if (created[0]) {
            log.info("Auto-created topic '{}' in MetadataRegistry (partitions={})",
                    topicName, defaultPartitionCount);
        }
        return meta;
    }

    /**
     * Invalidate a topic's cached metadata. The next getOrCreate() call will
     * re-resolve from the out-of-band source (if configured) or auto-create.
     */
    public void invalidate(String topicName) {
        // If the source still lists the topic, a later refresh re-adds it with the source's count.
        topics.remove(topicName);
        log.debug("Invalidated metadata cache for topic '{}'", topicName);
    }

    /**
     * Returns all known topics.
     *
     * <p>Triggers a refresh from the out-of-band source if the cached
     * snapshot is stale. The returned collection is a live view of the
     * registry's internal map — iteration is safe but not a consistent
     * point-in-time snapshot.
     */
    public Collection<TopicMetadata> allTopics() {
        refreshIfStale();
        return topics.values();
    }

    /**
     * Returns the partition count for a topic.
     *
     * <p>Refreshes from the out-of-band source if the cached snapshot is stale.
     *
     * @param topicName the topic to look up
     * @return the partition count, or the default if not found
     */
    public int partitionCount(String topicName) {
        refreshIfStale();
        TopicMetadata meta = topics.get(topicName);
        // An unknown name yields the default count without registering the topic.
        return meta != null ? meta.partitionCount() : defaultPartitionCount;
    }

    /**
     * Returns the default partition count for auto-created topics.
     */
    public int defaultPartitionCount() {
        return defaultPartitionCount;
    }

    /**
     * Checks if a topic exists in the cache (does not auto-create).
     *
     * <p>Returns whatever is currently cached. Use {@link #existsWithoutCreate}
     * when you want the registry to consult the out-of-band source before
     * answering.
     */
    public boolean contains(String topicName) {
        return topics.containsKey(topicName);
    }

    /**
     * Non-creating check: returns {@code true} if the topic is in the local
     * cache OR in the out-of-band source, {@code false} otherwise. Consults
     * the source on miss (subject to the miss-refresh rate limit).
     */
    public boolean existsWithoutCreate(String topicName) {
        // Null or blank names answer false without touching the source or the map.
        if (topicName == null || topicName.isBlank()) return false;
        refreshIfStale();
        if (topics.containsKey(topicName)) return true;
        if (topologySource != null) {
            refreshOnMiss();
            return topics.containsKey(topicName);
        }
        return false;
    }

    /** Returns wall-clock millis of the most recent topology refresh. */
    public long lastRefreshEpoch() {
        return lastRefreshEpoch.get();
    }

    /**
     * Force a refresh from the out-of-band source regardless of TTL.
     */
    public void forceRefresh() {
        if (topologySource == null) return;
        // Calls doRefresh without taking REFRESH_LOCK, so it can overlap a locked refresh on
        // another thread. Each per-topic compute is still atomic.
        doRefresh();
    }

    // =========================================================================
    // Internal — refresh logic
    // =========================================================================

    private void refreshIfStale() {
        if (topologySource == null) return;
        long now = System.currentTimeMillis();
        long last = lastRefreshEpoch.get();
        // With ttlMs 30 000 and the last refresh at t=100 000, calls before t=130 000 return here.
        if (now - last < ttlMs) return;
        // Try-lock. A thread that loses the CAS does not wait and serves the current cache.
        if (REFRESH_LOCK.compareAndSet(this, 0, 1)) {
            try {
                // Re-check after acquiring CAS — another thread may have
                // refreshed while we were between the staleness check and
                // the lock acquisition.
                if (now - lastRefreshEpoch.get() >= ttlMs) {
                    doRefresh();
                }
            } finally {
                // Release store, so the next CAS winner sees this refresh's writes.
                REFRESH_LOCK.setRelease(this, 0);
            }
        }
        // CAS-failed path = peer holds the lock mid-refresh; rely on the
        // peer's refresh. It stores lastRefreshEpoch at the end of doRefresh,
        // which gates our own staleness check on the next call.
    }

    private void refreshOnMiss() {
        if (topologySource == null) return;
        long now = System.currentTimeMillis();
        // Measured from the last refresh that completed. A failed refresh does not advance
        // lastRefreshEpoch, so while the source keeps failing, every miss past this check calls it
        // again.
        if (now - lastRefreshEpoch.get() < MISS_REFRESH_MIN_MS) return;
        if (REFRESH_LOCK.compareAndSet(this, 0, 1)) {
            try {
                if (System.currentTimeMillis() - lastRefreshEpoch.get() >= MISS_REFRESH_MIN_MS) {
                    doRefresh();
                }
            } finally {
                REFRESH_LOCK.setRelease(this, 0);
            }
        }
    }

    /**
     * Pulls the latest topology from the source and reconciles it into the local
     * map. Additive-only: entries whose partition count changed are replaced (so
     * partition-count changes propagate), unchanged entries are kept, and names
     * not present in the source are left untouched.
     *
     * <p>Swallows exceptions. A failed refresh leaves the existing cache
     * untouched and does not advance {@link #lastRefreshEpoch}.
     */
    private void doRefresh() {
        try {
            // A null map or a null partition count throws inside the try. Entries already applied
            // stay, and the epoch is not advanced.
            Map<String, Integer> snapshot = topologySource.getTopicPartitions();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Integer> e : snapshot.entrySet()) {
                String name = e.getKey();
                int count = e.getValue();
                topics.compute(name, (k, existing) -> {
                    // An unchanged count keeps the existing record and its updatedAt. Any change,
                    // including to a topic set by registerTopic, yields a new record with internal
                    // false.
                    if (existing != null && existing.partitionCount() == count) {
                        // No change — preserve updatedAt.
                        return existing;
                    }
                    return new TopicMetadata(k, count, /*internal*/ false, now);
                });
            }
            // Set only after every entry is applied. The same timestamp serves as the epoch and as
            // updatedAt of the entries changed here.
            lastRefreshEpoch.set(now);
        } catch (Exception ex) {
            // Logs only the exception message, with no stack trace.
            LoggerFactory.getLogger(MetadataRegistry.class)
                    .warn("Failed to refresh topology from source: {}", ex.getMessage());
        }
    }
}
