/*
 * Accepts length-prefixed binary connections and serves produce, fetch, offset and consumer-group
 * requests against a ShardRouter and a ConsumerGroupCoordinator. start binds a plain or TLS server
 * socket and runs acceptLoop on a virtual-thread executor, which hands each socket to
 * handleConnection on its own virtual thread. handleConnection applies the auth gate to the first
 * frame, then reads frames, routes each by opcode through handleFrame to one handler per request
 * type, and batches response flushes. setTls must run before start, while the volatile predicates
 * and the metadata supplier may be replaced while running and are read once per request. close
 * stops the loops, the executor and the coordinator.
 */
package com.cydato.connect.nativeproto;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.kafka.protocol.ConsumerGroupCoordinator;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.protocol.AuthCodec;
import com.cydato.core.protocol.ConsumerCodec;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.FlatBatchCodec;
import com.cydato.core.protocol.MetadataCodec;
import com.cydato.core.protocol.NativeTls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary wire protocol server using blocking sockets and one virtual thread per connection.
 *
 * Frame layout:
 *
 *   ┌─────────────────────────────────────────────────────────┐
 *   │  Frame Header (4 bytes): payload length (uint32 BE)     │
 *   ├─────────────────────────────────────────────────────────┤
 *   │  Magic (4 bytes)                                        │
 *   │  Version (1 byte): 0x01                                 │
 *   │  OpCode (1 byte)                                        │
 *   │  Payload (variable): op-specific body                   │
 *   └─────────────────────────────────────────────────────────┘
 *
 * Connections use TCP_NODELAY and 256 KB socket and stream buffers; responses
 * to pipelined requests are flushed together.
 */
