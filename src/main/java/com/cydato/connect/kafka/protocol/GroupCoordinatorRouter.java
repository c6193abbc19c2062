package com.cydato.connect.kafka.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node-based consumer group coordinator routing.
 *
 * All consumer group requests (JoinGroup, SyncGroup, Heartbeat, LeaveGroup,
 * OffsetCommit, OffsetFetch) must be routed to the coordinator of the group.
 *
 * Coordinator assignment: hash(groupId) % nodeCount → node for that group.
 *
 * When a request arrives for a group on the non-coordinator node,
 * the router forwards it via the configured forwarder to the coordinator node
 * and returns the coordinator's response to the caller.
 */
public class GroupCoordinatorRouter {

    /**
     * Logs topology changes and forwarding failures.
     */
    private static final Logger log = LoggerFactory.getLogger(GroupCoordinatorRouter.class);

    private final String localNodeId;

    /** Sorted list of all node IDs in the cluster. */
    private volatile List<String> orderedNodeIds;

    /**
     * Forwarder that sends a group coordinator request to the coordinator node
     * and returns the response.
     */
    private volatile GroupRequestForwarder forwarder;

    private final AtomicLong localRequests = new AtomicLong(0);
    private final AtomicLong forwardedRequests = new AtomicLong(0);
    private final AtomicLong forwardFailures = new AtomicLong(0);

    /**
     * A function that forwards a group coordinator request to a remote node.
     * Parameters: (targetNodeId, groupId, requestType, requestBytes)
     * Returns the response bytes from the remote coordinator.
     */
    public interface GroupRequestForwarder {
        byte[] forward(String targetNodeId, String groupId, RequestType requestType, byte[] request);
    }

    public enum RequestType {
        JOIN_GROUP, SYNC_GROUP, HEARTBEAT, LEAVE_GROUP,
        OFFSET_COMMIT, OFFSET_FETCH, FIND_COORDINATOR
    }

    public GroupCoordinatorRouter(String localNodeId) {
        this.localNodeId = localNodeId;
        // Until updateTopology runs, the only known node is this one, so every group resolves as
        // local.
        this.orderedNodeIds = List.of(localNodeId);
    }

    /**
     * Update cluster topology. Called when topology changes.
     */
    public void updateTopology(Collection<String> nodeIds) {
        // Sorting makes the index-to-node mapping depend only on the set of ids, so nodes given
        // the same set pick the same coordinator. Duplicate ids are kept and take extra slots. A
        // null id throws before the swap, leaving the previous topology in place.
        List<String> sorted = new ArrayList<>(nodeIds);
        Collections.sort(sorted);
        // An immutable snapshot is published in one volatile write; readers never see a partly
        // built list.
        this.orderedNodeIds = List.copyOf(sorted);
        log.info("Group coordinator topology updated: {} nodes {}", sorted.size(), sorted);
    }

    /**
     * Set the forwarder used to route group requests to the coordinator node.
     */
    public void setForwarder(GroupRequestForwarder forwarder) {
        this.forwarder = forwarder;
    }

    /**
     * Determine the coordinator node ID for a group.
     */
    public String getCoordinatorNodeId(String groupId) {
        // Read the volatile field once so the empty check, size and get all use the same snapshot.
        List<String> nodes = orderedNodeIds;
        // An empty topology makes every group local.
        if (nodes.isEmpty()) return localNodeId;
        // Remainder before abs keeps the result in [0, size): hash -7 with 3 nodes gives -7 % 3 =
        // -1, so index 1. Abs first would break on Integer.MIN_VALUE.
        int idx = Math.abs(groupId.hashCode() % nodes.size());
        return nodes.get(idx);
    }

    /**
     * Check if this node is the coordinator for the given group.
     */
    public boolean isLocalCoordinator(String groupId) {
        return localNodeId.equals(getCoordinatorNodeId(groupId));
    }

    /**
     * Route a group coordinator request. If this node is the coordinator,
     * returns null (the caller should handle locally). If not, forwards
     * the request and returns the response bytes.
     *
     * @param groupId the consumer group
     * @param requestType the type of group request
     * @param requestPayload the raw request bytes to forward
     * @return null if local, or response bytes if forwarded
     */
    public byte[] forwardIfNeeded(String groupId, RequestType requestType, byte[] requestPayload) {
        if (isLocalCoordinator(groupId)) {
            localRequests.incrementAndGet();
            return null; // caller handles locally
        }

        String coordinatorNodeId = getCoordinatorNodeId(groupId);
        GroupRequestForwarder fwd = this.forwarder;

        // With no forwarder the request is counted and handled as local, even though another node
        // is the coordinator.
        if (fwd == null) {
            log.warn("Group '{}' coordinator is node '{}' but no forwarder configured — handling locally", groupId, coordinatorNodeId);
            localRequests.incrementAndGet();
            return null;
        }

        try {
            // Counted before the call, so forwardedRequests includes attempts that end in
            // forwardFailures.
            forwardedRequests.incrementAndGet();
            byte[] response = fwd.forward(coordinatorNodeId, groupId, requestType, requestPayload);
            log.debug("Forwarded {} for group '{}' to node '{}'", requestType, groupId, coordinatorNodeId);
            return response;
        } catch (Exception e) {
            forwardFailures.incrementAndGet();
            log.error("Failed to forward {} for group '{}' to node '{}': {}", requestType, groupId, coordinatorNodeId, e.getMessage());
            // Every failure is rethrown as RuntimeException with the original cause attached; null
            // is never returned from this path.
            throw new RuntimeException("Group coordinator forwarding failed: " + e.getMessage(), e);
        }
    }

    /**
     * FindCoordinator result — the coordinator node for a group and whether it is this node.
     */
    public record CoordinatorInfo(String nodeId, boolean isLocal) {}

    public CoordinatorInfo findCoordinator(String groupId) {
        String nodeId = getCoordinatorNodeId(groupId);
        // One lookup feeds both fields, so nodeId and isLocal always agree.
        boolean isLocal = localNodeId.equals(nodeId);
        return new CoordinatorInfo(nodeId, isLocal);
    }

    // Stats
    public long getLocalRequests() { return localRequests.get(); }
    public long getForwardedRequests() { return forwardedRequests.get(); }
    public long getForwardFailures() { return forwardFailures.get(); }
    public int getNodeCount() { return orderedNodeIds.size(); }
    public String getLocalNodeId() { return localNodeId; }
}
