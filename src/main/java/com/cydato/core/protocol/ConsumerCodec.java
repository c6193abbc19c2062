/*
 * Decodes the bodies of the offset and consumer-group requests into records, and encodes their
 * replies into exactly sized response frames. Every decoder first checks and skips the frame
 * header through NativeFrame, then reads fields straight from the buffer, leaving its position
 * after the last field. Encoders compute the body length first, so NativeFrame.response can
 * allocate the whole frame at once.
 */
package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Offset and consumer-group requests; bodies hold the record's fields in order (strings
 * {@code [len:u16][UTF-8]}, a topic list {@code [n:i32][str]*}). Responses (request opcode + 1) start
 * with {@code [err:i16]}:
 * <pre>
 *   ListOffsets  7 → 8   [err][offset:i64]
 *   OffsetCommit 9 → 10  [err]
 *   OffsetFetch 11 → 12  [err][offset:i64]   (-1 = none committed)
 *   JoinGroup   13 → 14  [err][generation:i32][member:str][leader:str]
 *   SyncGroup   15 → 16  [err][n:i32] then per assignment [topic:str][partition:i32]
 *   Heartbeat   17 → 18  [err]
 *   LeaveGroup  19 → 20  [err]
 * </pre>
 */
public final class ConsumerCodec {

    private ConsumerCodec() {}

    /** Timestamp -2 asks for the earliest offset, anything else for the latest. */
    public record ListOffsets(String topic, int partition, long timestamp) {}
    public record OffsetCommit(String group, String topic, int partition, long offset) {}
    public record OffsetFetch(String group, String topic, int partition) {}
    public record JoinGroup(String group, String member, String clientId, int sessionMs, List<String> topics) {}
    public record SyncGroup(String group, int generationId, String member) {}
    public record Heartbeat(String group, int generationId, String member) {}
    public record LeaveGroup(String group, String member) {}
    public record Assignment(String topic, int partition) {}

    public static ListOffsets decodeListOffsetsBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        // Java evaluates constructor arguments left to right, so these reads consume the body in
        // wire order; reordering the arguments would misread the frame.
        return new ListOffsets(NativeFrame.getString(buf), buf.getInt(), buf.getLong());
    }

    public static OffsetCommit decodeOffsetCommitBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new OffsetCommit(NativeFrame.getString(buf), NativeFrame.getString(buf), buf.getInt(), buf.getLong());
    }

    public static OffsetFetch decodeOffsetFetchBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new OffsetFetch(NativeFrame.getString(buf), NativeFrame.getString(buf), buf.getInt());
    }

    public static JoinGroup decodeJoinGroupBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        String group = NativeFrame.getString(buf);
        String member = NativeFrame.getString(buf);
        String clientId = NativeFrame.getString(buf);
        int sessionMs = buf.getInt();
        // The topic count comes from the frame; a negative count yields an empty list.
        int n = buf.getInt();
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < n; i++) topics.add(NativeFrame.getString(buf));
        return new JoinGroup(group, member, clientId, sessionMs, topics);
    }

    public static SyncGroup decodeSyncGroupBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new SyncGroup(NativeFrame.getString(buf), buf.getInt(), NativeFrame.getString(buf));
    }

    public static Heartbeat decodeHeartbeatBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new Heartbeat(NativeFrame.getString(buf), buf.getInt(), NativeFrame.getString(buf));
    }

    public static LeaveGroup decodeLeaveGroupBody(ByteBuffer buf) {
        NativeFrame.skipHeader(buf);
        return new LeaveGroup(NativeFrame.getString(buf), NativeFrame.getString(buf));
    }

    public static byte[] encodeListOffsetsResp(short errorCode, long offset) {
        // Body length 10: a 2-byte error code and an 8-byte offset.
        return NativeFrame.response(8, 10).putShort(errorCode).putLong(offset).array();
    }

    public static byte[] encodeErrorResp(byte respOpcode, short errorCode) {
        // Fits any reply whose body is only the error code; the caller picks the opcode, e.g. 10
        // for OffsetCommit.
        return NativeFrame.response(respOpcode, 2).putShort(errorCode).array();
    }

    public static byte[] encodeOffsetFetchResp(short errorCode, long offset) {
        return NativeFrame.response(12, 10).putShort(errorCode).putLong(offset).array();
    }

    public static byte[] encodeJoinGroupResp(short errorCode, int generationId, String member, String leader) {
        byte[] m = NativeFrame.utf8(member);
        byte[] l = NativeFrame.utf8(leader);
        // Body: 2 error + 4 generation + two length-prefixed strings; a null member or leader is
        // sent as an empty string.
        ByteBuffer out = NativeFrame.response(14, 2 + 4 + 2 + m.length + 2 + l.length)
                .putShort(errorCode).putInt(generationId);
        NativeFrame.putString(out, m);
        return NativeFrame.putString(out, l).array();
    }

    public static byte[] encodeSyncGroupResp(short errorCode, List<Assignment> assignments) {
        List<byte[]> topics = new ArrayList<>(assignments.size());
        // Starts with the error code and assignment count. The first pass adds each assignment's
        // encoded topic and partition, and keeps the encoded topics for the write pass. For one
        // assignment on topic "ab", the body is 6 + 2 + 2 + 4 = 14 bytes and the frame 24.
        int bodyLen = 2 + 4;
        for (Assignment a : assignments) {
            byte[] t = NativeFrame.utf8(a.topic());
            topics.add(t);
            bodyLen += 2 + t.length + 4;
        }
        ByteBuffer out = NativeFrame.response(16, bodyLen).putShort(errorCode).putInt(assignments.size());
        for (int i = 0; i < assignments.size(); i++) {
            // Topics are written in list order, each followed by its partition.
            NativeFrame.putString(out, topics.get(i)).putInt(assignments.get(i).partition());
        }
        return out.array();
    }
}
