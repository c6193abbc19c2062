/*
 * Publishes messages to RabbitMQ over one connection and a fixed-size queue of channels, all built
 * by connect from the config. connect must succeed before declareExchange, publish or publishBatch
 * can run. Each of those checks the closed and connected flags, borrows a channel, makes its AMQP
 * calls, maps any failure to a terminal or transient exception and returns the channel to the
 * queue. With the mandatory flag set, returned messages are counted and, when a DLX is configured,
 * republished on a separate channel. close and a failed channel setup both use shutdownQuietly,
 * which closes everything and clears the shared fields so that isConnected reports false.
 */
package com.cydato.connect.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Production {@link RabbitMqClientAdapter} backed by the official RabbitMQ
 * Java Client.
 *
 * <p>Owns a single {@link Connection} with a small pool of AMQP channels
 * for parallel publishing. Publisher confirms and the {@code mandatory}
 * flag are both set from the config.
 *
 * <h3>Error classification</h3>
 * <ul>
 *   <li>Transient: timeouts, I/O errors and any other publish or declare
 *       failure not listed below.</li>
 *   <li>Terminal: channel close with AMQP 403, 404, 405 or 406, connection
 *       close with AMQP 403, 530 or 540, and unsupported exchange types.</li>
 *   <li>Failures while connecting, including
 *       {@link PossibleAuthenticationFailureException}, raise
 *       {@link RabbitMqClientAdapter.RabbitMqConnectException}.</li>
 * </ul>
 *
 * <p>Thread-safe: channels are pooled by {@link ArrayBlockingQueue} so
 * concurrent {@code publish} calls borrow a channel, execute, and
 * release. A channel found closed is re-created on its next borrow.
 */