public final class NativeProtocolServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NativeProtocolServer.class);

    // Largest valid frame (256 MB). The read buffer grows to the next power of two
    // above the declared length, so this bounds the allocation a client can force.
    private static final int MAX_FRAME = 256 * 1024 * 1024;

    // Produce requests within these limits reuse the per-thread pooled batch;
    // larger ones get a one-shot batch sized to fit.
    private static final int POOL_EVENTS  = 16_384;
    /**
     * With these limits, a request of up to 16,384 events and 8 MB of payload is filled into the
     * pooled batch. A request with 16,385 events, or 8 MB plus one byte, takes the one-shot path
     * in handleProduce.
     */
    private static final int POOL_PAYLOAD = 8 * 1024 * 1024;

    // Pre-allocated per-thread FlatEventBatch, reset before each produce request.
    private static final ThreadLocal<FlatEventBatch> BATCH_POOL =
            ThreadLocal.withInitial(() -> new FlatEventBatch(POOL_EVENTS, POOL_PAYLOAD));

    // Partition count used when neither the cluster nor local state knows the topic.
    private static final int DEFAULT_PARTITION_HINT = 16;

    private final String host;
    private final int port;
    private final ShardRouter router;
    private final ConsumerGroupCoordinator coordinator;
    /** Shared cluster secret. Null/blank = auth disabled (loud startup warning). */
    private final String authToken;

    /**
     * Slot-ownership predicate for this node, or null when running single-node
     * (no cluster routing configured). When non-null, every Produce request's
     * routingSlot is checked against the predicate before appending; a request
     * for an unowned slot is rejected with error code 80 so the client can
     * refresh metadata and re-route. Settable after construction.
     */
    private volatile IntPredicate ownsSlot;

    /**
     * Optional TLS. When non-null the server binds a TLS ServerSocket and every
     * connection handshakes before the auth exchange — so with TLS on, the auth
     * token and all traffic are encrypted. Null (the default) keeps the plaintext bind.
     */
    private SSLContext tlsContext;

    /**
     * Cleared by close. The accept and connection loops poll it, and both use it to tell a socket
     * error caused by shutdown from a real one.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Assigned in start and read by close, which handles them still being null when the server
     * never started.
     */
    private ServerSocket  serverSocket;
    private ExecutorService executor;

    /**
     * Optional predicate selecting topics whose produces take the triggered
     * publish path. When null, all native-protocol produces take the plain
     * store path.
     */
    private volatile Predicate<String> triggerTopicPredicate;

    public NativeProtocolServer(String host, int port, ShardRouter router) {
        this(host, port, router, null);
    }

    /**
     * @param authToken shared-secret token gating every connection's first frame.
     *        Null or blank disables auth (no-auth mode; a warning is logged at
     *        start()). When set, clients must send an auth frame (opcode 21) with the
     *        matching token before any produce/fetch/etc.
     */
    public NativeProtocolServer(String host, int port, ShardRouter router, String authToken) {
        this.host        = host;
        this.port        = port;
        // A blank token is stored as null, so the rest of the class only has to test for null to
        // know auth is off.
        this.authToken   = authToken == null || authToken.isBlank() ? null : authToken;
        this.router      = Objects.requireNonNull(router, "router");
        // Default coordinator: local latest offsets + local partition counts with a
        // fallback of DEFAULT_PARTITION_HINT, so consumer groups work without cluster wiring.
        this.coordinator = new ConsumerGroupCoordinator();
        // The coordinator wants the next offset to be written, so the router's highest offset is
        // shifted by one. If the router reports -1, which handleListOffsets treats as empty, this
        // yields 0.
        coordinator.setLatestOffsetSource((topic, partition) -> router.getLatestOffset(topic, partition) + 1);
        coordinator.setPartitionCountSource(topic -> {
            int c = router.getTopicPartitions().getOrDefault(topic, 0);
            // A topic absent locally, or with zero partitions, is reported with
            // DEFAULT_PARTITION_HINT, so it gets 16 partitions.
            return c > 0 ? c : DEFAULT_PARTITION_HINT;
        });
    }

    /** The consumer-group coordinator (exposed so it can be wired to the cluster). */
    public ConsumerGroupCoordinator coordinator() { return coordinator; }

    /**
     * Wires the cluster topic partition count used by the coordinator. Falls back to
     * local state, then to {@link #DEFAULT_PARTITION_HINT}.
     */
    public void setClusterPartitionCountSource(ToIntFunction<String> clusterCount) {
        // Replaces the source set by the constructor. A cluster count of zero or less falls
        // through to the local count and then the hint, so 0 from the cluster and 4 locally gives
        // 4.
        coordinator.setPartitionCountSource(topic -> {
            int clusterPartitions = clusterCount.applyAsInt(topic);
            if (clusterPartitions > 0) return clusterPartitions;
            int local = router.getTopicPartitions().getOrDefault(topic, 0);
            return local > 0 ? local : DEFAULT_PARTITION_HINT;
        });
    }

    /** Installs the cluster slot-ownership predicate after construction. */
    public void setSlotOwnership(IntPredicate ownsSlot) {
        this.ownsSlot = ownsSlot;
    }

    /**
     * Installs the predicate identifying which topics should take the triggered
     * produce path. When never set, native-protocol produces use the plain
     * store path unconditionally.
     */
    public void setTriggerTopicPredicate(Predicate<String> triggerTopicPredicate) {
        this.triggerTopicPredicate = triggerTopicPredicate;
    }

    /** Metadata supplier; null until set, in which case metadata requests get an error. */
    private volatile Supplier<MetadataCodec.ClusterView> metadataSupplier;

    public void setMetadataSupplier(Supplier<MetadataCodec.ClusterView> s) {
        this.metadataSupplier = s;
    }

    /**
     * Enables TLS from a keystore. Every connection then handshakes before the
     * auth exchange. Must be called before {@link #start()}.
     */
    public void setTls(String keystorePath, String keystorePassword) {
        // tlsContext is read only in start, when the server socket is created, so calling this
        // afterwards does not change a socket already bound.
        this.tlsContext = NativeTls.serverContext(keystorePath, keystorePassword);
    }

    /** Port actually bound once started, otherwise the configured port. Useful with port 0. */
    public int port() { return serverSocket != null ? serverSocket.getLocalPort() : port; }

    public void start() throws IOException {
        // compareAndSet makes a second start fail instead of binding a second socket.
        if (!running.compareAndSet(false, true)) throw new IllegalStateException("server already running");

        serverSocket = tlsContext != null
                ? tlsContext.getServerSocketFactory().createServerSocket()
                : new ServerSocket();
        // Reuse-address has to be set before bind to take effect on the bound socket.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));

        executor = Executors.newVirtualThreadPerTaskExecutor();

        log.info("Native data-plane protocol server listening on {}:{} (tls={})",
                host, serverSocket.getLocalPort(), tlsContext != null);
        if (tlsContext == null) {
            log.warn("Native protocol running WITHOUT TLS (plaintext) — not recommended for production");
        }
        if (authToken == null) {
            log.warn("Native protocol running WITHOUT auth (no token configured) — not recommended for "
                    + "production; set a shared-secret token");
        } else {
            log.info("Native protocol auth: token required (connection handshake)");
        }

        // The accept loop runs on a virtual thread from the same executor, so start returns as
        // soon as the socket is bound.
        executor.submit(this::acceptLoop);
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                // accept blocks until a client arrives. close unblocks it by closing the server
                // socket; the IOException that follows is not logged, because running is already
                // false.
                Socket client = serverSocket.accept();
                // Each connection gets its own virtual thread, so a slow client blocks only its
                // own handler.
                executor.submit(() -> handleConnection(client));
            } catch (IOException e) {
                if (running.get()) log.error("accept error: {}", e.getMessage());
            }
        }
    }

    private void handleConnection(Socket client) {
        // try-with-resources closes the socket on every exit, including the early returns in the
        // auth gate.
        try (client) {
            client.setTcpNoDelay(true);
            client.setSendBufferSize(256 * 1024);
            client.setReceiveBufferSize(256 * 1024);

            InputStream  in  = new BufferedInputStream(client.getInputStream(),  256 * 1024);
            OutputStream out = new BufferedOutputStream(client.getOutputStream(), 256 * 1024);

            byte[] sizeBuf  = new byte[4];
            // Starts at 256 KB and only grows, so a connection keeps one buffer sized to the
            // largest frame it has seen.
            byte[] frameBuf = new byte[256 * 1024];
            int    pending  = 0;   // responses written but not yet flushed this burst

            // ── Auth gate: the FIRST frame must be a matching auth request when a
            // token is configured. TLS (when enabled) keeps the token off the wire
            // in cleartext. A bad/missing token closes the connection before ANY
            // produce/fetch is honoured.
            if (authToken != null) {
                if (!readExact(in, sizeBuf, 0, 4)) return;
                int frameLen = frameLen(sizeBuf);
                // The frame must be at least 6 bytes, for magic, version and opcode, and at most
                // MAX_FRAME. Otherwise the connection is closed without a reply.
                if (frameLen < 6 || frameLen > MAX_FRAME) return;
                if (frameLen > frameBuf.length) {
                    // Grows to the smallest power of two not below frameLen. For 300,000,
                    // highestOneBit(299,999) is 262,144, which shifts to 524,288; an exact 524,288
                    // stays 524,288.
                    frameBuf = new byte[Integer.highestOneBit(frameLen - 1) << 1];
                }
                if (!readExact(in, frameBuf, 0, frameLen)) return;
                // Byte 5 is the opcode, after the 4-byte magic and the version byte. Because &&
                // short-circuits, any opcode other than 21 fails the gate without its body being
                // decoded.
                boolean ok = frameBuf[5] == 21
                        && AuthCodec.tokenMatches(authToken,
                            AuthCodec.decodeAuthBody(ByteBuffer.wrap(frameBuf, 0, frameLen)));
                // The auth reply is flushed at once, carrying code 58 on failure, so the client
                // receives the result before the return closes the socket.
                out.write(AuthCodec.encodeAuthResp(ok ? (short) 0 : (short) 58));
                out.flush();
                if (!ok) {
                    log.warn("native protocol auth failed from {}", client.getRemoteSocketAddress());
                    return;
                }
            }

            // Each iteration answers one frame; while more bytes are already
            // buffered (in.available() > 0) responses are held, up to 8, and
            // flushed together once per burst.
            while (running.get() && !client.isClosed() && readExact(in, sizeBuf, 0, 4)) {
                // Same big-endian decode as frameLen: the bytes 00 00 01 00 give 256.
                int frameLen = ((sizeBuf[0] & 0xFF) << 24) | ((sizeBuf[1] & 0xFF) << 16) |
                               ((sizeBuf[2] & 0xFF) << 8)  | (sizeBuf[3] & 0xFF);
                // Reject hostile/corrupt lengths and any frame that can't even hold
                // a magic+version+opcode header.
                if (frameLen < 6 || frameLen > MAX_FRAME) {
                    log.warn("invalid frame length {}, dropping connection", frameLen);
                    break;
                }
                if (frameLen > frameBuf.length) {
                    frameBuf = new byte[Integer.highestOneBit(frameLen - 1) << 1];
                }
                // A stream that ends partway through a frame ends the loop, and the partial frame
                // is dropped.
                if (!readExact(in, frameBuf, 0, frameLen)) break;

                // buf wraps frameBuf without copying, and frameBuf is overwritten by the next
                // frame read on this connection.
                ByteBuffer buf = ByteBuffer.wrap(frameBuf, 0, frameLen);
                byte opcode = frameBuf[5];
                byte[] response = handleFrame(opcode, buf);
                if (response != null) {
                    out.write(response);
                    // Null responses from acks=0 produces are not counted, so on their own they
                    // never cause a flush.
                    pending++;
                }
                // Flush when the input buffer is empty or the cap is reached so a
                // fast pipeliner can't hold responses indefinitely.
                if (pending > 0 && (in.available() == 0 || pending >= 8)) { out.flush(); pending = 0; }
            }
        } catch (IOException e) {
            // Disconnects are logged at debug level only while running; during close the resulting
            // errors stay silent.
            if (running.get()) log.debug("client disconnected: {}", e.getMessage());
        } catch (Exception e) {
            // Last-resort containment: a faulty request frame only drops this
            // connection; the server keeps serving everyone else.
            log.error("uncaught exception in connection handler — dropped", e);
        }
    }

    /**
     * Returns the encoded response for the request, or null when the request must not
     * be answered — a fire-and-forget produce (acks=0).
     */
    private byte[] handleFrame(byte opcode, ByteBuffer buf) {
        // Unknown opcodes get an error frame and the connection stays open. An auth frame (21)
        // sent after the gate, or to a server with no token, also falls through to that error.
        if (opcode == 1)  return handleProduce(buf);
        if (opcode == 3)  return handleFetch(buf);
        if (opcode == 7)  return handleListOffsets(buf);
        if (opcode == 9)  return handleOffsetCommit(buf);
        if (opcode == 11) return handleOffsetFetch(buf);
        if (opcode == 13) return handleJoinGroup(buf);
        if (opcode == 15) return handleSyncGroup(buf);
        if (opcode == 17) return handleHeartbeat(buf);
        if (opcode == 19) return handleLeaveGroup(buf);
        if (opcode == 23) return handleMetadata();
        return encodeError((short) 1, "unsupported opcode 0x" + Integer.toHexString(opcode & 0xFF));
    }

    private byte[] handleMetadata() {
        // The volatile field is read once into a local, so a concurrent setMetadataSupplier cannot
        // swap it between the null check and the call.
        var sup = metadataSupplier;
        if (sup == null) return encodeError((short) 1, "metadata not available on this node");
        try {
            var v = sup.get();
            return MetadataCodec.encodeResponse(v.epoch(), v.ranges(), v.endpoints());
        } catch (Exception e) {
            // A supplier failure becomes an error frame instead of reaching handleConnection,
            // which would drop the connection.
            return encodeError((short) 1, "metadata error: " + e.getMessage());
        }
    }

    private byte[] handleProduce(ByteBuffer buf) {
        FlatBatchCodec.ProduceHeader hdr = FlatBatchCodec.readProduceHeader(buf);

        // Cluster slot ownership check: a produce for a slot this node doesn't own
        // is rejected with a dedicated error code so the client can refresh
        // metadata and re-route without losing the batch. Routing slot < 0 means
        // "no cluster routing" and skips the check.
        IntPredicate owns = this.ownsSlot;
        // The predicate is read once into owns. A negative slot or a null predicate skips the
        // check. The rejection is returned before the acks check, so it is answered even when acks
        // is 0.
        if (hdr.routingSlot() >= 0 && owns != null && !owns.test(hdr.routingSlot())) {
            return encodeError((short) 80,
                    "not owner of slot " + hdr.routingSlot());
        }

        // Reuse the per-thread pre-allocated batch. If a single request's events
        // exceed the pool budget, fall back to a one-shot allocation sized to fit.
        FlatEventBatch batch;
        boolean poolable = hdr.count() <= POOL_EVENTS && hdr.payloadLen() <= POOL_PAYLOAD;
        if (poolable) {
            batch = BATCH_POOL.get();
            // reset clears the previous request's contents. Because each connection runs on its
            // own virtual thread, each connection lazily gets its own pooled batch on its first
            // poolable produce.
            batch.reset();
        } else {
            // The events and their payload bytes are carried in this frame, so the
            // declared sizes can never exceed what remains of it.
            int available = buf.remaining();
            // Applies only on the one-shot path: for example, a header declaring 20,000 events
            // with 10,000 bytes left in the frame is refused before anything is allocated.
            if (hdr.count() > available || hdr.payloadLen() > available) {
                return encodeError((short) 1, "produce header exceeds frame size");
            }
            // Math.max keeps both capacities at least 1 when the header declares zero events or
            // zero payload bytes.
            batch = new FlatEventBatch(
                    Math.max(hdr.count(), 1),
                    Math.max(hdr.payloadLen(), 1));
        }
        FlatBatchCodec.fillInto(buf, batch, hdr.count(), hdr.payloadLen());

        Predicate<String> triggers = this.triggerTopicPredicate;
        long count;
        if (triggers != null && triggers.test(hdr.topic())) {
            // Triggered path gets its own snapshot copy of the batch; the
            // acknowledged count is the number of events in the request.
            router.publishFlatBatch(batch.snapshot(), hdr.topic(), true);
            count = hdr.count();
        } else {
            // Plain path — direct store append of the reusable batch.
            count = router.publishFlatBatch(batch, hdr.topic());
        }

        // acks=0 is fire-and-forget: the client does not wait for a response, so write nothing.
        if (hdr.acks() == 0) return null;
        return FlatBatchCodec.encodeProduceAck(-1L, count);
    }

    private byte[] handleFetch(ByteBuffer buf) {
        FetchCodec.FetchRequest req = FetchCodec.decodeFetchBody(buf);
        // A maxRecords of zero or less defaults to 500.
        int maxRecords = req.maxRecords() <= 0 ? 500 : req.maxRecords();

        // Fast path: raw fetch + transcode. Pull enough raw bytes to likely cover
        // the requested record count (estimate ~320 B/event, at least 64 KB);
        // the transcoder stops at maxRecords.
        int maxBytes = Math.max(65_536, maxRecords * 320);
        // The default 500 records asks for 160,000 raw bytes. A request for 100 records gives
        // 32,000, which is raised to the 65,536 floor.
        ByteBuffer raw = router.readRaw(req.topic(), req.partition(),
                req.fetchOffset(), maxBytes);
        if (raw != null && raw.remaining() > 0) {
            RawNativeFetchTranscoder.Result r = RawNativeFetchTranscoder.transcode(
                    raw, req.fetchOffset(), maxRecords, maxBytes);
            // A null or empty raw read, or a null transcoder result, falls through to the
            // object-based read below.
            if (r != null) return r.frame();
        }

        // Fallback: read events as objects and encode the same response format.
        List<StreamEvent> events =
                router.read(req.topic(), req.partition(), req.fetchOffset(), maxRecords);
        // Computed as fetchOffset plus the number of events: 10 events read from offset 100 give
        // 110, and an empty read returns fetchOffset unchanged.
        long nextOffset = req.fetchOffset() + events.size();
        return FetchCodec.encodeFetchResponse(events, nextOffset);
    }

    // ── Consumer-group + offset handlers (delegate to the coordinator) ──────────────

    /** OffsetsReq → OffsetsResp. Timestamp -2 asks for the earliest offset present in
     *  the store; anything else for the next offset after the data. */
    private byte[] handleListOffsets(ByteBuffer buf) {
        ConsumerCodec.ListOffsets req = ConsumerCodec.decodeListOffsetsBody(buf);
        long offset;
        if (req.timestamp() == -2L) {
            long earliest = router.getEarliestOffset(req.topic(), req.partition());
            // A negative earliest offset from the router is reported as 0.
            offset = earliest < 0 ? 0L : earliest;
        } else {
            // latest → next offset to be written: one past the highest offset
            // present, or 0 for an empty topic.
            long latest = router.getLatestOffset(req.topic(), req.partition());
            // A highest offset of 41 gives 42, and -1 gives 0.
            offset = latest < 0 ? 0L : latest + 1;
        }
        return ConsumerCodec.encodeListOffsetsResp((short) 0, offset);
    }

    private byte[] handleOffsetCommit(ByteBuffer buf) {
        ConsumerCodec.OffsetCommit c = ConsumerCodec.decodeOffsetCommitBody(buf);
        coordinator.commitOffset(c.group(), c.topic(), c.partition(), c.offset());
        // A commit always answers error code 0 with response opcode 10, one above request opcode
        // 9, just as heartbeat and leave answer with 18 and 20.
        return ConsumerCodec.encodeErrorResp((byte) 10, (short) 0);
    }

    private byte[] handleOffsetFetch(ByteBuffer buf) {
        ConsumerCodec.OffsetFetch f = ConsumerCodec.decodeOffsetFetchBody(buf);
        long offset = coordinator.fetchOffset(f.group(), f.topic(), f.partition());
        return ConsumerCodec.encodeOffsetFetchResp((short) 0, offset);
    }

    private byte[] handleJoinGroup(ByteBuffer buf) {
        ConsumerCodec.JoinGroup req = ConsumerCodec.decodeJoinGroupBody(buf);
        // The protocol type is fixed to consumer with no protocol metadata, and a session timeout
        // of zero or less becomes 30,000 ms.
        ConsumerGroupCoordinator.JoinGroupResult r = coordinator.joinGroup(
                req.group(), req.member(), req.clientId(), "consumer",
                req.sessionMs() > 0 ? req.sessionMs() : 30_000,
                List.of(), req.topics());
        return ConsumerCodec.encodeJoinGroupResp(r.errorCode(), r.generationId(), r.memberId(), r.leaderId());
    }

    private byte[] handleSyncGroup(ByteBuffer buf) {
        ConsumerCodec.SyncGroup req = ConsumerCodec.decodeSyncGroupBody(buf);
        ConsumerGroupCoordinator.SyncGroupResult r =
                coordinator.syncGroup(req.group(), req.generationId(), req.member());
        // On a sync error only the code is sent, with an empty assignment list.
        if (r.errorCode() != 0) {
            return ConsumerCodec.encodeSyncGroupResp(r.errorCode(), List.of());
        }
        // Echo the assignment the coordinator already computed for this member.
        List<ConsumerCodec.Assignment> assignments = new ArrayList<>();
        // Read after a successful sync, so the list reflects the assignment for the generation
        // just synced.
        for (ConsumerGroupCoordinator.TopicPartition tp :
                coordinator.assignedPartitions(req.group(), req.member())) {
            assignments.add(new ConsumerCodec.Assignment(tp.topic(), tp.partition()));
        }
        return ConsumerCodec.encodeSyncGroupResp((short) 0, assignments);
    }

    private byte[] handleHeartbeat(ByteBuffer buf) {
        ConsumerCodec.Heartbeat req = ConsumerCodec.decodeHeartbeatBody(buf);
        short err = coordinator.heartbeat(req.group(), req.generationId(), req.member());
        // The coordinator's code is passed through as is, so the client sees membership or
        // generation errors directly.
        return ConsumerCodec.encodeErrorResp((byte) 18, err);
    }

    private byte[] handleLeaveGroup(ByteBuffer buf) {
        ConsumerCodec.LeaveGroup req = ConsumerCodec.decodeLeaveGroupBody(buf);
        short err = coordinator.leaveGroup(req.group(), req.member());
        return ConsumerCodec.encodeErrorResp((byte) 20, err);
    }

    /**
     * Error frames use response opcode 0x7F. frameLen counts everything after the 4-byte prefix: a
     * 5-byte message gives frameLen 15 and a 19-byte array.
     */
    private static byte[] encodeError(short code, String msg) {
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);
        // [size 4][magic 4][version 1][ResponseOpcode 1][errorCode 2][msgLen 2][msg]
        int frameLen = 4 + 1 + 1 + 2 + 2 + m.length;
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.putInt(0x53464431);
        buf.put((byte) 1);
        buf.put((byte) 0x7F);
        buf.putShort(code);
        buf.putShort((short) m.length);
        buf.put(m);
        return buf.array();
    }

    /**
     * Decodes a frame's 4-byte big-endian length prefix into an {@code int}.
     * Callers cap this against {@link #MAX_FRAME} so a hostile length cannot force an
     * oversized allocation.
     */
    private static int frameLen(byte[] sizeBuf) {
        return ((sizeBuf[0] & 0xFF) << 24) | ((sizeBuf[1] & 0xFF) << 16) |
               ((sizeBuf[2] & 0xFF) << 8)  | (sizeBuf[3] & 0xFF);
    }

    /**
     * Loops because read may return fewer bytes than asked for. It returns false when the stream
     * ends before len bytes arrive, even partway through, and returns true at once when len is 0.
     */
    private static boolean readExact(InputStream in, byte[] buf, int off, int len) throws IOException {
        int remaining = len;
        while (remaining > 0) {
            int read = in.read(buf, off + (len - remaining), remaining);
            if (read < 0) return false;
            remaining -= read;
        }
        return true;
    }

    @Override
    public void close() {
        // Clearing running first stops the accept and connection loops at their next check and
        // silences the error logs from the socket closing that follows. shutdownNow then
        // interrupts the running tasks.
        running.set(false);
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) { /* ignore */ }
        if (executor != null) executor.shutdownNow();
        coordinator.close();
    }
}
