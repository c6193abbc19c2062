/*
 * Serves the Kafka wire protocol over plain TCP or TLS: start binds the socket and runs an accept
 * loop on a virtual thread, and handleConnection serves each accepted socket on its own virtual
 * thread. With SASL credentials configured, a connection must pass PLAIN or SCRAM authentication
 * before its frames reach the request handler. Each frame is a 4-byte big-endian length, then a
 * request header and body; KafkaRequestHandler builds the reply, and replies are flushed in
 * batches. The accept loop, connection threads and close share the running flag, socket set and
 * connection counter; the profiling counters are static and shared by all connections.
 */
package com.cydato.connect.kafka.protocol;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.core.engine.ShardRouter;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP server implementing the Kafka binary wire protocol.
 * Listens on the configured port (default 9092) and handles real Kafka clients.
 *
 * <p>Each client connection runs on a virtual thread. The server reads length-prefixed
 * Kafka frames, dispatches to the {@link KafkaRequestHandler}, and writes responses.
 *
 * <p>Supports optional TLS encryption via {@link TlsConfig}. When configured,
 * the server uses the provided keystore to establish secure connections.
 *
 * <pre>{@code
 * KafkaProtocolServer server = KafkaProtocolServer.builder()
 *     .eventPublisher(engine)
 *     .eventReader(reader)
 *     .port(9092)
 *     .tlsConfig(new TlsConfig("keystore.p12", "password"))
 *     .build();
 * server.start();
 * }</pre>
 */
