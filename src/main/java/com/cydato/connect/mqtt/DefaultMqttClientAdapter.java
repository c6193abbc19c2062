/*
 * Speaks MQTT 3.1.1 directly over a TCP socket, with optional TLS layered on top. connect parses
 * the broker URL, opens the socket, writes CONNECT and checks CONNACK, then starts a virtual
 * thread that sends PINGREQ at the keep-alive interval. The first subscribe reads up to the SUBACK
 * on the calling thread and then starts a virtual reader thread, which decodes inbound packets,
 * acknowledges QoS 1 and 2 deliveries and hands each PUBLISH to the registered callback. After
 * CONNECT, every outbound packet goes through synchronized send methods, because caller threads,
 * the ping thread and the reader thread share one output stream. The connected flag is the shared
 * shutdown signal: whoever flips it to false first closes the socket, which ends both background
 * loops.
 */
package com.cydato.connect.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default MQTT client adapter using a pure-Java MQTT 3.1.1 implementation over a plain socket.
 *
 * <p>Incoming messages are read on a virtual thread started when subscribing.</p>
 *
 * <p>Implements core MQTT 3.1.1 packet handling: CONNECT, PUBLISH, SUBSCRIBE,
 * UNSUBSCRIBE, DISCONNECT.</p>
 */
