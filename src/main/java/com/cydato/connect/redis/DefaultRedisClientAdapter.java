/*
 * Opens a Lettuce connection for a standalone, cluster or sentinel topology, sends batches of
 * writes over it, and releases it again. `connect` picks a topology method that fills the shared
 * `client` and `connection` fields. It then checks the connection with PING and sorts any failure
 * into a connect or terminal exception. `execute` needs a prior successful `connect`: it queues
 * every operation as an async command on that connection and waits on all of them at once, with a
 * timeout that grows with batch size. `close` empties both fields and is also called at the start
 * of `connect` and on each connect failure.
 */
package com.cydato.connect.redis;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisCommandTimeoutException;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisException;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.SslOptions;
import io.lettuce.core.XAddArgs;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.ClusterTopologyRefreshOptions;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lettuce-backed {@link RedisClientAdapter} supporting standalone, cluster,
 * and sentinel topologies with optional TLS and AUTH (username + password, with
 * fallback to password-only when no username is configured).
 *
 * <p>The adapter owns its lifecycle: {@link #connect} builds the
 * {@link AbstractRedisClient} and {@link StatefulConnection}; {@link #close}
 * tears them down in the right order. flush is pipelined via async commands —
 * each {@link #execute} call dispatches all operations as futures and then
 * blocks on the whole batch with a single timeout window.
 */
public final class DefaultRedisClientAdapter implements RedisClientAdapter {

    private static final Logger LOG =
            LoggerFactory.getLogger(DefaultRedisClientAdapter.class);

    /**
     * Keys travel as UTF-8 strings and values as raw bytes, so every command on the connection
     * takes `byte[]` payloads.
     */
    private static final RedisCodec<String, byte[]> CODEC =
            RedisCodec.of(StringCodec.UTF8, ByteArrayCodec.INSTANCE);

    /**
     * Holds either a `RedisClient` or a `RedisClusterClient`, set by the topology methods and
     * nulled by `close`.
     */
    private volatile AbstractRedisClient client;
    /**
     * Read into a local variable before use, because `close` on another thread may set it to null
     * at any time.
     */
    private volatile StatefulConnection<String, byte[]> connection;
    /**
     * Selects which connection type `ping` and `execute` cast to, so it must match the client type
     * built by `connect`.
     */
    private volatile boolean cluster;
    /**
     * Used both as the PING wait and as the unit of the batch timeout in `execute`.
     */
    private volatile Duration commandTimeout;

    @Override
    public void connect(RedisConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        // Reconnecting first releases any previous client and connection, so a second `connect`
        // never leaks the earlier one.
        close();

        // Both fields are set before the switch because `ping` reads them right after the topology
        // method returns.
        commandTimeout = config.timeout();
        cluster = "cluster".equals(config.topology());
        try {
            // A null topology makes this switch throw NullPointerException, which the last catch
            // turns into a RedisConnectException.
            switch (config.topology()) {
                case "standalone" -> connectStandalone(config);
                case "cluster"    -> connectCluster(config);
                case "sentinel"   -> connectSentinel(config);
                default -> throw new RedisConnectException(
                        "Unsupported topology: " + config.topology());
            }
            // Makes a broken connection or bad credentials fail here rather than on the first
            // `execute`.
            ping();
            LOG.info("Connected to Redis (topology={}, nodes={}, ssl={}, db={})",
                    config.topology(), config.nodes(), config.sslEnabled(), config.database());
        } catch (RedisTerminalException | RedisConnectException e) {
            // Exceptions already sorted by `ping` or the default branch pass through unchanged;
            // this catch must come before the RuntimeException catch or they would be wrapped
            // again.
            close();
            throw e;
        } catch (RedisException e) {
            close();
            String msg = e.getMessage() == null ? "" : e.getMessage();
            // An auth-related server error code in the message marks the failure as terminal; any
            // other Redis error stays a retryable connect failure.
            if (msg.contains("WRONGPASS") || msg.contains("NOAUTH") || msg.contains("NOPERM")) {
                throw new RedisTerminalException("Redis authentication failed", e);
            }
            throw new RedisConnectException("Redis connect failed: " + e.getClass().getSimpleName(), e);
        } catch (RuntimeException e) {
            close();
            throw new RedisConnectException("Redis connect failed: " + e.getClass().getSimpleName(), e);
        }
    }

    // ── Topology connect ────────────────────────────────────────────

    private void connectStandalone(RedisConnectorConfig config) {
        // Only the first configured node is used; any further nodes are ignored for this topology.
        RedisConnectorConfig.RedisNode node = config.firstNode();
        RedisURI uri = baseUri(node.host(), node.port(), config).build();
        RedisClient rc = RedisClient.create(uri);
        rc.setOptions(standaloneOptions(config));
        rc.setDefaultTimeout(config.timeout());
        this.client = rc;
        // The client is stored before connecting, so if `connect` throws, `close` can still shut
        // the client down.
        this.connection = rc.connect(CODEC);
    }

    private void connectCluster(RedisConnectorConfig config) {
        // Every node becomes a seed URI with the same TLS, auth, database and timeout settings.
        List<RedisURI> uris = new ArrayList<>();
        for (RedisConnectorConfig.RedisNode n : config.nodes()) {
            uris.add(baseUri(n.host(), n.port(), config).build());
        }
        RedisClusterClient rc = RedisClusterClient.create(uris);
        // Unlike the standalone path, no client default timeout is set here; the timeout comes
        // from each seed URI.
        rc.setOptions(clusterOptions(config));
        this.client = rc;
        this.connection = rc.connect(CODEC);
    }

    private void connectSentinel(RedisConnectorConfig config) {
        // The first node is treated as a sentinel and, together with the master name, yields the
        // master address; the loop below adds the remaining nodes as further sentinels from index
        // 1.
        RedisURI.Builder builder = RedisURI.Builder
                .sentinel(config.firstNode().host(), config.firstNode().port(),
                        config.sentinelMaster());
        for (int i = 1; i < config.nodes().size(); i++) {
            RedisConnectorConfig.RedisNode n = config.nodes().get(i);
            builder.withSentinel(n.host(), n.port());
        }
        builder.withTimeout(config.timeout());
        if (config.sslEnabled()) {
            builder.withSsl(true);
            builder.withVerifyPeer(config.sslVerifyPeer());
        }
        // Repeats the `baseUri` credential logic because a sentinel URI is built with a different
        // builder.
        if (config.hasCredentials()) {
            if (config.username() != null && !config.username().isBlank()) {
                builder.withAuthentication(config.username(), config.password().toCharArray());
            } else {
                builder.withPassword(config.password().toCharArray());
            }
        }
        if (config.database() != RedisConnectorConfig.DEFAULT_DATABASE) {
            builder.withDatabase(config.database());
        }

        RedisURI uri = builder.build();
        RedisClient rc = RedisClient.create(uri);
        rc.setOptions(standaloneOptions(config));
        rc.setDefaultTimeout(config.timeout());
        this.client = rc;
        this.connection = rc.connect(CODEC);
    }

    // ── Builders ────────────────────────────────────────────────────

    private RedisURI.Builder baseUri(String host, int port, RedisConnectorConfig config) {
        // Shared by standalone and cluster URIs so both apply the same timeout, TLS, auth and
        // database rules.
        RedisURI.Builder b = RedisURI.Builder.redis(host, port)
                .withTimeout(config.timeout());
        if (config.sslEnabled()) {
            b.withSsl(true);
            b.withVerifyPeer(config.sslVerifyPeer());
        }
        if (config.hasCredentials()) {
            // A null or blank username falls back to password-only AUTH.
            if (config.username() != null && !config.username().isBlank()) {
                b.withAuthentication(config.username(), config.password().toCharArray());
            } else {
                b.withPassword(config.password().toCharArray());
            }
        }
        // The database is only set when it differs from the config default.
        if (config.database() != RedisConnectorConfig.DEFAULT_DATABASE) {
            b.withDatabase(config.database());
        }
        return b;
    }

    private ClientOptions standaloneOptions(RedisConnectorConfig config) {
        // With auto-reconnect on, commands sent while disconnected are rejected at once instead of
        // being queued, so a batch fails fast rather than waiting out its timeout.
        ClientOptions.Builder b = ClientOptions.builder()
                .autoReconnect(true)
                .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS);
        if (config.sslEnabled()) {
            b.sslOptions(sslOptions(config));
        }
        return b.build();
    }

    private ClusterClientOptions clusterOptions(RedisConnectorConfig config) {
        // Refreshes the slot map every 30 seconds and also whenever any adaptive trigger fires, so
        // commands follow slot moves between nodes.
        ClusterTopologyRefreshOptions refresh = ClusterTopologyRefreshOptions.builder()
                .enablePeriodicRefresh(Duration.ofSeconds(30))
                .enableAllAdaptiveRefreshTriggers()
                .build();

        ClusterClientOptions.Builder b = ClusterClientOptions.builder()
                .topologyRefreshOptions(refresh)
                .autoReconnect(true);
        if (config.sslEnabled()) {
            b.sslOptions(sslOptions(config));
        }
        return b.build();
    }

    private SslOptions sslOptions(RedisConnectorConfig config) {
        SslOptions.Builder b = SslOptions.builder();
        // A truststore is only set when a non-blank path is given; a null password becomes an
        // empty string.
        if (config.truststorePath() != null && !config.truststorePath().isBlank()) {
            String pw = config.truststorePassword() != null ? config.truststorePassword() : "";
            b.truststore(new File(config.truststorePath()), pw);
        }
        if (config.keystorePath() != null && !config.keystorePath().isBlank()) {
            // The keystore password is passed as a char array, empty when none is configured.
            char[] pw = config.keystorePassword() != null
                    ? config.keystorePassword().toCharArray() : new char[0];
            b.keystore(new File(config.keystorePath()), pw);
        }
        return b.build();
    }

    // ── Connectivity check ──────────────────────────────────────────

    private void ping() {
        try {
            String pong;
            if (cluster) {
                @SuppressWarnings("unchecked")
                StatefulRedisClusterConnection<String, byte[]> c =
                        (StatefulRedisClusterConnection<String, byte[]>) connection;
                // Waits at most `commandTimeout`; a slow reply becomes a TimeoutException below.
                pong = c.async().ping().get(commandTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } else {
                @SuppressWarnings("unchecked")
                StatefulRedisConnection<String, byte[]> c =
                        (StatefulRedisConnection<String, byte[]>) connection;
                pong = c.async().ping().get(commandTimeout.toMillis(), TimeUnit.MILLISECONDS);
            }
            // The reply is compared without regard to case; any other reply is a connect failure.
            if (!"PONG".equalsIgnoreCase(pong)) {
                throw new RedisConnectException("PING returned unexpected response: " + pong);
            }
        } catch (TimeoutException e) {
            throw new RedisConnectException("PING timed out after " + commandTimeout, e);
        } catch (ExecutionException e) {
            // The server error sits inside the ExecutionException, so its cause is inspected for
            // auth error codes.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String msg = cause.getMessage() == null ? "" : cause.getMessage();
            if (msg.contains("WRONGPASS") || msg.contains("NOAUTH") || msg.contains("NOPERM")) {
                throw new RedisTerminalException("Redis auth failed during PING", cause);
            }
            throw new RedisConnectException("PING failed", cause);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            throw new RedisConnectException("PING interrupted", e);
        }
    }

    // ── Pipelined execution ─────────────────────────────────────────

    @Override
    public void execute(List<RedisOperation> operations) {
        // Takes one snapshot so a concurrent `close` cannot null the field between the check and
        // the casts below.
        StatefulConnection<String, byte[]> conn = connection;
        if (conn == null) {
            throw new IllegalStateException("RedisClientAdapter is not connected");
        }
        // The connected check comes first, so an empty batch on a closed adapter still throws.
        if (operations == null || operations.isEmpty()) {
            return;
        }

        // The list can grow beyond the batch size because each expiring HSET adds an EXPIRE
        // future.
        List<RedisFuture<?>> futures = new ArrayList<>(operations.size());
        if (cluster) {
            @SuppressWarnings("unchecked")
            StatefulRedisClusterConnection<String, byte[]> c =
                    (StatefulRedisClusterConnection<String, byte[]>) conn;
            RedisAdvancedClusterAsyncCommands<String, byte[]> async = c.async();
            for (RedisOperation op : operations) {
                futures.add(dispatchCluster(async, op));
                // EXPIRE is queued right after its HSET on the same connection, so it runs after
                // the hash write.
                if (expiresHash(op)) futures.add(async.expire(op.key(), op.ttl()));
            }
        } else {
            @SuppressWarnings("unchecked")
            StatefulRedisConnection<String, byte[]> c =
                    (StatefulRedisConnection<String, byte[]>) conn;
            RedisAsyncCommands<String, byte[]> async = c.async();
            for (RedisOperation op : operations) {
                futures.add(dispatchStandalone(async, op));
                if (expiresHash(op)) futures.add(async.expire(op.key(), op.ttl()));
            }
        }

        // One timeout window per 100 operations, capped at five windows.
        long timeoutMs = Math.min(
                commandTimeout.toMillis() * Math.max(1, operations.size() / 100 + 1),
                commandTimeout.toMillis() * 5);
        // The timeout scales with operation count, not future count; with a 2 s command timeout,
        // 250 operations give 250/100+1 = 3 windows = 6000 ms, while 1000 operations give 11
        // windows, capped at 5 = 10000 ms.
        try {
            // allOf completes exceptionally if any command fails, and `get` then exposes one
            // failed command's exception as the cause.
            CompletableFuture<Void> all = CompletableFuture.allOf(
                    futures.stream().map(f -> f.toCompletableFuture())
                            .toArray(CompletableFuture[]::new));
            // On timeout the pending futures are not cancelled here; they are left to complete or
            // fail on their own.
            all.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RedisTransientException(
                    "Pipelined batch of " + operations.size() + " timed out after "
                            + timeoutMs + "ms", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Only one failure is classified, even if several commands in the batch failed.
            throw classify(cause, operations.size());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RedisTransientException("Pipelined batch interrupted", e);
        }
    }

    @SuppressWarnings("unchecked")
    private RedisFuture<?> dispatchStandalone(RedisAsyncCommands<String, byte[]> async,
                                              RedisOperation op) {
        // The switch covers every Kind constant with no default, so adding a kind requires a case
        // in both dispatch methods.
        return switch (op.kind()) {
            case RPUSH   -> async.rpush(op.key(), op.rawValue());
            case XADD    -> {
                Map<String, byte[]> body = toBinaryMap(op.streamFields());
                // A MAXLEN of Long.MAX_VALUE is a cap the stream can never reach, so XADD trims no
                // entries.
                yield async.xadd(op.key(), XAddArgs.Builder.maxlen(Long.MAX_VALUE), body);
            }
            // For PUBLISH the key is used as the channel name.
            case PUBLISH -> async.publish(op.key(), op.rawValue());
            case HSET    -> async.hset(op.key(), op.field(), op.rawValue());
            // EX is sent only for a positive TTL; a null, zero or negative TTL writes the value
            // without expiry.
            case SET     -> (op.ttl() != null && !op.ttl().isZero() && !op.ttl().isNegative())
                    ? async.set(op.key(), op.rawValue(), SetArgs.Builder.ex(op.ttl()))
                    : async.set(op.key(), op.rawValue());
        };
    }

    @SuppressWarnings("unchecked")
    private RedisFuture<?> dispatchCluster(RedisAdvancedClusterAsyncCommands<String, byte[]> async,
                                           RedisOperation op) {
        // Same mapping as the standalone path, kept separate because the cluster async command
        // interface is a different type; the cluster connection routes each key to the node owning
        // its slot.
        return switch (op.kind()) {
            case RPUSH   -> async.rpush(op.key(), op.rawValue());
            case XADD    -> {
                Map<String, byte[]> body = toBinaryMap(op.streamFields());
                yield async.xadd(op.key(), XAddArgs.Builder.maxlen(Long.MAX_VALUE), body);
            }
            case PUBLISH -> async.publish(op.key(), op.rawValue());
            case HSET    -> async.hset(op.key(), op.field(), op.rawValue());
            case SET     -> (op.ttl() != null && !op.ttl().isZero() && !op.ttl().isNegative())
                    ? async.set(op.key(), op.rawValue(), SetArgs.Builder.ex(op.ttl()))
                    : async.set(op.key(), op.rawValue());
        };
    }

    /** HSET has no expiry argument, so a hash write with a positive TTL is followed by EXPIRE on its key. */
    private static boolean expiresHash(RedisOperation op) {
        // Uses the same positive-TTL test as the SET branch, so a hash with a null, zero or
        // negative TTL gets no EXPIRE.
        return op.kind() == RedisOperation.Kind.HSET
                && op.ttl() != null && !op.ttl().isZero() && !op.ttl().isNegative();
    }

    private static Map<String, byte[]> toBinaryMap(Map<String, String> fields) {
        // A LinkedHashMap keeps the input map's iteration order, and a null field value becomes an
        // empty byte array.
        Map<String, byte[]> body = new LinkedHashMap<>(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            body.put(e.getKey(), e.getValue() != null
                    ? e.getValue().getBytes(StandardCharsets.UTF_8)
                    : new byte[0]);
        }
        return body;
    }

    private RuntimeException classify(Throwable cause, int batchSize) {
        // The specific Lettuce exceptions are tested before their parent RedisException, so the
        // order of these checks matters.
        if (cause instanceof RedisCommandTimeoutException) {
            return new RedisTransientException(
                    "Redis command timed out for batch of " + batchSize, cause);
        }
        if (cause instanceof RedisConnectionException) {
            return new RedisTransientException("Redis connection failed during batch", cause);
        }
        if (cause instanceof RedisCommandExecutionException) {
            String msg = cause.getMessage() == null ? "" : cause.getMessage();
            // Auth, type-mismatch and syntax errors would fail again on retry, so they are
            // terminal; any other server error message is treated as transient.
            if (msg.contains("WRONGPASS") || msg.contains("NOAUTH") || msg.contains("NOPERM")
                    || msg.contains("WRONGTYPE") || msg.startsWith("ERR syntax")) {
                return new RedisTerminalException("Redis terminal error (not retryable): " + msg, cause);
            }
            return new RedisTransientException("Redis command error: " + msg, cause);
        }
        if (cause instanceof RedisException) {
            return new RedisTransientException("Redis I/O error: " + cause.getMessage(), cause);
        }
        // A non-Redis failure is still reported as transient, so the caller may retry it.
        return new RedisTransientException("Unexpected error during Redis batch", cause);
    }

    @Override
    public boolean isConnected() {
        StatefulConnection<String, byte[]> c = connection;
        // Reflects only the local channel state; the server may already be unreachable.
        return c != null && c.isOpen();
    }

    @Override
    public void close() {
        StatefulConnection<String, byte[]> c = connection;
        if (c != null) {
            // The field is cleared before closing, so a concurrent `execute` sees "not connected"
            // instead of a closing connection.
            connection = null;
            try {
                c.close();
            } catch (RuntimeException e) {
                // Failures are logged and swallowed so that the client below is still shut down.
                LOG.warn("Error closing Redis connection: {}", e.getMessage());
            }
        }
        AbstractRedisClient cl = client;
        if (cl != null) {
            client = null;
            try {
                // Shuts down with no quiet period and waits at most two seconds for the client's
                // resources to be released.
                cl.shutdown(Duration.ZERO, Duration.ofSeconds(2));
            } catch (RuntimeException e) {
                LOG.warn("Error shutting down Redis client: {}", e.getMessage());
            }
        }
    }
}