public class KafkaProtocolServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(KafkaProtocolServer.class);

    /**
     * Bind address and port for the listening socket; they are also the advertised address when no
     * advertised host or port is set.
     */
    private final String host;
    private final int port;
    private final KafkaRequestHandler requestHandler;
    private final ConsumerGroupCoordinator groupCoordinator;
    /**
     * Flipped by compareAndSet in start and close, so each succeeds once per run; the accept loop
     * and every connection loop stop once it turns false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Incremented on each accept and decremented in handleConnection's finally block, so it counts
     * sockets whose handler has not yet exited.
     */
    private final AtomicLong activeConnections = new AtomicLong(0);
    /**
     * Concurrent set of open client sockets, kept so close can force them shut; handleConnection
     * removes its socket when it exits.
     */
    private final Set<Socket> clientSockets = ConcurrentHashMap.newKeySet();
    /**
     * Both are assigned in start and stay null until then, which close checks before using them.
     */
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private final TlsConfig tlsConfig;
    /**
     * User-to-password map; when null or empty, connections skip SASL entirely. The builder's map
     * is stored as given, not copied.
     */
    private final Map<String, String> saslCredentials;
    /**
     * Built even when saslCredentials is null; it then has no SCRAM users and its supported
     * mechanisms decide the handshake answer.
     */
    private final SaslAuthProvider saslProvider;

    /** Authenticated principal for the current connection (null = no auth required). */
    private static final ThreadLocal<String> authenticatedPrincipal = new ThreadLocal<>();

    /**
     * Wires every collaborator from the builder; KafkaRequestHandler receives the advertised
     * address and the partition defaults, and optional lookups are set afterwards only when
     * supplied.
     */
    private KafkaProtocolServer(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.groupCoordinator = builder.groupCoordinator != null
                ? builder.groupCoordinator
                : new ConsumerGroupCoordinator();
        // Take per-topic partition counts from the engine's ShardRouter; topics it
        // does not know fall back to the configured defaultPartitionCount (or 16).
        if (builder.eventReader instanceof ShardRouter sr) {
            // Computed once. The builder default of 6 gives a fallback of 6; a configured count of
            // 0 or less gives 16.
            final int fallbackPartitions = builder.defaultPartitionCount > 0
                    ? builder.defaultPartitionCount
                    : 16;
            // The lambda calls getTopicPartitions on each lookup, so later changes in the router
            // are seen without rewiring.
            groupCoordinator.setPartitionCountSource(topic -> {
                Map<String, Integer> partitions = sr.getTopicPartitions();
                // A missing topic, or a count of 0 or less, uses the fallback; with default
                // settings an unknown topic reports 6 partitions.
                int count = partitions.getOrDefault(topic, 0);
                return count > 0 ? count : fallbackPartitions;
            });
        }
        this.tlsConfig = builder.tlsConfig;
        this.saslCredentials = builder.saslCredentials;
        // PLAIN checks the credentials as given; each user may also log in with SCRAM-SHA-256
        // (the provider keeps one SCRAM credential per user).
        this.saslProvider = new SaslAuthProvider(saslCredentials);
        // Each PLAIN user also gets a SCRAM-SHA-256 credential from the same password, so both
        // mechanisms accept the same accounts.
        if (saslCredentials != null) {
            saslCredentials.forEach((user, password) -> saslProvider.addScramUser(user, password, "SCRAM-SHA-256"));
        }
        this.requestHandler = new KafkaRequestHandler(
                builder.eventPublisher,
                builder.eventReader,
                groupCoordinator,
                builder.advertisedHost != null ? builder.advertisedHost : builder.host,
                builder.advertisedPort > 0 ? builder.advertisedPort : builder.port,
                builder.nodeId,
                builder.clusterId,
                builder.topicMappings,
                builder.defaultPartitionCount,
                builder.topologySource,
                builder.metadataRegistryTtlMs
        );
        // An empty broker list is treated the same as none.
        if (builder.clusterBrokers != null && !builder.clusterBrokers.isEmpty()) {
            requestHandler.setClusterBrokers(builder.clusterBrokers);
        }
        if (builder.slotOwnerLookup != null) {
            requestHandler.setSlotOwnerLookup(builder.slotOwnerLookup);
        }
        if (builder.slotServingLookup != null) {
            requestHandler.setSlotServingLookup(builder.slotServingLookup);
        }
        // A null or blank id leaves the handler's own default in place.
        if (builder.localNodeId != null && !builder.localNodeId.isBlank()) {
            requestHandler.setLocalNodeId(builder.localNodeId);
        }
        // Install the fetch buffer when configured. The request handler is its
        // only writer; no shard-level hook is installed.
        if (builder.fetchBufferBytes > 0) {
            // Created only when fetchBufferBytes is positive; the second argument caps the
            // combined size across partitions.
            FetchBufferManager fbm = new FetchBufferManager(
                    builder.fetchBufferBytes, builder.fetchBufferMaxTotalBytes);
            requestHandler.setFetchBufferManager(fbm);
            log.info("Fetch buffer enabled: {} bytes/partition "
                            + "(handler is sole writer; shard hook deliberately NOT wired \u2014 see B-140)",
                    builder.fetchBufferBytes);
        }
    }

    /**
     * Binds the server socket and starts accepting connections on a virtual thread.
     */
    public void start() throws IOException {
        // A second start while running throws instead of binding another socket.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Server already running");
        }

        // buildSslContext wraps any keystore or key-manager failure in an IOException, which start
        // passes to its caller.
        if (tlsConfig != null) {
            // TLS-enabled server socket
            var sslContext = buildSslContext(tlsConfig);
            serverSocket = sslContext.getServerSocketFactory().createServerSocket();
            log.info("Kafka protocol server TLS enabled (keystore={})", tlsConfig.keystorePath());
        } else {
            serverSocket = new ServerSocket();
            log.warn("Kafka protocol server running WITHOUT TLS (plaintext) \u2014 not recommended for production");
        }
        // Address reuse must be set before bind to take effect, so the order of these two calls
        // matters.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));

        // One executor holds both the accept loop and every connection handler, so close can wait
        // on all of them together.
        executor = Executors.newVirtualThreadPerTaskExecutor();
        log.info("Kafka protocol server listening on {}:{}", host, port);
        log.info("Kafka producers and consumers can now connect directly \u2014 no intermediate broker needed");

        // Accept loop on a virtual thread
        executor.submit(this::acceptLoop);
    }

    /**
     * Blocks in accept until a client connects; close shuts the server socket, accept then throws,
     * and the error is not logged because running is already false.
     */
    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket client = serverSocket.accept();
                // The socket is counted and registered before its handler is submitted, so a close
                // that runs meanwhile still finds and closes it.
                activeConnections.incrementAndGet();
                clientSockets.add(client);
                log.debug("Kafka client connected: {}", client.getRemoteSocketAddress());
                executor.submit(() -> handleConnection(client));
            } catch (IOException e) {
                // While running, an accept error is logged and the loop simply tries again.
                if (running.get()) {
                    log.error("Error accepting connection: {}", e.getMessage());
                }
            }
        }
    }

    // Connection profiling
    private static final java.util.concurrent.atomic.AtomicLong connProfileCount = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Static counters summed over every connection and reset together each time the shared request
     * count reaches a multiple of the interval.
     */
    private static final java.util.concurrent.atomic.AtomicLong connReadNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connHandleNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connWriteNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connFlushNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connTotalNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connFlushCount = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong connReqBytes = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Number of requests, over all connections, between profile reports; also the divisor for the
     * averages.
     */
    private static final long CONN_PROFILE_INTERVAL = 1_000; // report every 1K requests

    /**
     * Handles a single Kafka client connection.
     * Composite profiler: per-request read+handle+write+flush timing,
     * reported every 1K requests with percentages of total time.
     */
    private void handleConnection(Socket client) {
        // Try-with-resources closes the socket on every exit path, including failed authentication
        // and a bad frame size.
        try (var conn = client) {
            client.setTcpNoDelay(true);
            // 256 KiB socket buffers; the streams below are buffered to the same size.
            client.setSendBufferSize(262144);
            client.setReceiveBufferSize(262144);
            var in = new BufferedInputStream(client.getInputStream(), 256 * 1024);
            var out = new BufferedOutputStream(client.getOutputStream(), 256 * 1024);
            // Reused for every 4-byte length prefix on this connection.
            byte[] sizeBuf = new byte[4];
            // Per-connection request buffer; it only grows and is reused for later, smaller
            // frames.
            byte[] requestBuf = new byte[256 * 1024];
            // Responses written to the buffered stream but not yet flushed.
            int pendingResponses = 0;

            // Authentication runs once, before any normal request; a failure returns, so the
            // socket is closed and no request is handled.
            if (saslCredentials != null && !saslCredentials.isEmpty()) {
                boolean authenticated = performSaslAuthentication(in, out, sizeBuf);
                if (!authenticated) {
                    log.warn("SASL authentication failed from {}", client.getRemoteSocketAddress());
                    return;
                }
            }

            while (running.get() && !client.isClosed()) {
                long t0 = System.nanoTime();
                // End of stream before a length prefix ends the loop quietly.
                if (!readExact(in, sizeBuf, 0, 4)) break;
                // Big-endian int32 length; bytes 00 00 01 00 give 256.
                int size = ((sizeBuf[0] & 0xFF) << 24) | ((sizeBuf[1] & 0xFF) << 16)
                        | ((sizeBuf[2] & 0xFF) << 8) | (sizeBuf[3] & 0xFF);
                // Sizes of 0 or less, or above 100 MiB, drop the connection rather than allocate.
                if (size <= 0 || size > 100 * 1024 * 1024) {
                    log.warn("Invalid request size: {}", size);
                    break;
                }
                // Grows to the next power of two at or above size: a 300000-byte frame gives
                // highestOneBit(299999) = 262144, shifted to 524288; an exact power of two such as
                // 524288 stays 524288.
                if (size > requestBuf.length) requestBuf = new byte[Integer.highestOneBit(size - 1) << 1];
                if (!readExact(in, requestBuf, 0, size)) break;
                long tReadDone = System.nanoTime();

                // The wrap is limited to this frame's bytes, so bytes left over from a larger
                // earlier frame are not read; the header read advances the position to the body.
                var buf = ByteBuffer.wrap(requestBuf, 0, size);
                var header = KafkaWireProtocol.readRequestHeader(buf);
                // A null response means the request gets no reply, and nothing is written.
                byte[] response = requestHandler.handle(header, buf);
                long tHandleDone = System.nanoTime();

                long writeNs = 0, flushNs = 0;
                boolean flushed = false;
                if (response != null) {
                    long tWrite = System.nanoTime();
                    // Goes into the buffered stream only; the socket sees it at the flush below.
                    out.write(response);
                    writeNs = System.nanoTime() - tWrite;
                    pendingResponses++;
                }
                // Responses are batched: the flush happens only when no further request bytes
                // are buffered or 8 responses are pending. Pipelined clients therefore avoid
                // one flush per request, while a client waiting on its last reply still gets
                // it, also when the request after it (an acks=0 produce) has no response.
                boolean noMoreData = in.available() == 0;
                // Caps how many replies wait behind a pipelining client that keeps the input
                // buffer non-empty.
                boolean batchFull = pendingResponses >= 8;
                // Example: three pipelined requests arrive together; after the first two, bytes
                // remain buffered so nothing flushes, and after the third available() is 0, so all
                // three replies go out in one flush.
                if (pendingResponses > 0 && (noMoreData || batchFull)) {
                    long tFlush = System.nanoTime();
                    out.flush();
                    flushNs = System.nanoTime() - tFlush;
                    pendingResponses = 0;
                    flushed = true;
                }
                long tEnd = System.nanoTime();

                // Each phase is added to the shared totals; the read phase includes time spent
                // waiting for the client.
                connReadNs.addAndGet(tReadDone - t0);
                connHandleNs.addAndGet(tHandleDone - tReadDone);
                connWriteNs.addAndGet(writeNs);
                connFlushNs.addAndGet(flushNs);
                connTotalNs.addAndGet(tEnd - t0);
                connReqBytes.addAndGet(size);
                if (flushed) connFlushCount.incrementAndGet();

                // Counts requests from all connections, so a report may be triggered by a
                // different connection than the one whose timings dominate it.
                long count = connProfileCount.incrementAndGet();
                if (count % CONN_PROFILE_INTERVAL == 0) {
                    long n = CONN_PROFILE_INTERVAL;
                    // getAndSet zeroes each total as it is read, starting the next window.
                    long pRead = connReadNs.getAndSet(0);
                    long pHandle = connHandleNs.getAndSet(0);
                    long pWrite = connWriteNs.getAndSet(0);
                    long pFlush = connFlushNs.getAndSet(0);
                    long pTotal = connTotalNs.getAndSet(0);
                    long pBytes = connReqBytes.getAndSet(0);
                    long pFlushes = connFlushCount.getAndSet(0);
                    // Totals are divided by n and by 1000 to give average microseconds: 50,000,000
                    // ns of read time over 1000 requests prints read=50µs; bytes divided by n and
                    // 1024 give average KB.
                    System.out.printf("[CONN PROFILE] %dk reqs | %dKB avg | read=%d\u00b5s handle=%d\u00b5s write=%d\u00b5s flush=%d\u00b5s(%d) TOTAL=%d\u00b5s | read=%.0f%% handle=%.0f%% write=%.0f%% flush=%.0f%%%n",
                            count / 1000, pBytes / n / 1024,
                            pRead / n / 1000, pHandle / n / 1000, pWrite / n / 1000, pFlush / n / 1000, pFlushes, pTotal / n / 1000,
                            100.0 * pRead / pTotal, 100.0 * pHandle / pTotal,
                            100.0 * pWrite / pTotal, 100.0 * pFlush / pTotal);
                    System.out.flush();
                }
            }
        } catch (IOException e) {
            // A disconnect or the socket close in close() lands here; it is logged only while the
            // server is still running.
            if (running.get()) {
                log.debug("Client disconnected: {}", e.getMessage());
            }
        } catch (Exception e) {
            // Any other failure, such as a malformed frame, ends only this connection.
            log.error("Uncaught exception in handleConnection \u2014 connection dropped", e);
        } finally {
            // Runs on every exit, so the socket set and counter stay in step with live handlers.
            clientSockets.remove(client);
            activeConnections.decrementAndGet();
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until len bytes are in place:
     * asking for 4 and getting 3 then 1 succeeds. Returns false on end of stream, even partway
     * through.
     */
    private boolean readExact(InputStream in, byte[] buf, int off, int len) throws IOException {
        int remaining = len;
        while (remaining > 0) {
            int read = in.read(buf, off + (len - remaining), remaining);
            if (read < 0) return false;
            remaining -= read;
        }
        return true;
    }

    /** Returns the number of active client connections. */
    public long activeConnections() { return activeConnections.get(); }

    /** Returns true if the server is running. */
    public boolean isRunning() { return running.get(); }

    /** Returns the request handler. */
    public KafkaRequestHandler requestHandler() { return requestHandler; }

    @Override
    public void close() {
        // Only the first close after a start proceeds; a close before start, or a repeated close,
        // returns at once.
        if (!running.compareAndSet(true, false)) return;
        log.info("Shutting down Kafka protocol server on {}:{}", host, port);
        // Closing the server socket makes the blocked accept throw, which ends the accept loop.
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) {
            log.warn("Error closing server socket: {}", e.getMessage());
        }
        // Closing client sockets unblocks handlers waiting in read so they can exit.
        for (Socket s : clientSockets) {
            // Errors are ignored so that one bad socket does not stop the others from being
            // closed.
            try { s.close(); } catch (IOException ignored) { }
        }
        // The coordinator is closed after clients are disconnected.
        if (groupCoordinator != null) groupCoordinator.close();
        // executor.close() waits for submitted tasks, including connection handlers, which exit
        // once their sockets are closed above.
        if (executor != null) executor.close();
    }

    /**
     * Returns the authenticated SASL principal for the current connection thread.
     * Returns null if SASL is not configured or authentication was skipped.
     */
    public static String getAuthenticatedPrincipal() {
        // The value is set on the connection's own thread during authentication, so only code
        // running on that thread, such as request handling for that connection, sees it.
        return authenticatedPrincipal.get();
    }

    // --- TLS Configuration ---

    /**
     * TLS configuration for encrypted client connections.
     */
    public record TlsConfig(String keystorePath, String keystorePassword) {}

    /**
     * Loads a PKCS12 keystore, using the one password both to open the store and to unlock its
     * keys.
     */
    private static SSLContext buildSslContext(TlsConfig config) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (var is = Files.newInputStream(Path.of(config.keystorePath()))) {
                keyStore.load(is, config.keystorePassword().toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, config.keystorePassword().toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null trust managers and a null random source makes the JSSE defaults apply
            // to them.
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        } catch (Exception e) {
            // Every failure, whether file, format or password, surfaces as an IOException from
            // start.
            throw new IOException("Failed to initialize TLS: " + e.getMessage(), e);
        }
    }

    // --- SASL Authentication: SaslHandshake (key 17), then SaslAuthenticate (key 36) ---

    private boolean performSaslAuthentication(InputStream in, OutputStream out, byte[] sizeBuf)
            throws IOException {
        // Handshake frames are capped at 1 MiB, far below the 100 MiB limit for normal requests.
        if (!readExact(in, sizeBuf, 0, 4)) return false;
        int size = ((sizeBuf[0] & 0xFF) << 24) | ((sizeBuf[1] & 0xFF) << 16)
                | ((sizeBuf[2] & 0xFF) << 8) | (sizeBuf[3] & 0xFF);
        if (size <= 0 || size > 1024 * 1024) return false;
        byte[] request = new byte[size];
        if (!readExact(in, request, 0, size)) return false;
        var buf = ByteBuffer.wrap(request);
        var header = KafkaWireProtocol.readRequestHeader(buf);

        // A client may open with API key 18 (more than once when it retries a lower version).
        // That request is answered by the normal handler; a stock client then names its mechanism
        // in SaslHandshake (key 17), and the credentials come in the SaslAuthenticate frame after
        // it. Either way, buf is left positioned after the request header.
        String mechanism = null;
        // Loops through any number of key-18 frames but at most one key-17 frame; a second
        // handshake leaves the loop, and the check after the loop rejects it because it is not key
        // 36.
        while (header.apiKey() == 18 || (header.apiKey() == 17 && mechanism == null)) {
            byte[] response;
            if (header.apiKey() == 18) {
                // Answered by the normal handler, reading from the same buffer now positioned
                // after the header.
                response = requestHandler.handle(header, buf);
            } else {
                mechanism = KafkaWireProtocol.readString(buf);
                var mechanisms = saslProvider.supportedMechanisms();
                // Error code 0 when the mechanism is supported, 33 otherwise, followed by the
                // count and names of the supported mechanisms.
                var w = new KafkaWireProtocol.Writer().i16(mechanisms.contains(mechanism) ? 0 : 33)
                        .i32(mechanisms.size());
                mechanisms.forEach(w::str);
                response = KafkaRequestHandler.frame(header.correlationId(), false, w.toArray());
            }
            if (response != null) {
                out.write(response);
                out.flush();
            }
            // An unsupported mechanism ends authentication only after its reply has been flushed,
            // so the client sees the error code.
            if (mechanism != null && !saslProvider.supportedMechanisms().contains(mechanism)) return false;
            if (!readExact(in, sizeBuf, 0, 4)) return false;
            size = ((sizeBuf[0] & 0xFF) << 24) | ((sizeBuf[1] & 0xFF) << 16)
                    | ((sizeBuf[2] & 0xFF) << 8) | (sizeBuf[3] & 0xFF);
            if (size <= 0 || size > 1024 * 1024) return false;
            request = new byte[size];
            if (!readExact(in, request, 0, size)) return false;
            buf = ByteBuffer.wrap(request);
            header = KafkaWireProtocol.readRequestHeader(buf);
        }

        // The credentials frame must be key 36 and must follow a handshake; otherwise the
        // connection closes without a reply.
        if (header.apiKey() != 36 || mechanism == null) return false;
        buf.getInt(); // SaslAuthenticate v0 holds the token as its auth_bytes field
        int remaining = buf.remaining();
        // Fewer than 4 bytes after the skipped int fails without sending a response.
        if (remaining < 4) return false;
        byte[] tokenBytes = new byte[remaining];
        buf.get(tokenBytes);
        String token = new String(tokenBytes, StandardCharsets.UTF_8);
        // SCRAM mechanisms continue in a second round trip; every other supported mechanism is
        // handled here as PLAIN.
        if (mechanism.startsWith("SCRAM-")) return scramAuthentication(in, out, sizeBuf, header.correlationId(), token);

        // Limit -1 keeps empty fields: "\0alice\0secret" gives ["", "alice", "secret"], so the
        // user is alice; the two-field form "alice\0secret" is also taken; a single field leaves
        // both null.
        String[] parts = token.split("\0", -1);
        String username = null;
        String password = null;
        if (parts.length >= 3) {
            username = parts[1];
            password = parts[2];
        } else if (parts.length == 2) {
            username = parts[0];
            password = parts[1];
        }

        if (username == null || password == null) {
            sendSaslResponse(out, header.correlationId(), false);
            return false;
        }

        // An unknown user yields null and fails the same way as a wrong password.
        String expectedPassword = saslCredentials.get(username);
        if (expectedPassword != null && expectedPassword.equals(password)) {
            // The principal is recorded before the success reply goes out.
            authenticatedPrincipal.set(username);
            sendSaslResponse(out, header.correlationId(), true);
            log.info("SASL authentication successful for user '{}' from {}",
                    username, "client");
            return true;
        } else {
            sendSaslResponse(out, header.correlationId(), false);
            log.warn("SASL authentication failed for user '{}'", username);
            return false;
        }
    }

    /**
     * A SaslAuthenticate v0 response, 16 bytes. The length field is 12 because it counts the bytes
     * after itself: correlation id (4), error code (2), a null error message (2) and empty auth
     * bytes (4). Success sends error code 0 and failure sends 58.
     */
    private void sendSaslResponse(OutputStream out, int correlationId, boolean success) throws IOException {
        // Fixed 16-byte layout: length, correlation id, error code, null message and empty auth
        // bytes.
        var resp = ByteBuffer.allocate(16);
        resp.putInt(12);
        resp.putInt(correlationId);
        resp.putShort(success ? (short) 0 : (short) 58);
        // -1 as the string length encodes a null error message.
        resp.putShort((short) -1);
        resp.putInt(0);
        out.write(resp.array());
        out.flush();
    }

    /**
     * SCRAM (RFC 5802) through SaslAuthProvider: the client-first message came in the first
     * SaslAuthenticate frame; the server-first message goes back, the client-final message comes in
     * the next SaslAuthenticate frame and, when its proof holds, the server signature goes back.
     */
    private boolean scramAuthentication(InputStream in, OutputStream out, byte[] sizeBuf, int correlationId,
                                        String clientFirst) throws IOException {
        // gs2 header "n,[authzid]," then the bare message "n=user,r=nonce"
        String bare = clientFirst.substring(clientFirst.indexOf(',', clientFirst.indexOf(',') + 1) + 1);
        // Undoes the SCRAM username escapes, =2C to a comma and =3D to an equals sign: "a=2Cb"
        // becomes "a,b".
        String username = scramAttribute(bare, "n=").replace("=2C", ",").replace("=3D", "=");
        // The provider gives the combined nonce, salt and iteration count that make up the
        // server-first message.
        var first = saslProvider.scramServerFirst(username, scramAttribute(bare, "r="));
        // Server-first message "r=<nonce>,s=<base64 salt>,i=<iterations>"; the same string is
        // reused below in the auth message, so its text must match what the client received.
        String serverFirst = "r=" + first.combinedNonce() + ",s=" + Base64.getEncoder().encodeToString(first.salt())
                + ",i=" + first.iterations();
        // Error code 0, null error message and the server-first message as auth bytes, tagged with
        // the first SaslAuthenticate's correlation id.
        out.write(KafkaRequestHandler.frame(correlationId, false, new KafkaWireProtocol.Writer()
                .i16(0).str(null).bytes(serverFirst.getBytes(StandardCharsets.UTF_8)).toArray()));
        out.flush();

        if (!readExact(in, sizeBuf, 0, 4)) return false;
        // ByteBuffer reads the prefix big-endian, giving the same value as the manual shifts used
        // elsewhere.
        int size = ByteBuffer.wrap(sizeBuf).getInt();
        if (size <= 0 || size > 1024 * 1024) return false;
        byte[] request = new byte[size];
        if (!readExact(in, request, 0, size)) return false;
        var buf = ByteBuffer.wrap(request);
        var header = KafkaWireProtocol.readRequestHeader(buf);
        // Anything but a second SaslAuthenticate closes the connection without a reply.
        if (header.apiKey() != 36) return false;
        // client-final message: "c=...,r=nonce,p=proof"
        String clientFinal = new String(KafkaWireProtocol.readBytes(buf), StandardCharsets.UTF_8);
        // The proof is the last attribute, so everything before ",p=" is the client-final message
        // without proof, which goes into the auth message.
        int proofAt = clientFinal.lastIndexOf(",p=");
        String withoutProof = proofAt < 0 ? clientFinal : clientFinal.substring(0, proofAt);
        // No proof, or a nonce other than the one issued, gives null without consulting the
        // provider; otherwise the provider checks the proof against the auth message of
        // client-first-bare, server-first and client-final-without-proof joined by commas.
        var last = proofAt < 0 || !first.combinedNonce().equals(scramAttribute(withoutProof, "r=")) ? null
                : saslProvider.scramServerFinal(username, bare + "," + serverFirst + "," + withoutProof,
                        Base64.getDecoder().decode(clientFinal.substring(proofAt + 3)));
        // Every failure path answers with the 58 error response before closing.
        if (last == null || !last.authenticated()) {
            sendSaslResponse(out, header.correlationId(), false);
            log.warn("SASL SCRAM authentication failed for user '{}'", username);
            return false;
        }
        // Set only after the proof is accepted, before the server signature is sent.
        authenticatedPrincipal.set(username);
        // The server-final message "v=<base64 signature>" lets the client verify the server in
        // turn.
        out.write(KafkaRequestHandler.frame(header.correlationId(), false, new KafkaWireProtocol.Writer().i16(0).str(null)
                .bytes(("v=" + Base64.getEncoder().encodeToString(last.serverSignature())).getBytes(StandardCharsets.UTF_8))
                .toArray()));
        out.flush();
        log.info("SASL SCRAM authentication successful for user '{}'", username);
        return true;
    }

    /**
     * Returns the first comma-separated field starting with prefix, minus the prefix, or "" when
     * none matches: ("n=alice,r=abc", "r=") gives "abc".
     */
    private static String scramAttribute(String message, String prefix) {
        for (String part : message.split(",")) {
            if (part.startsWith(prefix)) return part.substring(prefix.length());
        }
        return "";
    }

    // --- Builder ---
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private EventPublisher eventPublisher;
        private EventReader eventReader;
        /**
         * Defaults bind every interface on port 9092.
         */
        private String host = "0.0.0.0";
        private String advertisedHost;
        private int advertisedPort;
        private int port = 9092;
        private int nodeId = 0;
        private String clusterId = "streamflow-cluster";
        private Map<String, String> topicMappings;
        /**
         * Also the partition fallback for topics the ShardRouter does not know.
         */
        private int defaultPartitionCount = 6;
        private MetadataRegistry.TopologySource topologySource;
        private long metadataRegistryTtlMs = MetadataRegistry.DEFAULT_TTL_MS;
        /**
         * Defaults come from the buffer classes; setting 0 disables the fetch buffer.
         */
        private int fetchBufferBytes = PartitionFetchBuffer.DEFAULT_CAPACITY;
        private long fetchBufferMaxTotalBytes = FetchBufferManager.DEFAULT_MAX_TOTAL_BYTES;
        private TlsConfig tlsConfig;
        private Map<String, String> saslCredentials;
        private ConsumerGroupCoordinator groupCoordinator;
        private java.util.List<KafkaRequestHandler.BrokerAddress> clusterBrokers;
        private java.util.function.IntFunction<String> slotOwnerLookup;
        private java.util.function.IntPredicate slotServingLookup;
        private String localNodeId;

        private Builder() {}
        public Builder eventPublisher(EventPublisher eventPublisher) { this.eventPublisher = eventPublisher; return this; }
        public Builder eventReader(EventReader eventReader) { this.eventReader = eventReader; return this; }
        public Builder host(String host) { this.host = host; return this; }
        public Builder advertisedHost(String advertisedHost) { this.advertisedHost = advertisedHost; return this; }
        public Builder advertisedPort(int advertisedPort) { this.advertisedPort = advertisedPort; return this; }
        /** Cluster-member addresses advertised to clients. */
        public Builder clusterBrokers(java.util.List<KafkaRequestHandler.BrokerAddress> brokers) {
            this.clusterBrokers = brokers; return this;
        }
        /** Lookup of the owner of a slot. */
        public Builder slotOwnerLookup(java.util.function.IntFunction<String> lookup) {
            this.slotOwnerLookup = lookup; return this;
        }
        /** Check whether a slot is currently served. */
        public Builder slotServingLookup(java.util.function.IntPredicate lookup) {
            this.slotServingLookup = lookup; return this;
        }
        /** This node's own id; ignored when blank. */
        public Builder localNodeId(String nodeId) {
            this.localNodeId = nodeId; return this;
        }
        public Builder port(int port) { this.port = port; return this; }
        public Builder nodeId(int nodeId) { this.nodeId = nodeId; return this; }
        public Builder clusterId(String clusterId) { this.clusterId = clusterId; return this; }
        public Builder topicMappings(Map<String, String> topicMappings) { this.topicMappings = topicMappings; return this; }
        public Builder defaultPartitionCount(int defaultPartitionCount) { this.defaultPartitionCount = defaultPartitionCount; return this; }
        public Builder topologySource(MetadataRegistry.TopologySource topologySource) { this.topologySource = topologySource; return this; }
        public Builder metadataRegistryTtlMs(long metadataRegistryTtlMs) { this.metadataRegistryTtlMs = metadataRegistryTtlMs; return this; }
        /** Per-partition fetch buffer size in bytes. 0 = disabled. */
        public Builder fetchBufferBytes(int fetchBufferBytes) { this.fetchBufferBytes = fetchBufferBytes; return this; }
        public Builder fetchBufferMaxTotalBytes(long fetchBufferMaxTotalBytes) { this.fetchBufferMaxTotalBytes = fetchBufferMaxTotalBytes; return this; }
        public Builder tlsConfig(TlsConfig tlsConfig) { this.tlsConfig = tlsConfig; return this; }
        public Builder saslCredentials(Map<String, String> saslCredentials) { this.saslCredentials = saslCredentials; return this; }
        public Builder groupCoordinator(ConsumerGroupCoordinator groupCoordinator) { this.groupCoordinator = groupCoordinator; return this; }
        /**
         * Only eventPublisher is checked here; other unset fields reach the constructor as null or
         * their defaults.
         */
        public KafkaProtocolServer build() {
            if (eventPublisher == null) throw new IllegalArgumentException("eventPublisher is required");
            return new KafkaProtocolServer(this);
        }
    }
}
