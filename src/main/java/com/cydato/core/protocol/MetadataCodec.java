/*
 * Encodes a node's view of the cluster, meaning its topology epoch, slot ranges and endpoints, as
 * one metadata response frame.
 */
package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Metadata response (opcode 24 to request 23, which has no body): {@code [epoch:i64]}, the slot ranges
 * {@code [n:i32]} then per range {@code [first:i32][last:i32][endpoint:i32]} (an index into the endpoints),
 * then the endpoints {@code [n:i32]} then per endpoint {@code [host:str][port:i32]}. No ranges means
 * no slot routing: every endpoint takes every topic.
 */
public final class MetadataCodec {

    private MetadataCodec() {}

    public record SlotRange(int first, int last, int endpoint) {}
    public record Endpoint(String host, int port) {}

    /** What a node knows of the cluster, at a topology epoch. */
    public record ClusterView(long epoch, List<SlotRange> ranges, List<Endpoint> endpoints) {}

    public static byte[] encodeResponse(long epoch, List<SlotRange> ranges, List<Endpoint> endpoints) {
        List<byte[]> hosts = new ArrayList<>(endpoints.size());
        // Fixed part: 8 epoch + 4 range count + 12 per range + 4 endpoint count. Each endpoint
        // then adds 2 + host bytes + 4 port. One range and endpoint "h" give 8+4+12+4+2+1+4 = 35.
        int bodyLen = 8 + 4 + ranges.size() * 12 + 4;
        for (Endpoint e : endpoints) {
            byte[] h = NativeFrame.utf8(e.host());
            hosts.add(h);
            bodyLen += 2 + h.length + 4;
        }
        ByteBuffer out = NativeFrame.response(24, bodyLen).putLong(epoch).putInt(ranges.size());
        // Ranges refer to endpoints by index, so endpoints must be written in the order those
        // indexes assume.
        for (SlotRange r : ranges) out.putInt(r.first()).putInt(r.last()).putInt(r.endpoint());
        out.putInt(endpoints.size());
        for (int i = 0; i < endpoints.size(); i++) {
            NativeFrame.putString(out, hosts.get(i)).putInt(endpoints.get(i).port());
        }
        return out.array();
    }
}