public class DefaultMqttClientAdapter implements MqttClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultMqttClientAdapter.class);

    /**
     * The socket, its streams and the thread handles are volatile because connect and subscribe
     * write them while background threads and disconnect read them from other threads.
     */
    private volatile Socket socket;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private volatile Consumer<MqttMessage> messageCallback;
    private volatile Thread readerThread;
    private volatile Thread pingThread;
    /**
     * Set true only after an accepted CONNACK, and cleared with getAndSet so exactly one of
     * disconnect, reader end-of-stream or reader error performs the close.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Shared identifier counter for SUBSCRIBE, UNSUBSCRIBE and QoS>0 PUBLISH; each update wraps
     * 65535 back to 1, so an identifier is never 0.
     */
    private final AtomicInteger packetId = new AtomicInteger(1);
    private final List<String> subscribedTopics = new CopyOnWriteArrayList<>();
    /**
     * Kept so pingLoop can read the keep-alive interval after connect returns.
     */
    private volatile MqttConnectorConfig config;

    @Override
    public void connect(MqttConnectorConfig config) {
        Objects.requireNonNull(config, "config must not be null");
        this.config = config;
        try {
            BrokerEndpoint endpoint = parseEndpoint(config.brokerUrl());
            String host = endpoint.host();
            int port = endpoint.port();

            Socket opened = openSocket(host, port, config);
            // Wraps only when the scheme asks for TLS and openSocket did not already return an
            // SSLSocket, so an override that supplies its own TLS socket is not wrapped twice.
            if (endpoint.tlsHinted() && !(opened instanceof SSLSocket)) {
                opened = wrapTls(opened, host, port);
            }
            socket = opened;
            // Disabling Nagle sends small control packets such as PINGREQ and acks without
            // batching delay.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // send CONNECT
            sendConnect(config);

            // read CONNACK
            int connackByte = inputStream.read();
            // 0x20 is the CONNACK fixed header; any other first byte, including -1 at end of
            // stream, fails the connect.
            if (connackByte != 0x20) {
                throw new MqttConnectException("Expected CONNACK, got packet type: " + connackByte);
            }
            // The remaining length is read as a single byte, which covers CONNACK's two-byte body;
            // byte 1 of that body is the return code, and 0 means accepted.
            int remainingLength = inputStream.read();
            byte[] connackPayload = inputStream.readNBytes(remainingLength);
            if (connackPayload.length >= 2 && connackPayload[1] != 0) {
                throw new MqttConnectException("CONNACK return code: " + connackPayload[1]);
            }

            // Marked connected only now, so requireConnected rejects subscribe and publish until
            // the broker has accepted the session.
            connected.set(true);
            // A PINGREQ every keep-alive interval keeps the broker from dropping an idle client.
            if (config.keepAliveSeconds() > 0) {
                pingThread = Thread.ofVirtual().name("mqtt-ping").start(this::pingLoop);
            }
            LOG.info("Connected to MQTT broker at {}:{} (clientId={})", host, port, config.clientId());

        } catch (MqttConnectException e) {
            // Connect failures that already carry a precise message pass through unwrapped;
            // everything else (I/O, TLS, URL parsing) is wrapped once below.
            throw e;
        } catch (Exception e) {
            throw new MqttConnectException("Failed to connect to MQTT broker: " + e.getMessage(), e);
        }
    }

    @Override
    public void subscribe(List<String> topics, int qos, Consumer<MqttMessage> callback) {
        requireConnected();
        // One callback serves all subscriptions: each call replaces the previous callback for
        // every topic.
        this.messageCallback = callback;
        this.subscribedTopics.addAll(topics);
        try {
            sendSubscribe(topics, qos);
            Thread reader = readerThread;
            // Before the reader thread exists, nothing else consumes input, so this thread must
            // drain the reply itself; once the reader runs, the SUBACK arrives there and its
            // default branch skips it.
            if (reader == null || !reader.isAlive()) {
                // read up to the SUBACK: the PUBACK of an earlier QoS 1 publish or a PINGRESP may come first
                int packet;
                do {
                    // Each skipped packet is consumed whole using its decoded remaining length, so
                    // the next read lands on a packet header.
                    packet = inputStream.read();
                    inputStream.readNBytes(readRemainingLength());
                } while ((packet & 0xF0) != 0x90);
                // start reader loop
                readerThread = Thread.ofVirtual().name("mqtt-reader").start(this::readLoop);
            }
            LOG.info("Subscribed to {} topics with QoS {}", topics.size(), qos);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to subscribe: " + e.getMessage(), e);
        }
    }

    @Override
    public void unsubscribe(List<String> topics) {
        requireConnected();
        // The local list changes before sending, and a send failure is only logged, so unsubscribe
        // throws only from the connected check.
        subscribedTopics.removeAll(topics);
        try {
            sendUnsubscribe(topics);
        } catch (Exception e) {
            LOG.warn("Failed to unsubscribe: {}", e.getMessage());
        }
    }

    @Override
    public void publish(MqttMessage message) {
        requireConnected();
        try {
            sendPublish(message);
        } catch (Exception e) {
            // Any encoding or socket failure is reported with the topic name, and the message is
            // not retried.
            throw new MqttPublishException(
                    "Failed to publish to topic '" + message.topic() + "': " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected() {
        return connected.get() && socket != null && !socket.isClosed();
    }

    @Override
    public void disconnect() {
        // getAndSet makes disconnect idempotent: only the first call sends DISCONNECT and closes,
        // and none does if the reader already lost the connection; clearing the flag first also
        // tells the background loops their exceptions are expected.
        if (!connected.getAndSet(false)) {
            return;
        }
        try {
            if (outputStream != null) {
                // DISCONNECT packet
                outputStream.write(new byte[]{(byte) 0xE0, 0x00});
                outputStream.flush();
            }
        } catch (Exception e) {
            // A failed DISCONNECT write does not stop the socket from being closed below.
            LOG.debug("Error sending DISCONNECT: {}", e.getMessage());
        }
        closeSocket();
    }

    @Override
    public void close() {
        // Takes the same idempotent path as disconnect, so closing after an explicit disconnect
        // does nothing.
        disconnect();
    }

    // --- MQTT 3.1.1 packet encoding ---

    private void sendConnect(MqttConnectorConfig cfg) throws IOException {
        // The body is built in memory first because the fixed header's remaining length must be
        // known before anything is written; this method is not synchronized since it runs inside
        // connect before any background thread can write.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        // Protocol name
        byte[] protocolName = {0x00, 0x04, 'M', 'Q', 'T', 'T'};
        payload.write(protocolName);

        // Protocol level (3.1.1 = 4)
        payload.write(0x04);

        // Connect flags
        int flags = 0x02; // clean session
        if (cfg.hasCredentials()) {
            flags |= 0x80; // username
            if (cfg.password() != null) {
                flags |= 0x40; // password
            }
        }
        if (cfg.hasLastWill()) {
            flags |= 0x04; // will flag
            // Will QoS occupies bits 3-4. Example with a password, will QoS 1 and a retained will:
            // 0x02|0x80|0x40|0x04|0x08|0x20 = 0xEE.
            flags |= (cfg.lwtQos() << 3);
            if (cfg.lwtRetained()) {
                flags |= 0x20;
            }
        }
        payload.write(flags);

        // Keep alive
        payload.write((cfg.keepAliveSeconds() >> 8) & 0xFF);
        // Keep-alive is a big-endian 16-bit count of seconds, so 60 gives 0x00 0x3C; a value of 0
        // also means no ping thread is started.
        payload.write(cfg.keepAliveSeconds() & 0xFF);

        // Client ID
        writeUtf8String(payload, cfg.clientId());

        // Last Will
        if (cfg.hasLastWill()) {
            // Payload fields follow the order the flags announce: client ID, will topic, will
            // message, username, password, each length-prefixed by writeUtf8String.
            writeUtf8String(payload, cfg.lwtTopic());
            writeUtf8String(payload, cfg.lwtPayload());
        }

        // Credentials
        if (cfg.hasCredentials()) {
            writeUtf8String(payload, cfg.username());
            if (cfg.password() != null) {
                writeUtf8String(payload, cfg.password());
            }
        }

        byte[] data = payload.toByteArray();
        // The fixed header byte is followed by the variable-length remaining length; for example,
        // a 300-byte body is announced as 0xAC 0x02.
        outputStream.write(0x10); // CONNECT packet type
        writeRemainingLength(outputStream, data.length);
        outputStream.write(data);
        outputStream.flush();
    }

    /**
     * Synchronized, like every send after CONNECT, so a packet from one thread is never
     * interleaved with bytes from another on the shared stream.
     */
    private synchronized void sendSubscribe(List<String> topics, int qos) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int pid = packetId.getAndUpdate(id -> id >= 0xFFFF ? 1 : id + 1);
        payload.write((pid >> 8) & 0xFF);
        payload.write(pid & 0xFF);
        for (String topic : topics) {
            writeUtf8String(payload, topic);
            // The same requested QoS byte follows every topic filter.
            payload.write(qos);
        }
        byte[] data = payload.toByteArray();
        outputStream.write(0x82); // SUBSCRIBE packet type (with required reserved flags 0010)
        writeRemainingLength(outputStream, data.length);
        outputStream.write(data);
        outputStream.flush();
    }

    private synchronized void sendUnsubscribe(List<String> topics) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int pid = packetId.getAndUpdate(id -> id >= 0xFFFF ? 1 : id + 1);
        payload.write((pid >> 8) & 0xFF);
        payload.write(pid & 0xFF);
        for (String topic : topics) {
            writeUtf8String(payload, topic);
        }
        byte[] data = payload.toByteArray();
        // 0xA2 is UNSUBSCRIBE with reserved flag bits 0010; its body is the packet identifier
        // followed by length-prefixed filters, with no QoS bytes.
        outputStream.write(0xA2);
        writeRemainingLength(outputStream, data.length);
        outputStream.write(data);
        outputStream.flush();
    }

    private synchronized void sendPublish(MqttMessage message) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeUtf8String(payload, message.topic());
        // QoS 0 messages carry no packet identifier and do not consume one from the counter.
        int pid = 0;
        if (message.qos() > 0) {
            pid = packetId.getAndUpdate(id -> id >= 0xFFFF ? 1 : id + 1);
            payload.write((pid >> 8) & 0xFF);
            payload.write(pid & 0xFF);
        }
        payload.write(message.payload());

        byte[] data = payload.toByteArray();
        // The packet type sits in the high nibble, QoS in bits 1-2 and retain in bit 0; QoS 1
        // retained gives 0x33.
        int firstByte = 0x30 | (message.qos() << 1);
        if (message.retained()) {
            firstByte |= 0x01;
        }
        outputStream.write(firstByte);
        writeRemainingLength(outputStream, data.length);
        outputStream.write(data);
        outputStream.flush();

        if (message.qos() == 1) {
            // simplified: don't wait for PUBACK in this adapter
        }
    }

    private synchronized void sendPingReq() throws IOException {
        outputStream.write(new byte[]{(byte) 0xC0, 0x00});
        outputStream.flush();
    }

    /**
     * Writes the fixed four-byte ack form (type byte, remaining length 2, big-endian identifier),
     * which the reader thread uses for PUBACK 0x40, PUBREC 0x50 and PUBCOMP 0x70.
     */
    private synchronized void sendAck(int packetType, int msgId) throws IOException {
        outputStream.write(new byte[]{(byte) packetType, 0x02, (byte) ((msgId >> 8) & 0xFF), (byte) (msgId & 0xFF)});
        outputStream.flush();
    }

    private void pingLoop() {
        try {
            while (connected.get() && !socket.isClosed()) {
                // Sleeps a full interval before each PINGREQ, so 30 s becomes 30000 ms; the long
                // multiplier keeps large intervals from overflowing int.
                Thread.sleep(config.keepAliveSeconds() * 1000L);
                sendPingReq();
            }
        } catch (InterruptedException e) {
            // disconnected
        } catch (Exception e) {
            // Interruption from closeSocket ends the loop quietly; a write failure is warned about
            // only while the adapter still believes it is connected.
            if (connected.get()) {
                LOG.warn("MQTT keep-alive error: {}", e.getMessage());
            }
        }
    }

    // --- MQTT 3.1.1 packet reading ---

    private void readLoop() {
        try {
            // Loops until the flag is cleared or the socket closes; closeSocket closing the stream
            // ends a blocked read, which lands in the catch below.
            while (connected.get() && !socket.isClosed()) {
                int firstByte = inputStream.read();
                // -1 means the broker closed the connection, and getAndSet keeps this close from
                // racing a concurrent disconnect.
                if (firstByte == -1) {
                    if (connected.getAndSet(false)) {
                        closeSocket();
                    }
                    break;
                }
                // The high nibble of the fixed header is the packet type: 3 PUBLISH, 6 PUBREL, 13
                // PINGRESP.
                int packetType = (firstByte >> 4) & 0x0F;
                int remainingLength = readRemainingLength();

                switch (packetType) {
                    case 3 -> {
                        // PUBLISH
                        boolean retain = (firstByte & 0x01) != 0;
                        int qos = (firstByte >> 1) & 0x03;

                        byte[] data = inputStream.readNBytes(remainingLength);
                        // Trace for topic "a/b" at QoS 1: bytes 0-1 give length 3, the topic spans
                        // bytes 2-4 and the identifier bytes 5-6, so the message payload starts at
                        // offset 7.
                        int topicLen = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                        String topic = new String(data, 2, topicLen, StandardCharsets.UTF_8);

                        int offset = 2 + topicLen;
                        int msgId = 0;
                        if (qos > 0) {
                            msgId = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                            offset += 2;

                            // send PUBACK for QoS 1, PUBREC for QoS 2
                            if (qos == 1) {
                                // The acknowledgement goes out before the callback runs, so
                                // callback time or failure does not hold back the ack.
                                sendAck(0x40, msgId);
                            } else if (qos == 2) {
                                sendAck(0x50, msgId);
                            }
                        }

                        byte[] msgPayload = new byte[data.length - offset];
                        System.arraycopy(data, offset, msgPayload, 0, msgPayload.length);

                        // Properties are always empty, and the timestamp is the local receive time
                        // rather than anything carried in the packet.
                        MqttMessage msg = new MqttMessage(topic, msgPayload, qos, retain, msgId, Map.of(), System.currentTimeMillis());
                        if (messageCallback != null) {
                            // Runtime exceptions from the callback are logged per message, so one
                            // failing message does not stop the reader.
                            try {
                                messageCallback.accept(msg);
                            } catch (RuntimeException e) {
                                LOG.warn("MQTT message callback error for topic '{}': {}", topic, e.getMessage());
                            }
                        }
                    }
                    case 6 -> {
                        // PUBREL: answer with PUBCOMP
                        byte[] data = inputStream.readNBytes(remainingLength);
                        // The PUBREL body is just the two-byte identifier that PUBCOMP echoes
                        // back.
                        int msgId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                        sendAck(0x70, msgId);
                    }
                    case 13 -> {
                        // PINGRESP
                        inputStream.readNBytes(remainingLength);
                    }
                    // Skipping exactly remainingLength bytes keeps the stream aligned on the next
                    // fixed header; this is also how SUBACK and UNSUBACK replies are drained once
                    // the reader runs.
                    default -> {
                        // consume any other packet
                        inputStream.readNBytes(remainingLength);
                    }
                }
            }
        } catch (Exception e) {
            // A read failure after disconnect has already cleared the flag is the expected close
            // and is not logged.
            if (connected.getAndSet(false)) {
                LOG.warn("MQTT reader loop error: {}", e.getMessage());
                closeSocket();
            }
        }
    }

    // --- Utility methods ---

    private int readRemainingLength() throws IOException {
        // Decodes the variable length seven bits per byte, least significant group first, with the
        // high bit meaning more bytes follow; for example, 0xC1 0x02 gives 65 + 2*128 = 321.
        int value = 0;
        int multiplier = 1;
        int b;
        do {
            b = inputStream.read();
            if (b == -1) {
                throw new IOException("Unexpected end of stream");
            }
            value += (b & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void writeRemainingLength(OutputStream out, int length) throws IOException {
        do {
            // Mirrors readRemainingLength; a length of 0 still writes one 0x00 byte because the
            // loop body runs once.
            int b = length & 0x7F;
            length >>= 7;
            if (length > 0) {
                b |= 0x80;
            }
            out.write(b);
        } while (length > 0);
    }

    private static void writeUtf8String(ByteArrayOutputStream out, String s) throws IOException {
        // The prefix is the UTF-8 byte count, not the char count, written as a big-endian 16-bit
        // value.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write((bytes.length >> 8) & 0xFF);
        out.write(bytes.length & 0xFF);
        out.write(bytes);
    }

    /**
     * Guard shared by subscribe, unsubscribe and publish.
     */
    private void requireConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("MQTT client is not connected");
        }
    }

    private void closeSocket() {
        // Interrupting wakes the ping thread from its sleep; each close below has its own try, so
        // one failure does not leave the others open.
        if (readerThread != null) {
            readerThread.interrupt();
        }
        if (pingThread != null) {
            pingThread.interrupt();
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a TCP socket to the broker. Subclasses can override to supply a different
     * socket factory (e.g. for TLS).
     *
     * @param host broker hostname
     * @param port broker port
     * @param cfg  MQTT configuration
     * @return connected socket
     */
    protected Socket openSocket(String host, int port, MqttConnectorConfig cfg) throws IOException {
        // The connect timeout comes from the config in milliseconds, and Socket.connect treats 0
        // as no timeout.
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), (int) cfg.connectionTimeout().toMillis());
        return s;
    }

    private static Socket wrapTls(Socket plain, String host, int port) throws IOException {
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose true makes closing the SSL socket also close the underlying plain socket,
            // so closeSocket needs only the outer one.
            SSLSocket ssl = (SSLSocket) factory.createSocket(plain, host, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // The HTTPS identification algorithm makes the handshake check the server certificate
            // against host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // Handshaking eagerly surfaces TLS failures inside connect rather than at the first
            // packet write.
            ssl.startHandshake();
            return ssl;
        } catch (IOException | RuntimeException e) {
            // On failure the plain socket is closed here because connect has not stored it yet;
            // the original exception then propagates.
            try {
                plain.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Extracts the host and port from an MQTT broker URL such as
     * {@code tcp://host:port}, {@code mqtt://host:port}, or
     * {@code ssl://host:port}.
     *
     * @param brokerUrl the broker URL
     * @return the parsed endpoint
     */
    static BrokerEndpoint parseEndpoint(String brokerUrl) {
        Objects.requireNonNull(brokerUrl, "brokerUrl must not be null");
        // Normalise to a parseable scheme
        String normalised = brokerUrl;
        boolean tls = false;
        int defaultPort = 1883;
        String lower = brokerUrl.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ssl://") || lower.startsWith("tls://") || lower.startsWith("mqtts://")) {
            tls = true;
            defaultPort = 8883;
            int schemeEnd = brokerUrl.indexOf("://");
            normalised = "http://" + brokerUrl.substring(schemeEnd + 3);
        } else if (lower.startsWith("tcp://") || lower.startsWith("mqtt://")) {
            int schemeEnd = brokerUrl.indexOf("://");
            normalised = "http://" + brokerUrl.substring(schemeEnd + 3);
        }
        URI uri = URI.create(normalised);
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Cannot parse broker URL: " + brokerUrl);
        }
        // URI reports -1 when no port is given, so any non-positive value picks the scheme
        // default.
        int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
        return new BrokerEndpoint(host, port, tls);
    }

    /**
     * Parsed MQTT broker endpoint.
     *
     * @param host       broker hostname
     * @param port       broker port
     * @param tlsHinted  whether the URL scheme hints at TLS
     */
    record BrokerEndpoint(String host, int port, boolean tlsHinted) {
    }
}