public final class DefaultRabbitMqClientAdapter implements RabbitMqClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRabbitMqClientAdapter.class);

    private static final int DLX_CHANNEL_INDEX = 0;

    /**
     * Set only after every channel has been allocated, and cleared by shutdownQuietly, so
     * ensureConnected rejects calls made while connect is still part-way through.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * One-way flag: once close sets it, connect and every operation throw IllegalStateException,
     * and no reconnect is possible.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Shared by the return listeners of all pool channels, including channels re-created later, so
     * the count covers the whole adapter.
     */
    private final AtomicLong returnedCount = new AtomicLong(0);

    /**
     * Written by connect and shutdownQuietly and read without locks by publishing threads and by
     * return-listener callbacks on client threads, hence volatile.
     */
    private volatile RabbitMqConnectorConfig config;
    private volatile Connection connection;
    private volatile BlockingQueue<Channel> channelPool;
    private volatile Channel dlxChannel;
    /**
     * Copied from the config once the pool is built; borrowChannel reads it so that re-created
     * channels get the same confirm mode as the originals.
     */
    private volatile boolean confirmsEnabled;

    @Override
    public void connect(RabbitMqConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        // closed is checked before connected, so a closed adapter can never be reconnected; a
        // second connect on a live adapter returns at once and its new config is ignored.
        if (closed.get()) {
            throw new IllegalStateException("DefaultRabbitMqClientAdapter has been closed");
        }
        if (connected.get()) {
            return;
        }
        // Stored before any channel exists, because return listeners and later publish calls read
        // config through this field.
        this.config = config;

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.host());
        factory.setPort(config.port());
        factory.setVirtualHost(config.virtualHost());
        factory.setUsername(config.username());
        factory.setPassword(config.password());
        // Duration millis is a long but the factory takes an int, so the value is clamped: a
        // 30-day timeout of 2,592,000,000 ms becomes 2,147,483,647 instead of wrapping to a
        // negative number.
        factory.setConnectionTimeout((int) Math.min(Integer.MAX_VALUE, config.connectTimeout().toMillis()));
        factory.setHandshakeTimeout((int) Math.min(Integer.MAX_VALUE, config.handshakeTimeout().toMillis()));
        factory.setRequestedHeartbeat(config.heartbeatSeconds());
        factory.setAutomaticRecoveryEnabled(config.autoRecovery());
        // Topology recovery follows the same switch, so the two are always on or off together.
        factory.setTopologyRecoveryEnabled(config.autoRecovery());

        if (config.sslEnabled()) {
            try {
                SSLContext sslContext = buildSslContext(config);
                factory.useSslProtocol(sslContext);
                // Hostname verification is added only when sslVerifyPeer is set; the certificate
                // chain is still checked by the trust managers from buildSslContext.
                if (config.sslVerifyPeer()) {
                    factory.enableHostnameVerification();
                }
            } catch (Exception e) {
                // Any TLS setup error, including a missing store file reported by loadKeyStore,
                // surfaces as a connect exception; messages use redactedUri rather than the raw
                // URI.
                throw new RabbitMqConnectException(
                        "Failed to configure TLS for RabbitMQ at " + config.redactedUri() + ": " + e.getMessage(), e);
            }
        }

        try {
            this.connection = factory.newConnection("streamflow-rabbitmq-sink");
        } catch (PossibleAuthenticationFailureException e) {
            throw new RabbitMqConnectException(
                    "Authentication failed for RabbitMQ at " + config.redactedUri() + ": " + e.getMessage(), e);
        } catch (IOException | TimeoutException e) {
            throw new RabbitMqConnectException(
                    "Cannot connect to RabbitMQ at " + config.redactedUri() + ": " + e.getMessage(), e);
        }

        try {
            // A zero or negative channelPoolSize still yields one channel, e.g. 0 becomes 1.
            int poolSize = Math.max(1, config.channelPoolSize());
            // Capacity equals the number of channels created, so every channel handed back by
            // releaseChannel has a free slot.
            BlockingQueue<Channel> pool = new ArrayBlockingQueue<>(poolSize);
            for (int i = 0; i < poolSize; i++) {
                Channel ch = connection.createChannel();
                if (config.publisherConfirms()) {
                    // Confirm mode is set per channel, so every publishing channel needs it;
                    // borrowChannel repeats this step for re-created channels.
                    ch.confirmSelect();
                }
                if (config.mandatory()) {
                    // Each channel gets its own listener instance, but all of them update the same
                    // returnedCount.
                    ch.addReturnListener(buildReturnListener());
                }
                pool.add(ch);
            }
            this.channelPool = pool;
            this.confirmsEnabled = config.publisherConfirms();

            // Reserve a dedicated channel for DLX republishing so it doesn't
            // interfere with the main pool under backpressure.
            if (config.hasDlx() && config.mandatory()) {
                // Created only when a DLX is configured and mandatory is on, since only mandatory
                // publishes can be returned; this channel has no return listener of its own.
                this.dlxChannel = connection.createChannel();
                if (config.publisherConfirms()) {
                    this.dlxChannel.confirmSelect();
                }
            }

            // Set last, so ensureConnected keeps rejecting calls until the pool and the DLX
            // channel both exist.
            this.connected.set(true);
            LOG.info("Connected to RabbitMQ at {} (pool={}, confirms={}, mandatory={}, DLX={})",
                    config.redactedUri(), poolSize, confirmsEnabled,
                    config.mandatory(), config.hasDlx() ? config.dlxExchange() : "(none)");
        } catch (Exception e) {
            // Closes the channels created so far and the connection, leaving connected false and
            // closed unset, so connect can be called again.
            shutdownQuietly();
            throw new RabbitMqConnectException(
                    "Failed to allocate channels on RabbitMQ at " + config.redactedUri() + ": " + e.getMessage(), e);
        }
    }

    private ReturnListener buildReturnListener() {
        // Invoked on a client thread whenever the broker returns a mandatory publish that no queue
        // accepted.
        return (replyCode, replyText, exchange, routingKey, properties, body) -> {
            returnedCount.incrementAndGet();
            LOG.warn("RabbitMQ returned unroutable message: replyCode={} replyText='{}' " +
                            "exchange='{}' routingKey='{}'",
                    replyCode, replyText, exchange, routingKey);
            if (config != null && config.hasDlx()) {
                // A null or blank DLX key keeps the original key: a message returned with
                // routingKey "orders.eu" and no DLX key is republished to dlxExchange as
                // "orders.eu".
                String dlxKey = (config.dlxRoutingKey() == null || config.dlxRoutingKey().isBlank())
                        ? routingKey : config.dlxRoutingKey();
                try {
                    if (dlxChannel != null && dlxChannel.isOpen()) {
                        // Listeners on several pool channels can fire at once, and all of them
                        // publish through this one channel, so publishes on it are serialised.
                        synchronized (dlxChannel) {
                            // The republish is not mandatory and waits for no confirm; a failure
                            // here is only logged and never reaches the caller of publish.
                            dlxChannel.basicPublish(config.dlxExchange(), dlxKey, properties, body);
                        }
                    } else {
                        // The message has already been counted in returnedCount even though it is
                        // dropped here.
                        LOG.error("DLX channel unavailable — dropping returned message " +
                                "exchange='{}' routingKey='{}'", exchange, routingKey);
                    }
                } catch (IOException e) {
                    LOG.error("Failed to republish returned message to DLX '{}': {}",
                            config.dlxExchange(), e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public void declareExchange(String exchange, String type, boolean durable, boolean autoDelete) {
        ensureConnected();
        // Runs after ensureConnected, so a disconnected adapter still throws even for a blank name
        // such as the default exchange "".
        if (exchange == null || exchange.isBlank()) {
            return;
        }
        BuiltinExchangeType exchangeType;
        try {
            // Matched case-insensitively against the enum names: "topic" becomes TOPIC.
            exchangeType = BuiltinExchangeType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Retrying cannot fix an unknown type, so it is terminal; no channel has been borrowed
            // yet, so there is nothing to release.
            throw new RabbitMqTerminalException("Unsupported exchange type: " + type, e);
        }
        Channel ch = borrowChannel();
        try {
            ch.exchangeDeclare(exchange, exchangeType, durable, autoDelete, null);
        } catch (IOException e) {
            throw classifyException("exchange.declare", e);
        } finally {
            // The channel is released even on failure; a declare that makes the broker close the
            // channel, such as 406 for mismatched properties, hands back a closed channel that
            // borrowChannel replaces.
            releaseChannel(ch);
        }
    }

    @Override
    public void publish(RabbitMqMessage message) {
        ensureConnected();
        Objects.requireNonNull(message, "message");
        Channel ch = borrowChannel();
        try {
            doPublish(ch, message);
            if (confirmsEnabled) {
                // Waits for every outstanding publish on this channel. On nack or timeout the
                // client closes the channel, so borrowChannel re-creates it on its next borrow.
                ch.waitForConfirmsOrDie(config.confirmTimeout().toMillis());
            }
        } catch (IOException | InterruptedException | TimeoutException | ShutdownSignalException e) {
            // Restores the interrupt flag before the exception is converted, so callers can still
            // see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // ShutdownSignalException is unchecked; it is listed so that a broker-closed channel
            // reaches classifyException and its reply code decides the outcome.
            throw classifyException("basic.publish", e);
        } finally {
            releaseChannel(ch);
        }
    }

    @Override
    public void publishBatch(List<RabbitMqMessage> messages) {
        ensureConnected();
        // A null or empty batch returns before any channel is borrowed, so the broker is never
        // contacted.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        Channel ch = borrowChannel();
        try {
            // All messages go on one channel so that a single confirm wait covers the batch; if
            // one fails part-way, earlier ones may already be published while the whole batch is
            // reported as failed.
            for (RabbitMqMessage m : messages) {
                doPublish(ch, m);
            }
            if (confirmsEnabled) {
                // The confirm timeout applies to the whole batch, not to each message.
                ch.waitForConfirmsOrDie(config.confirmTimeout().toMillis());
            }
        } catch (IOException | InterruptedException | TimeoutException | ShutdownSignalException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw classifyException("basic.publish batch", e);
        } finally {
            releaseChannel(ch);
        }
    }

    private void doPublish(Channel ch, RabbitMqMessage m) throws IOException {
        // contentType and deliveryMode are always set; messageId is added only when non-empty and
        // headers only when the map has entries.
        AMQP.BasicProperties.Builder props = new AMQP.BasicProperties.Builder()
                .contentType(m.contentType())
                .deliveryMode(m.deliveryMode());
        if (m.messageId() != null && !m.messageId().isEmpty()) {
            props.messageId(m.messageId());
        }
        if (!m.headers().isEmpty()) {
            props.headers(m.headers());
        }
        // The mandatory flag comes from the config, not from the message; returns arrive at the
        // listener registered on this same channel.
        ch.basicPublish(
                m.exchange(),
                m.routingKey(),
                config.mandatory(),
                props.build(),
                m.body());
    }

    @Override
    public boolean isConnected() {
        Connection c = this.connection;
        // The flag alone is not enough, because the connection can drop after connect succeeds;
        // isOpen reflects its current state.
        return connected.get() && c != null && c.isOpen();
    }

    @Override
    public long returnedCount() {
        return returnedCount.get();
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call shut down; concurrent or repeated calls return
        // without doing anything.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        shutdownQuietly();
    }

    // ------------------------------------------------------------------ //
    // Internals
    // ------------------------------------------------------------------ //

    private void ensureConnected() {
        // Checked first, so a closed adapter reports IllegalStateException rather than a
        // not-connected error.
        if (closed.get()) {
            throw new IllegalStateException("DefaultRabbitMqClientAdapter is closed");
        }
        if (!isConnected()) {
            throw new RabbitMqConnectException("RabbitMQ client is not connected");
        }
    }

    private Channel borrowChannel() {
        BlockingQueue<Channel> pool = this.channelPool;
        if (pool == null) {
            throw new RabbitMqConnectException("Channel pool not initialised");
        }
        try {
            // The wait reuses confirmTimeout: with 5 s configured and every channel held by other
            // callers, the caller gets a transient exception after 5000 ms.
            Channel ch = pool.poll(config.confirmTimeout().toMillis(), TimeUnit.MILLISECONDS);
            if (ch == null) {
                throw new RabbitMqTransientException(
                        "Timed out waiting for an AMQP channel from the pool after "
                                + config.confirmTimeout().toMillis() + " ms");
            }
            if (ch.isOpen()) {
                return ch;
            }
            // Channel was closed (e.g. by an earlier 406 PRECONDITION_FAILED).
            // Re-create to keep the pool healthy.
            try {
                // The closed channel is replaced, not reopened; the new one gets the same confirm
                // and return-listener setup as in connect, and releaseChannel later puts it into
                // the slot the old one held.
                Channel fresh = connection.createChannel();
                if (confirmsEnabled) {
                    fresh.confirmSelect();
                }
                if (config.mandatory()) {
                    fresh.addReturnListener(buildReturnListener());
                }
                return fresh;
            } catch (IOException e) {
                throw new RabbitMqTransientException("Failed to re-create closed AMQP channel", e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RabbitMqTransientException("Interrupted while borrowing AMQP channel", e);
        }
    }

    private void releaseChannel(Channel ch) {
        // After shutdownQuietly has nulled the pool, a channel still held by a caller is simply
        // dropped.
        if (ch == null || channelPool == null) {
            return;
        }
        try {
            if (ch.isOpen()) {
                // offer never blocks; it returns false if the queue is already full.
                channelPool.offer(ch);
            } else {
                // Keeps the slot; borrowChannel re-creates the closed channel when it is next taken.
                channelPool.offer(ch);
                LOG.debug("Returned closed AMQP channel to pool for re-creation (pool now {} entries)",
                        channelPool.size());
            }
        } catch (Exception e) {
            LOG.warn("Failed to release channel back to pool: {}", e.getMessage());
        }
    }

    private RuntimeException classifyException(String operation, Throwable e) {
        // The shutdown signal is checked first because it carries the broker reply code:
        // publishing to a missing exchange closes the channel with 404 and becomes terminal.
        ShutdownSignalException shutdown = findShutdownSignal(e);
        if (shutdown != null) {
            if (shutdown.getReason() instanceof AMQP.Channel.Close channelClose) {
                int code = channelClose.getReplyCode();
                // These are the AMQP channel-level codes ACCESS_REFUSED, NOT_FOUND,
                // RESOURCE_LOCKED and PRECONDITION_FAILED.
                if (code == 403 || code == 404 || code == 405 || code == 406) {
                    return new RabbitMqTerminalException(
                            operation + " failed: AMQP " + code + " " + channelClose.getReplyText(), e);
                }
            }
            if (shutdown.getReason() instanceof AMQP.Connection.Close connectionClose) {
                int code = connectionClose.getReplyCode();
                // These are the connection-level codes ACCESS_REFUSED, NOT_ALLOWED and
                // NOT_IMPLEMENTED; any other close code falls through to transient.
                if (code == 403 || code == 530 || code == 540) {
                    return new RabbitMqTerminalException(
                            operation + " failed: AMQP " + code + " " + connectionClose.getReplyText(), e);
                }
            }
        }
        // Only a top-level TimeoutException is matched, such as the one thrown by
        // waitForConfirmsOrDie.
        if (e instanceof TimeoutException) {
            return new RabbitMqTransientException(operation + " timed out: " + e.getMessage(), e);
        }
        // Everything else is treated as transient.
        return new RabbitMqTransientException(operation + " failed: " + e.getMessage(), e);
    }

    private static ShutdownSignalException findShutdownSignal(Throwable t) {
        Throwable cur = t;
        // Looks at the exception and at most seven causes; the limit also ends the walk if a cause
        // chain loops.
        for (int i = 0; cur != null && i < 8; i++, cur = cur.getCause()) {
            if (cur instanceof ShutdownSignalException sse) {
                return sse;
            }
        }
        return null;
    }

    /**
     * Each step catches its own errors, so one failed close does not skip the rest; only channels
     * sitting in the queue are closed here, while borrowed ones close along with the connection.
     */
    private void shutdownQuietly() {
        BlockingQueue<Channel> pool = this.channelPool;
        if (pool != null) {
            for (Channel ch : pool) {
                try {
                    if (ch.isOpen()) {
                        ch.close();
                    }
                } catch (Exception e) {
                    LOG.debug("Suppressed during channel close: {}", e.getMessage());
                }
            }
            pool.clear();
        }
        Channel dlx = this.dlxChannel;
        if (dlx != null) {
            try {
                if (dlx.isOpen()) {
                    dlx.close();
                }
            } catch (Exception e) {
                LOG.debug("Suppressed during DLX channel close: {}", e.getMessage());
            }
        }
        Connection c = this.connection;
        if (c != null) {
            try {
                if (c.isOpen()) {
                    c.close();
                }
            } catch (Exception e) {
                LOG.debug("Suppressed during connection close: {}", e.getMessage());
            }
        }
        // Clearing the fields makes isConnected false and makes late releaseChannel calls drop
        // their channels.
        this.channelPool = null;
        this.dlxChannel = null;
        this.connection = null;
        this.connected.set(false);
    }

    // ---- TLS plumbing ---- //

    private static javax.net.ssl.SSLContext buildSslContext(RabbitMqConnectorConfig config) throws Exception {
        javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
        javax.net.ssl.TrustManager[] trustManagers = buildTrustManagers(config);
        javax.net.ssl.KeyManager[] keyManagers = buildKeyManagers(config);
        // Null manager arrays make JSSE use its defaults: the platform trust store and no client
        // key.
        ctx.init(keyManagers, trustManagers, new java.security.SecureRandom());
        return ctx;
    }

    private static javax.net.ssl.TrustManager[] buildTrustManagers(RabbitMqConnectorConfig config) throws Exception {
        if (config.truststorePath() == null || config.truststorePath().isBlank()) {
            return null; // platform-default trust store
        }
        java.security.KeyStore trustStore = loadKeyStore(config.truststorePath(), config.truststorePassword());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return tmf.getTrustManagers();
    }

    private static javax.net.ssl.KeyManager[] buildKeyManagers(RabbitMqConnectorConfig config) throws Exception {
        if (config.keystorePath() == null || config.keystorePath().isBlank()) {
            return null; // no client-cert auth
        }
        java.security.KeyStore keyStore = loadKeyStore(config.keystorePath(), config.keystorePassword());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory
                .getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        // The keystore password is used both to open the store and to unlock the keys inside it.
        char[] pwd = config.keystorePassword() == null ? new char[0] : config.keystorePassword().toCharArray();
        kmf.init(keyStore, pwd);
        return kmf.getKeyManagers();
    }

    private static java.security.KeyStore loadKeyStore(String path, String password) throws Exception {
        // The type is picked by file extension: "client.p12" or "CLIENT.PFX" gives PKCS12 and
        // anything else JKS; if that type is not available, the platform default type is used.
        String type = path.toLowerCase().endsWith(".p12") || path.toLowerCase().endsWith(".pfx")
                ? "PKCS12" : "JKS";
        java.security.KeyStore ks;
        try {
            ks = java.security.KeyStore.getInstance(type);
        } catch (java.security.KeyStoreException e) {
            ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        }
        Path p = Path.of(path);
        // Checked up front to give a clear message; connect's TLS handler then wraps this
        // exception again.
        if (!Files.exists(p)) {
            throw new RabbitMqConnectException("Truststore / keystore file not found: " + path);
        }
        try (java.io.InputStream is = Files.newInputStream(p)) {
            // A null password becomes an empty char array rather than null.
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            ks.load(is, pwd);
        }
        return ks;
    }

    /** Exposes the underlying AMQP connection. */
    public com.rabbitmq.client.Connection underlyingConnection() {
        // Null before connect and after close or a failed connect.
        return connection;
    }
}
