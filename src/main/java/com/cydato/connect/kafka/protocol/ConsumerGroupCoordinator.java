package com.cydato.connect.kafka.protocol;

import com.cydato.core.partition.GroupOffsetStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer group coordinator with cooperative-sticky rebalance protocol.
 *
 * Manages:
 * - Group membership (JoinGroup/SyncGroup/Heartbeat/LeaveGroup)
 * - Cooperative-sticky partition assignment (preserves existing assignments,
 *   only reassigns partitions when topology changes)
 * - Consumer offset tracking (OffsetCommit/OffsetFetch)
 * - Session timeout enforcement
 *
 * Cooperative-sticky assignment rules:
 * - When a member joins/leaves, only the affected partitions are moved
 * - Remaining partitions stay with their current owners (minimal disruption)
 * - New members get partitions from overloaded or departing members
 * - This means consumers don't need to fully rebalance their state on changes
 *
 * Thread-safe: uses synchronized blocks for group state.
 */
public class ConsumerGroupCoordinator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ConsumerGroupCoordinator.class);

    /** Period over which JoinGroup requests from the same generation accumulate. */
    private static final long STABILIZATION_WINDOW_MS =
            Long.getLong("streamflow.group.stabilization.window.ms", 200);

    /** Absolute ceiling — rebalance always completes within this many ms. */
    private static final long MAX_REBALANCE_TIMEOUT_MS = 10_000;

    private final ConcurrentHashMap<String, GroupState> groups = new ConcurrentHashMap<>();
    private final ScheduledExecutorService sessionReaper;

    /**
     * Optional source for resolving the partition count of a topic.
     * Injected after construction so the coordinator can distribute all
     * partitions for subscribed topics across group members, rather than
     * defaulting every topic to a single partition.
     *
     * <p>When {@code null}, the coordinator falls back to {@code partitionCount=1}
     * for every topic.
     *
     * <p><b>Thread-safety:</b> volatile for safe publication.
     */
    private volatile PartitionCountSource partitionCountSource;

    /**
     * Source for resolving the high watermark (latest written offset) of a
     * partition, so that {@link #computeLag(String, String, int)} can compute
     * {@code HW - committed_offset}.
     *
     * When {@code null}, lag is reported as 0 (unknown HW).
     */
    private volatile LatestOffsetSource latestOffsetSource;

    /**
     * Optional persistent store for committed consumer-group offsets.  When
     * wired, every {@link #commitOffset} call also persists to disk so that
     * offsets survive broker restarts.  Defaults to {@link GroupOffsetStore#NOOP}.
     */
    private volatile GroupOffsetStore offsetStore = GroupOffsetStore.NOOP;

    /** 7 days — default offset retention. */
    private static final long DEFAULT_OFFSET_RETENTION_MS = 604_800_000L;

    /** Inject offset store for offset persistence across broker restarts. */
    public void setOffsetStore(GroupOffsetStore store) {
        this.offsetStore = store;
    }

    /** Inject a partition-count source (see {@link #partitionCountSource}). */
    public void setPartitionCountSource(PartitionCountSource source) {
        this.partitionCountSource = source;
    }

    /** Inject a latest-offset source for lag computation. */
    public void setLatestOffsetSource(LatestOffsetSource source) {
        this.latestOffsetSource = source;
    }

    /** Starts a daemon thread that evicts expired sessions and offsets every 5 seconds. */
    public ConsumerGroupCoordinator() {
        sessionReaper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "group-session-reaper");
            t.setDaemon(true);
            return t;
        });
        // The first sweep runs 5 s after construction. The thread is a daemon, so it does not keep
        // the JVM alive.
        sessionReaper.scheduleAtFixedRate(this::reapExpiredSessions, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Resolves the number of partitions for a topic.
     * Used during partition assignment to create all TopicPartitions
     * for the group's subscribed topics.
     */
    @FunctionalInterface
    public interface PartitionCountSource {
        int getPartitionCount(String topic);
    }

    /**
     * Resolves the latest (high-watermark / log-end) offset for a partition.
     * Used by {@link ConsumerGroupCoordinator#computeLag} to compute consumer lag.
     */
    @FunctionalInterface
    public interface LatestOffsetSource {
        /** Returns the latest committed offset (exclusive upper bound, HW). */
        long getLatestOffset(String topic, int partition);
    }

    enum Phase { EMPTY, JOINING, STABLE }

    /**
     * Mutable per-group state. Apart from committedOffsets, fields are changed only while holding
     * the coordinator's monitor.
     */
    static class GroupState {
        final String groupId;
        Phase phase = Phase.EMPTY;
        int generationId = 0;
        String leaderId;
        String protocolType; // JoinGroup protocol_type (e.g., "consumer")
        String protocolName; // JoinGroup protocol_name (e.g., "range") — announced in JoinGroup response
        /**
         * Insertion order decides leader succession and the order of the leader's member list.
         */
        final Map<String, MemberState> members = new LinkedHashMap<>();
        /**
         * A ConcurrentHashMap, so lag computation can read it outside the coordinator lock. Every
         * other field is read and written under the lock.
         */
        final Map<TopicPartition, OffsetAndMetadata> committedOffsets = new ConcurrentHashMap<>();
        long lastJoinMs = 0;    // timestamp of most recent JoinGroup in this generation
        /**
         * Set once per generation by the thread that computes the assignment. SyncGroup answers 27
         * while it is false.
         */
        boolean assigned = false;
        /**
         * Null until the first assignment. Keyed by member id, with topic/partition-sorted
         * immutable lists.
         */
        Map<String, List<TopicPartition>> previousAssignments; // last computed assignment, for stickiness

        GroupState(String groupId) {
            this.groupId = groupId;
        }
    }

    static class MemberState {
        final String memberId;
        final String clientId;
        final List<String> subscribedTopics;
        final int sessionTimeoutMs;
        /**
         * Stays empty when the first protocol carries no metadata.
         */
        byte[] protocolMetadata = new byte[0]; // raw metadata bytes from JoinGroup (e.g., Kafka Streams TaskId)
        byte[] assignment = new byte[0];       // current assignment bytes for SyncGroup
        long lastHeartbeat;

        MemberState(String memberId, String clientId, List<String> topics, int timeout) {
            this.memberId = memberId;
            this.clientId = clientId;
            this.subscribedTopics = topics;
            this.sessionTimeoutMs = timeout;
            this.lastHeartbeat = System.currentTimeMillis();
        }
    }

    public record TopicPartition(String topic, int partition) {
    }

    /**
     * Return the list of {@link TopicPartition}s currently assigned to the
     * given member in the latest computed assignment, or an empty list if
     * the group/member is unknown.
     */
    public synchronized List<TopicPartition> assignedPartitions(String groupId, String memberId) {
        GroupState group = groups.get(groupId);
        if (group == null) return List.of();
        // Use the last partition snapshot stored during computeAssignment().
        // member.assignment is a byte[] (serialized wire form) and cannot be cast to List<TopicPartition>.
        if (group.previousAssignments != null) {
            // Before any assignment, or for a member absent from the last one, this is an empty
            // list.
            return group.previousAssignments.getOrDefault(memberId, List.of());
        }
        return List.of();
    }

    // --- Join Group ---

    /** Member info returned to leader for client-side assignment (Kafka Streams). */
    public record JoinGroupMember(String memberId, byte[] metadata) {}

    /** Protocol name + metadata from JoinGroup (e.g. "stream" with TaskId/UUID). */
    public record JoinGroupProtocol(String name, byte[] metadata) {}

    public record JoinGroupResult(
            short errorCode,
            int generationId,
            String protocolName,
            String leaderId,
            String memberId,
            List<JoinGroupMember> members) {
    }

    /**
     * Process a JoinGroup request. A join outside an ongoing rebalance increments
     * the generation; the assignment is computed once joins stop arriving.
     */
    public JoinGroupResult joinGroup(String groupId, String memberId, String clientId,
                                     String protocolType,
                                     int sessionTimeoutMs, List<JoinGroupProtocol> protocols,
                                     List<String> subscribedTopics) {
        // Phase 1: register/update this member and start the stabilization window
        // if this is the first join in a new round.
        final int myGeneration;
        synchronized (this) {
            GroupState group = groups.computeIfAbsent(groupId, GroupState::new);

            // A blank member id gets a generated one, which the client learns from the result.
            if (memberId == null || memberId.isEmpty()) {
                memberId = clientId + "-" + UUID.randomUUID();
            }

            boolean isNewMember = !group.members.containsKey(memberId);

            // A rejoin replaces the whole MemberState. This resets the heartbeat time and drops
            // the old assignment bytes until the next computeAssignment. The sticky snapshot in
            // previousAssignments is keyed by member id, so it still applies.
            MemberState member = new MemberState(memberId, clientId,
                    subscribedTopics, sessionTimeoutMs);
            // Store protocol metadata from JoinGroup (e.g., Kafka Streams TaskId/UUID).
            if (!protocols.isEmpty() && protocols.getFirst().metadata().length > 0) {
                // Only the first protocol's metadata is kept, and only if it is non-empty.
                member.protocolMetadata = protocols.getFirst().metadata();
            }
            group.members.put(memberId, member);
            // The first joiner fixes protocolType and protocolName for the group. Later joins
            // never change them, even after the group empties.
            if (group.protocolType == null) {
                group.protocolType = protocolType;
            }
            // Announce the first protocol name (e.g. "range", "stream") back in the
            // JoinGroup response so the client knows which algorithm the group uses.
            if (!protocols.isEmpty() && group.protocolName == null) {
                group.protocolName = protocols.get(0).name();
            }

            // Start a fresh rebalance round on the first join after EMPTY / STABLE.
            if (group.phase != Phase.JOINING) {
                group.generationId++;
                group.phase = Phase.JOINING;
                group.assigned = false;
            }
            if (isNewMember || group.phase == Phase.JOINING) {
                // Reset the stabilization timer on every join so the window
                // extends until no more members arrive (up to the timeout ceiling).
                group.lastJoinMs = System.currentTimeMillis();
            }
            myGeneration = group.generationId;

            // Re-elect leader if needed
            if (group.leaderId == null || !group.members.containsKey(group.leaderId)) {
                group.leaderId = memberId;
            }

            // Wakes phase-2 waiters so they see the refreshed lastJoinMs and keep waiting.
            notifyAll(); // wake any threads that are already waiting in phase 2
        }

        // Phase 2: wait until the stabilization window expires (no new JoinGroup
        // from this generation within STABILIZATION_WINDOW_MS) or the absolute
        // timeout ceiling is reached.  Non-leader members also park here until
        // computeAssignment() fires — this ensures every member sees the final
        // generationId and leaderId in its JoinGroupResponse.
        synchronized (this) {
            GroupState group = groups.get(groupId);
            // The ceiling is measured from when this thread enters phase 2, not from the start of
            // the round. A late joiner therefore gets its own full 10 s budget.
            long absoluteDeadline = System.currentTimeMillis() + MAX_REBALANCE_TIMEOUT_MS;

            // The loop ends when any of these change. Another thread may already have assigned
            // this round, a leave or a new round may have bumped the generation, or the group may
            // have been removed. In each case this thread does not compute the assignment.
            while (group != null
                    && group.phase == Phase.JOINING
                    && group.generationId == myGeneration
                    && !group.assigned) {

                long timeSinceLastJoin = System.currentTimeMillis() - group.lastJoinMs;
                if (timeSinceLastJoin >= STABILIZATION_WINDOW_MS) {
                    // Stabilization window expired — this thread is the designated
                    // assigner for the round (first thread to exit the loop wins).
                    if (!group.assigned) {
                        // Only one thread runs this, because it holds the monitor and sets
                        // assigned before releasing it. Threads that wake afterwards fail the
                        // !assigned loop test and go straight to phase 3.
                        computeAssignment(group);
                        group.assigned = true;
                        group.phase = Phase.STABLE;
                        log.info("Group {} STABLE: generation={}, {} members, {} ms stabilization",
                                groupId, group.generationId, group.members.size(), timeSinceLastJoin);
                        notifyAll(); // wake other members waiting in phase 2
                    }
                    break;
                }

                if (System.currentTimeMillis() >= absoluteDeadline) {
                    if (!group.assigned) {
                        computeAssignment(group);
                        group.assigned = true;
                        group.phase = Phase.STABLE;
                        log.warn("Group {} STABLE (timeout): generation={}, {} members",
                                groupId, group.generationId, group.members.size());
                        notifyAll();
                    }
                    break;
                }

                // Park until the next stabilization check (or an explicit notifyAll).
                long sleepMs = STABILIZATION_WINDOW_MS - timeSinceLastJoin;
                try {
                    // The 10 ms floor keeps this thread from re-checking in a tight loop, and it
                    // also keeps the timeout from ever reaching wait(0), which would block until a
                    // notify. Each wake-up re-reads lastJoinMs, so a join that arrives meanwhile
                    // pushes the window out again.
                    wait(Math.max(sleepMs, 10));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and reports -1 without touching group state. The
                    // round continues for the other members.
                    return new JoinGroupResult((short) -1, 0, "", "",
                            memberId, List.of());
                }
            }
        }

        // Phase 3: build and return the result now that the generation is final.
        synchronized (this) {
            GroupState group = groups.get(groupId);
            if (group == null) {
                return new JoinGroupResult((short) 15, 0, "", "",
                        memberId, List.of());
            }
            // The generation can move while this thread waits, for example when a leave or a
            // session expiry bumps it. The member then gets error 27 with no member list and no
            // protocol name.
            if (group.generationId != myGeneration) {
                // Another rebalance started while we were waiting — signal the
                // client (via the new leaderId) that it is not ready yet.
                return new JoinGroupResult((short) 27, group.generationId, "",
                        group.leaderId != null ? group.leaderId : "",
                        memberId, List.of());
            }

            List<JoinGroupMember> memberList;
            // Only the leader receives the members and their metadata, in join order. Followers
            // get an empty list, as in the Kafka JoinGroup response.
            if (memberId.equals(group.leaderId)) {
                memberList = new ArrayList<>();
                for (var m : group.members.values()) {
                    memberList.add(new JoinGroupMember(m.memberId, m.protocolMetadata));
                }
            } else {
                memberList = List.of();
            }

            return new JoinGroupResult((short) 0, group.generationId,
                    group.protocolName != null ? group.protocolName : "", group.leaderId,
                    memberId, memberList);
        }
    }

    // --- Sync Group ---

    public record SyncGroupResult(short errorCode, byte[] assignment) {
    }

    /** Assignment from leader in SyncGroup request (for client-side sync, e.g. Kafka Streams). */
    public record SyncGroupAssignment(String memberId, byte[] assignment) {}

    /**
     * Process a SyncGroup request. Returns the member's assignment as computed
     * by the coordinator during the last rebalance.
     */
    public synchronized SyncGroupResult syncGroup(String groupId, int generationId,
                                                   String memberId) {
        GroupState group = groups.get(groupId);
        if (group == null) {
            return new SyncGroupResult((short) 15, new byte[0]);
        }

        MemberState member = group.members.get(memberId);
        if (member == null) {
            return new SyncGroupResult((short) 25, new byte[0]); // UNKNOWN_MEMBER_ID
        }

        // Checks run in this order: unknown group, unknown member, wrong generation, round not
        // finished. A stale member gets 25 before 22.
        if (generationId != group.generationId) {
            return new SyncGroupResult((short) 22, new byte[0]); // ILLEGAL_GENERATION
        }

        if (!group.assigned) {
            return new SyncGroupResult((short) 27, new byte[0]); // REBALANCE_IN_PROGRESS
        }

        member.lastHeartbeat = System.currentTimeMillis();

        // Returns the coordinator's own assignment bytes. Nothing sent by the leader is used.
        return new SyncGroupResult((short) 0, member.assignment);
    }

    /**
     * Cooperative-sticky partition assignment.
     *
     * On consumer changes, minimizes partition movement:
     * 1. Existing assignments that are still valid are preserved (sticky)
     * 2. Only partitions from departed/overloaded members are moved
     * 3. Free partitions fill members with spare capacity in sorted member order
     */
    private void computeAssignment(GroupState group) {
        // 1. Collect all unique topics across members (sorted for determinism)
        Set<String> allTopics = new TreeSet<>();
        for (MemberState ms : group.members.values()) {
            if (ms.subscribedTopics != null) {
                allTopics.addAll(ms.subscribedTopics);
            }
        }
        // With no subscribed topics the method returns early. Members keep their empty assignment
        // bytes, and the previous snapshot stays as it was.
        if (allTopics.isEmpty()) return;

        // 2. Create all partitions for all topics.
        //    Use the injected PartitionCountSource so multi-partition topics
        //    are correctly represented. Falls back to 1 when no source is
        //    wired or it reports no partitions.
        PartitionCountSource source = partitionCountSource;
        List<TopicPartition> allPartitions = new ArrayList<>();
        for (String topic : allTopics) {
            // A missing source, or a count of 0 or below, is treated as one partition (partition
            // 0).
            int partCount = (source != null) ? source.getPartitionCount(topic) : 0;
            if (partCount <= 0) partCount = 1;
            for (int p = 0; p < partCount; p++) {
                allPartitions.add(new TopicPartition(topic, p));
            }
        }

        // 3. Sort members for deterministic assignment
        List<String> sortedMembers = new ArrayList<>(group.members.keySet());
        Collections.sort(sortedMembers);

        // 4. Build result using cooperative-sticky algorithm
        Map<String, List<TopicPartition>> memberPartitions = new LinkedHashMap<>();
        for (String mid : sortedMembers) {
            memberPartitions.put(mid, new ArrayList<>());
        }

        // Phase 1: Preserve existing valid assignments (sticky)
        Set<TopicPartition> assigned = new HashSet<>();
        Map<String, List<TopicPartition>> previousAssignments = group.previousAssignments;
        if (previousAssignments != null) {
            // Only current members are consulted. Partitions held by departed members, and
            // partitions of topics or indexes that no longer exist, fall through to unassigned.
            for (String mid : sortedMembers) {
                List<TopicPartition> prev = previousAssignments.get(mid);
                if (prev != null) {
                    for (TopicPartition tp : prev) {
                        if (allPartitions.contains(tp)) {
                            memberPartitions.get(mid).add(tp);
                            assigned.add(tp);
                        }
                    }
                }
            }
        }

        // Phase 2: Collect partitions not kept by any member
        List<TopicPartition> unassigned = new ArrayList<>();
        for (TopicPartition tp : allPartitions) {
            if (!assigned.contains(tp)) {
                unassigned.add(tp);
            }
        }

        // Each member's quota: the first (total % members) members get one extra
        int totalPartitions = allPartitions.size();
        // At least one member exists here, because allTopics is non-empty only when some member
        // subscribed. So this never divides by zero.
        int minPerMember = totalPartitions / sortedMembers.size();

        // First, try to move excess partitions from overloaded members to unassigned
        for (int i = 0; i < sortedMembers.size(); i++) {
            var tps = memberPartitions.get(sortedMembers.get(i));
            // Each member's quota depends on its position in sortedMembers. Example: 7 partitions
            // and 3 members give minPerMember 2 and remainder 1. The first member in id order may
            // hold 3, the others 2.
            int limit = minPerMember + (i < (totalPartitions % sortedMembers.size()) ? 1 : 0);
            while (tps.size() > limit) {
                // Kept lists are still in the previous snapshot's topic/partition order. So an
                // overloaded member sheds its highest-ordered partitions first.
                unassigned.add(tps.removeLast());
            }
        }

        // Distribute unassigned partitions to members with capacity
        Collections.sort(unassigned, Comparator.comparing(TopicPartition::topic)
                .thenComparingInt(TopicPartition::partition));
        int idx = 0;
        // After trimming, no member exceeds its limit, and the limits sum to totalPartitions. So
        // this loop always places every unassigned partition.
        for (int i = 0; i < sortedMembers.size() && idx < unassigned.size(); i++) {
            var tps = memberPartitions.get(sortedMembers.get(i));
            int limit = minPerMember + (i < (totalPartitions % sortedMembers.size()) ? 1 : 0);
            while (tps.size() < limit && idx < unassigned.size()) {
                tps.add(unassigned.get(idx++));
            }
        }

        // 5. Serialize assignments and compute move count
        // Count partitions that changed ownership (for observability).
        int moved = 0;
        // Snapshot current assignments so future joins can apply stickiness.
        Map<String, List<TopicPartition>> snapshot = new LinkedHashMap<>();

        for (var entry : memberPartitions.entrySet()) {
            MemberState ms = group.members.get(entry.getKey());
            if (ms != null) {
                // Sorting makes the serialized bytes and the snapshot ordered by topic, then
                // partition. The trim step above relies on that order in the next round.
                Collections.sort(entry.getValue(),
                        Comparator.comparing(TopicPartition::topic)
                                .thenComparingInt(TopicPartition::partition));
                ms.assignment = serializeAssignment(entry.getValue());
                snapshot.put(entry.getKey(), List.copyOf(entry.getValue()));

                // Compare with previous assignment to count moves
                List<TopicPartition> prev = previousAssignments != null
                        ? previousAssignments.getOrDefault(entry.getKey(), List.of()) : List.of();
                for (TopicPartition tp : entry.getValue()) {
                    // This counts partitions new to this member, so a brand-new member's whole
                    // share counts as moved.
                    if (!prev.contains(tp)) moved++;
                }
                log.debug("  {} → {} partitions", entry.getKey(), entry.getValue().size());
            }
        }

        // Store snapshot for next generation's sticky assignment
        group.previousAssignments = snapshot;

        log.info("Assignment computed: {} members, {} partitions, {} moved (cooperative-sticky)",
                sortedMembers.size(), totalPartitions, moved);
    }

    // --- Heartbeat ---

    public synchronized short heartbeat(String groupId, int generationId,
                                         String memberId) {
        GroupState group = groups.get(groupId);
        if (group == null) {
            return 15; // COORDINATOR_NOT_AVAILABLE
        }

        MemberState member = group.members.get(memberId);
        if (member == null) {
            return 25; // UNKNOWN_MEMBER_ID
        }

        // The heartbeat time is refreshed before the phase and generation checks. A heartbeat
        // answered with 27 or 22 still keeps the session from expiring.
        member.lastHeartbeat = System.currentTimeMillis();

        // The JOINING check comes first, so during a rebalance a stale generation gets 27 rather
        // than 22.
        if (group.phase == Phase.JOINING) {
            return 27; // REBALANCE_IN_PROGRESS
        }
        if (generationId != group.generationId) {
            return 22; // ILLEGAL_GENERATION
        }

        return 0; // NO_ERROR
    }

    // --- Leave Group ---

    public synchronized short leaveGroup(String groupId, String memberId) {
        GroupState group = groups.get(groupId);
        if (group == null) return 15;

        MemberState removed = group.members.remove(memberId);
        if (removed == null) return 25;

        log.info("Member {} left group {}", memberId, groupId);

        // An emptied group resets to generation 0 and EMPTY, but keeps its committed offsets,
        // protocol fields and sticky snapshot. The next join moves it to generation 1.
        if (group.members.isEmpty()) {
            group.phase = Phase.EMPTY;
            group.leaderId = null;
            group.generationId = 0;
        } else {
            // Elect new leader if the old one left
            if (memberId.equals(group.leaderId)) {
                // The new leader is the earliest-joined remaining member, because members is a
                // LinkedHashMap.
                group.leaderId = group.members.keySet().iterator().next();
            }
            // Trigger rebalance with new (reduced) membership
            group.generationId++;
            group.phase = Phase.JOINING;
            group.assigned = false;
            log.info("Group {} rebalancing after member departure: generation={}, {} members remaining",
                    groupId, group.generationId, group.members.size());
        }

        // Wakes phase-2 waiters. Their generation no longer matches, so they leave the loop and
        // get 27.
        notifyAll();

        return 0;
    }

    // --- Offset Commit/Fetch ---

    /**
     * Committed offset entry for a consumer group.
     *
     * @param offset            the committed offset value, or -1 if no commit has been made
     * @param metadata          opaque user-supplied string stored alongside the offset
     * @param commitTimestampMs wall-clock time (ms) when this offset was committed
     * @param retentionMs       how long (ms) to retain this offset; non-positive = no expiry
     */
    public record OffsetAndMetadata(long offset, String metadata, long commitTimestampMs, long retentionMs) {

        public static OffsetAndMetadata of(long offset) {
            // A retention of -1 means this entry never expires.
            return new OffsetAndMetadata(offset, "", System.currentTimeMillis(), -1L);
        }

        /** Returns true if this entry has expired relative to {@code nowMs}. */
        public boolean isExpired(long nowMs) {
            // Expiry is strict. Example: committed at 5000 with retention 1000, it expires only
            // once nowMs exceeds 6000.
            return retentionMs > 0 && (nowMs - commitTimestampMs) > retentionMs;
        }
    }

    /**
     * Commit an offset for a consumer group/partition.
     *
     * @param retentionMs  offset retention in ms; non-positive = broker default (7 days)
     */
    public synchronized void commitOffset(String groupId, String topic, int partition,
                             long offset, String metadata, long retentionMs) {
        // Resolve non-positive (broker default) to a concrete value
        long effectiveRetention = retentionMs > 0 ? retentionMs : DEFAULT_OFFSET_RETENTION_MS;
        GroupState group = groups.computeIfAbsent(groupId, GroupState::new);
        group.committedOffsets.put(new TopicPartition(topic, partition),
                new OffsetAndMetadata(offset, metadata, System.currentTimeMillis(), effectiveRetention));
        // Only the offset number is persisted. Metadata, commit time and retention are not.
        offsetStore.save(groupId, topic, partition, offset);
    }

    /** 4-arg variant — empty metadata, broker default retention. */
    public synchronized void commitOffset(String groupId, String topic, int partition, long offset) {
        commitOffset(groupId, topic, partition, offset, "", -1L);
    }

    /**
     * Fetch the full committed offset record (offset + metadata) for a group/partition.
     * Returns {@code new OffsetAndMetadata(-1, "", 0, -1)} when no commit exists, or when
     * the committed offset has expired.
     */
    public synchronized OffsetAndMetadata fetchOffsetAndMetadata(String groupId, String topic, int partition) {
        GroupState group = groups.get(groupId);
        if (group == null) return new OffsetAndMetadata(-1, "", 0, -1);
        OffsetAndMetadata oam = group.committedOffsets
                .getOrDefault(new TopicPartition(topic, partition), new OffsetAndMetadata(-1, "", 0, -1));
        // Treat expired entries as absent
        if (oam.isExpired(System.currentTimeMillis())) {
            // Removal here touches only the in-memory map. The offsetStore entry is left as it is.
            group.committedOffsets.remove(new TopicPartition(topic, partition));
            return new OffsetAndMetadata(-1, "", 0, -1);
        }
        return oam;
    }

    /**
     * Return all non-expired committed offsets for {@code groupId}.
     */
    public synchronized java.util.Map<TopicPartition, OffsetAndMetadata> fetchAllCommitted(String groupId) {
        GroupState group = groups.get(groupId);
        if (group == null) return java.util.Map.of();
        long now = System.currentTimeMillis();
        java.util.Map<TopicPartition, OffsetAndMetadata> out = new java.util.HashMap<>();
        for (var e : group.committedOffsets.entrySet()) {
            if (!e.getValue().isExpired(now)) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public synchronized long fetchOffset(String groupId, String topic, int partition) {
        return fetchOffsetAndMetadata(groupId, topic, partition).offset();
    }

    /**
     * Admin-initiated offset reset — overwrites the committed offset for a consumer group
     * partition unconditionally.  Unlike {@link #commitOffset}, there is no requirement that
     * the new offset be ahead of the current one.  Equivalent to:
     * {@code kafka-consumer-groups --reset-offsets --to-offset N --topic T --partition P}
     *
     * <p>No generationId check is made, so offsets can be reset for active groups.
     */
    public synchronized void resetOffset(String groupId, String topic, int partition, long newOffset) {
        // Written with 7-day retention and metadata "admin-reset", and also persisted.
        GroupState group = groups.computeIfAbsent(groupId, GroupState::new);
        group.committedOffsets.put(new TopicPartition(topic, partition),
                new OffsetAndMetadata(newOffset, "admin-reset", System.currentTimeMillis(),
                        DEFAULT_OFFSET_RETENTION_MS));
        offsetStore.save(groupId, topic, partition, newOffset);
        log.info("Admin reset offset: group={}, topic={}, partition={}, newOffset={}",
                groupId, topic, partition, newOffset);
    }

    /**
     * DeleteGroups (API key 42): remove a consumer group and all its committed offsets.
     *
     * <p>Returns {@code 0} on success, {@code 68} (NON_EMPTY_GROUP) if the group
     * still has active members, or {@code 69} (GROUP_ID_NOT_FOUND) if the group
     * does not exist.
     */
    public synchronized short deleteGroup(String groupId) {
        GroupState group = groups.get(groupId);
        if (group == null) return 69; // GROUP_ID_NOT_FOUND
        // Only groups with no members can be deleted. Committed offsets alone do not block it.
        if (!group.members.isEmpty()) return 68; // NON_EMPTY_GROUP

        // Remove persisted offsets for each topic this group had committed
        java.util.Set<String> topics = new java.util.HashSet<>();
        for (TopicPartition tp : group.committedOffsets.keySet()) {
            topics.add(tp.topic());
        }
        // The store is cleared per topic, once for each topic that has an in-memory commit.
        for (String t : topics) offsetStore.delete(groupId, t);

        groups.remove(groupId);
        log.info("DeleteGroups: removed group '{}' ({} offset(s) cleared)", groupId,
                group.committedOffsets.size());
        return 0;
    }

    /**
     * OffsetDelete (API key 47): delete a single partition's committed offset
     * for the given group and topic.
     *
     * <p>Returns 0 on success, 69 (GROUP_ID_NOT_FOUND) if the group doesn't exist,
     * or 3 (UNKNOWN_TOPIC_OR_PARTITION) if no offset was committed for that partition.
     */
    public synchronized short deleteOffset(String groupId, String topic, int partition) {
        GroupState group = groups.get(groupId);
        if (group == null) return 69; // GROUP_ID_NOT_FOUND
        TopicPartition tp = new TopicPartition(topic, partition);
        OffsetAndMetadata removed = group.committedOffsets.remove(tp);
        if (removed == null) return 3; // UNKNOWN_TOPIC_OR_PARTITION

        // Delete all persisted offsets for this topic then rewrite survivors.
        List<TopicPartition> survivors = group.committedOffsets.keySet().stream()
                .filter(t-> t.topic().equals(topic)).toList();
        offsetStore.delete(groupId, topic);
        for (TopicPartition survivor : survivors) {
            OffsetAndMetadata oam = group.committedOffsets.get(survivor);
            if (oam != null) offsetStore.save(groupId, topic, survivor.partition(), oam.offset());
        }
        log.info("OffsetDelete: group='{}' topic='{}' partition={} cleared ({} partition(s) retained)",
                groupId, topic, partition, survivors.size());
        return 0;
    }

    // --- Dynamic lag computation ---

    /**
     * Compute consumer lag for one group/topic/partition pair.
     *
     * <pre>lag = latestOffset - committedOffset</pre>
     *
     * @return lag (≥ 0), or 0 if no LatestOffsetSource is wired, no offset was
     *         committed, or the partition has no latest offset.
     */
    public long computeLag(String groupId, String topic, int partition) {
        LatestOffsetSource source = latestOffsetSource;
        if (source == null) return 0;

        // fetchOffset takes the coordinator lock, so lag reads share it with commits. An expired
        // offset counts as never committed.
        long committed = fetchOffset(groupId, topic, partition);
        if (committed < 0) return 0; // never committed

        long latest = source.getLatestOffset(topic, partition);
        if (latest < 0) return 0; // partition doesn't exist yet

        return Math.max(0, latest - committed);
    }

    /**
     * Compute lag for all groups/topics/partitions known to this coordinator.
     *
     * Returns a map of {@code "groupId:topic:partition" → lag}.
     */
    public Map<String, Long> computeAllLags() {
        LatestOffsetSource source = latestOffsetSource;
        Map<String, Long> lags = new java.util.LinkedHashMap<>();
        if (source == null) return lags;

        for (var entry : groups.entrySet()) {
            String groupId = entry.getKey();
            GroupState group = entry.getValue();

            // committedOffsets is a ConcurrentHashMap, so this loop runs without the coordinator
            // lock and sees a weakly consistent view.
            for (var oe : group.committedOffsets.entrySet()) {
                TopicPartition tp = oe.getKey();
                long committed = oe.getValue().offset();
                long latest = source.getLatestOffset(tp.topic(), tp.partition());
                long lag = Math.max(0, latest - committed);
                // Keys are "groupId:topic:partition".
                lags.put(groupId + ":" + tp.topic() + ":" + tp.partition(), lag);
            }
        }
        return lags;
    }

    /**
     * Compute the maximum lag across all group/topic/partition triples.
     * Convenience wrapper around {@link #computeAllLags()}.
     */
    public long computeMaxLag() {
        // Returns 0 when no source is wired or nothing is committed.
        return computeAllLags().values().stream()
                .mapToLong(Long::longValue).max().orElse(0);
    }

    /** Returns an unmodifiable view of all known consumer group IDs. */
    public java.util.Set<String> getGroupIds() {
        // A live, read-only view: groups added or removed later show up in it.
        return java.util.Collections.unmodifiableSet(groups.keySet());
    }

    // --- Offset persistence ---

    /**
     * Pre-load consumer offsets from the persistent store for a specific topic,
     * so restarted consumers resume from their last committed position.
     *
     * <p>Only inserts entries that are absent in memory (does not overwrite an
     * active session's in-flight commits).
     */
    public void loadPersistedOffsets(String groupId, String topic) {
        Map<Integer, Long> persisted = offsetStore.load(groupId, topic);
        if (persisted.isEmpty()) return;
        GroupState group = groups.computeIfAbsent(groupId, GroupState::new);
        for (var entry : persisted.entrySet()) {
            TopicPartition tp = new TopicPartition(topic, entry.getKey());
            if (!group.committedOffsets.containsKey(tp)) {
                // Restored entries get empty metadata, a fresh commit time and the 7-day
                // retention, so their expiry clock restarts at load. Entries already in memory
                // win.
                group.committedOffsets.put(tp, new OffsetAndMetadata(
                        entry.getValue(), "", System.currentTimeMillis(), DEFAULT_OFFSET_RETENTION_MS));
                log.info("Restored persisted offset: group={}, topic={}, partition={}, offset={}",
                        groupId, topic, entry.getKey(), entry.getValue());
            }
        }
    }

    // --- Session reaper ---

    private void reapExpiredSessions() {
        // One timestamp is shared by every group in a pass. A session expires only when more than
        // sessionTimeoutMs has passed since its last heartbeat.
        long now = System.currentTimeMillis();
        for (GroupState group : groups.values()) {
            synchronized (this) {
                // Step 1: identify and evict timed-out members.
                List<String> expired = new ArrayList<>();
                // Expired ids are collected first because leaveGroup removes from members.
                // Removing while iterating would throw ConcurrentModificationException.
                for (MemberState m : group.members.values()) {
                    if (now - m.lastHeartbeat > m.sessionTimeoutMs) {
                        expired.add(m.memberId);
                    }
                }
                for (String mid : expired) {
                    log.info("Session expired for {} in group {}", mid, group.groupId);
                    // Re-entrant call, because this thread already holds the monitor. Each
                    // eviction bumps the generation again.
                    leaveGroup(group.groupId, mid);
                }
                // Step 2: evict expired committed offsets (independent of member liveness).
                group.committedOffsets.entrySet().removeIf(e -> e.getValue().isExpired(now));
            }
        }
    }

    /**
     * Returns the current generation ID for a consumer group,
     * or 0 if the group does not exist.
     */
    public int getGroupGenerationId(String groupId) {
        GroupState g = groups.get(groupId);
        return g != null ? g.generationId : 0;
    }

    /**
     * Returns the number of members registered in a consumer group,
     * or 0 if the group does not exist.
     */
    public int getGroupMemberCount(String groupId) {
        GroupState g = groups.get(groupId);
        return g != null ? g.members.size() : 0;
    }

    /** All registered group IDs. */
    public Set<String> getAllGroupIds() {
        return Collections.unmodifiableSet(groups.keySet());
    }

    /** Protocol type (e.g. "consumer") from JoinGroup, or null if the group is unknown. */
    public synchronized String getGroupProtocolType(String groupId) {
        var g = groups.get(groupId);
        return g != null ? g.protocolType : null;
    }

    /** Group description for DescribeGroups API (protocolType, protocolName, members). */
    public record GroupDescription(
            String groupId,
            String state,
            String protocolType,
            String protocolName,
            List<MemberDescription> members) {}

    public record MemberDescription(
            String memberId,
            String clientId,
            String clientHost,
            byte[] metadata,
            byte[] assignment) {}

    /** List all groups with their protocol types (e.g. "consumer"). */
    public synchronized Map<String, String> listGroups() {
        Map<String, String> result = new LinkedHashMap<>();
        for (var entry : groups.entrySet()) {
            result.put(entry.getKey(), entry.getValue().protocolType != null
                    ? entry.getValue().protocolType : "");
        }
        return result;
    }

    /** Describe a group for DescribeGroups API. Returns null if group not found. */
    public synchronized GroupDescription describeGroup(String groupId) {
        GroupState g = groups.get(groupId);
        if (g == null) return null;
        String state = switch (g.phase) {
            case EMPTY -> "Empty";
            case JOINING -> "PreparingRebalance";
            case STABLE -> "Stable";
        };
        List<MemberDescription> memberDescs = new ArrayList<>();
        for (var ms : g.members.values()) {
            // The client host is always reported as empty.
            memberDescs.add(new MemberDescription(ms.memberId, ms.clientId, "",
                    ms.protocolMetadata, ms.assignment));
        }
        return new GroupDescription(groupId, state, g.protocolType != null ? g.protocolType : "",
                g.protocolName != null ? g.protocolName : "", memberDescs);
    }

    /**
     * Serialize partition assignments in Kafka's protocol format.
     * Format: version(int16) + topic_count(int32) + [topic_name(string) + partition_count(int32) + [partition_id(int32)]] + user_data(bytes)
     */
    private static byte[] serializeAssignment(List<TopicPartition> partitions) {
        // Group by topic
        Map<String, List<Integer>> byTopic = new LinkedHashMap<>();
        for (TopicPartition tp : partitions) {
            byTopic.computeIfAbsent(tp.topic(), k -> new ArrayList<>()).add(tp.partition());
        }

        int size = 2 + 4; // version + topic_count
        for (var entry : byTopic.entrySet()) {
            // Each topic takes a 2-byte length, its UTF-8 bytes, a 4-byte count and 4 bytes per
            // partition. Example: topic "ab" with 2 partitions gives 2+2+4+8 = 16 bytes. With the
            // 6-byte header and 4-byte user_data that is 26 bytes in total.
            size += 2 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + 4 + entry.getValue().size() * 4;
        }
        size += 4; // user_data length = -1

        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putShort((short) 0); // version
        buf.putInt(byTopic.size());
        for (var entry : byTopic.entrySet()) {
            byte[] t = entry.getKey().getBytes(StandardCharsets.UTF_8);
            buf.putShort((short) t.length);
            buf.put(t);
            buf.putInt(entry.getValue().size());
            for (int p : entry.getValue()) {
                buf.putInt(p);
            }
        }
        buf.putInt(-1); // null user_data

        // The size is computed exactly, so position equals size here. The copy just hands out a
        // plain array.
        byte[] result = new byte[buf.position()];
        buf.flip();
        buf.get(result);
        return result;
    }

    @Override
    public void close() {
        // Stops future sweeps and interrupts one that is running. Group state is kept.
        sessionReaper.shutdownNow();
    }
}
