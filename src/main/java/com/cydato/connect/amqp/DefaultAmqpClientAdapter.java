package com.cydato.connect.amqp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultAmqpClientAdapter implements AmqpClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultAmqpClientAdapter.class);

    // AMQP Protocol Header for version 0-9-1
    private static final byte[] AMQP_PROTOCOL_HEADER = {'A', 'M', 'Q', 'P', 0, 0, 9, 1};

    // AMQP Method IDs (class << 16 | method)
    private static final int CONNECTION_START     = 0x000A_000A; // class 10, method 10
    private static final int CONNECTION_START_OK  = 0x000A_000B;
    private static final int CONNECTION_TUNE      = 0x000A_001E;
    private static final int CONNECTION_TUNE_OK   = 0x000A_001F;
    private static final int CONNECTION_OPEN      = 0x000A_0028;
    private static final int CONNECTION_OPEN_OK   = 0x000A_0029;
    private static final int CONNECTION_CLOSE     = 0x000A_0032;
    private static final int CONNECTION_CLOSE_OK  = 0x000A_0033;
    private static final int CHANNEL_OPEN         = 0x0014_000A; // class 20
    private static final int CHANNEL_OPEN_OK      = 0x0014_000B;
    private static final int CHANNEL_CLOSE        = 0x0014_0028;
    private static final int CHANNEL_CLOSE_OK     = 0x0014_0029;
    private static final int EXCHANGE_DECLARE     = 0x0028_000A; // class 40
    private static final int EXCHANGE_DECLARE_OK  = 0x0028_000B;
    private static final int QUEUE_DECLARE        = 0x0032_000A; // class 50
    private static final int QUEUE_DECLARE_OK     = 0x0032_000B;
    private static final int QUEUE_BIND           = 0x0032_0014;
    private static final int QUEUE_BIND_OK        = 0x0032_0015;
    private static final int BASIC_QOS            = 0x003C_000A; // class 60
    private static final int BASIC_QOS_OK         = 0x003C_000B;
    private static final int BASIC_CONSUME        = 0x003C_0014;
    private static final int BASIC_CONSUME_OK     = 0x003C_0015;
    private static final int BASIC_CANCEL         = 0x003C_001E;
    private static final int BASIC_CANCEL_OK      = 0x003C_001F;
    private static final int BASIC_PUBLISH        = 0x003C_0028;
    private static final int BASIC_DELIVER        = 0x003C_003C;
    private static final int BASIC_ACK            = 0x003C_0050;
    private static final int BASIC_NACK           = 0x003C_0078;

    // Frame types
    private static final int FRAME_METHOD     = 1;
    private static final int FRAME_HEADER     = 2;
    private static final int FRAME_BODY       = 3;
    private static final int FRAME_HEARTBEAT  = 8;
    private static final int FRAME_END        = 0xCE;

    private static final short CHANNEL_ID = 1;

    // Close arguments: reply-code 200, empty reply-text, class-id 0, method-id 0
    private static final byte[] CLOSE_NORMAL = {0, (byte) 0xC8, 0, 0, 0, 0, 0};

    private volatile Socket socket;
    private volatile DataInputStream in;
    private volatile DataOutputStream out;
    private volatile Thread readerThread;
    // Once the reader thread runs it owns the input stream and hands every other method on here.
    private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicLong deliveryTagCounter = new AtomicLong(0);
    private volatile Consumer<AmqpMessage> deliverCallback;
    private volatile AmqpConnectorConfig config;

    @Override
    public void connect(AmqpConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        this.config = config;

        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.connect(
                    new InetSocketAddress(config.host(), config.port()),
                    (int) config.connectionTimeout().toMillis()
            );

            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            // Send protocol header
            out.write(AMQP_PROTOCOL_HEADER);
            out.flush();

            // Read Connection.Start
            readAndExpectMethod(CONNECTION_START);

            // Send Connection.StartOk
            sendConnectionStartOk(config.username(), config.password());

            // Read Connection.Tune
            readAndExpectMethod(CONNECTION_TUNE);

            // Send Connection.TuneOk
            sendConnectionTuneOk();

            // Send Connection.Open
            sendConnectionOpen(config.virtualHost());

            // Read Connection.OpenOk
            readAndExpectMethod(CONNECTION_OPEN_OK);

            // Open channel 1
            sendMethod(CHANNEL_OPEN, CHANNEL_ID, new byte[]{0}); // reserved-1: empty short string
            readAndExpectMethod(CHANNEL_OPEN_OK);

            connected.set(true);
            LOG.info("Connected to AMQP broker at {}:{} vhost='{}'",
                    config.host(), config.port(), config.virtualHost());

        } catch (AmqpClientAdapter.AmqpConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpConnectException(
                    "Failed to connect to AMQP broker: " + e.getMessage(), e);
        }
    }

    @Override
    public void declareExchange(String exchange, String type, boolean durable, boolean autoDelete) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(512);
            buf.putShort((short) 0); // reserved
            writeShortString(buf, exchange);
            writeShortString(buf, type);
            // Flags: passive=0, durable=1, auto-delete=2, internal=3, nowait=4
            byte flags = 0;
            if (durable) flags |= 0x02;
            if (autoDelete) flags |= 0x04;
            buf.put(flags);
            writeTable(buf, Map.of()); // arguments
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(EXCHANGE_DECLARE, CHANNEL_ID, args);
            readAndExpectMethod(EXCHANGE_DECLARE_OK);
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to declare exchange: " + e.getMessage(), e);
        }
    }

    @Override
    public void declareQueue(String queue, boolean durable, boolean exclusive, boolean autoDelete) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(512);
            buf.putShort((short) 0); // reserved
            writeShortString(buf, queue);
            byte flags = 0;
            if (durable) flags |= 0x02;
            if (exclusive) flags |= 0x04;
            if (autoDelete) flags |= 0x08;
            buf.put(flags);
            writeTable(buf, Map.of());
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(QUEUE_DECLARE, CHANNEL_ID, args);
            readAndExpectMethod(QUEUE_DECLARE_OK);
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to declare queue: " + e.getMessage(), e);
        }
    }

    @Override
    public void bindQueue(String queue, String exchange, String routingKey) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(512);
            buf.putShort((short) 0); // reserved
            writeShortString(buf, queue);
            writeShortString(buf, exchange);
            writeShortString(buf, routingKey);
            buf.put((byte) 0); // nowait = false
            writeTable(buf, Map.of());
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(QUEUE_BIND, CHANNEL_ID, args);
            readAndExpectMethod(QUEUE_BIND_OK);
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to bind queue: " + e.getMessage(), e);
        }
    }

    @Override
    public void setPrefetchCount(int prefetchCount) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(11);
            buf.putInt(0); // prefetch size (0 = no limit)
            buf.putShort((short) prefetchCount);
            buf.put((byte) 0); // global = false
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(BASIC_QOS, CHANNEL_ID, args);
            readAndExpectMethod(BASIC_QOS_OK);
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to set prefetch: " + e.getMessage(), e);
        }
    }

    @Override
    public String consume(String queue, boolean autoAck, Consumer<AmqpMessage> callback) {
        requireConnected();
        this.deliverCallback = callback;
        var consumerTag = "sf-ctag-" + System.nanoTime();

        try {
            var buf = ByteBuffer.allocate(512);
            buf.putShort((short) 0); // reserved
            writeShortString(buf, queue);
            writeShortString(buf, consumerTag);
            byte flags = 0;
            if (autoAck) flags |= 0x02; // no-ack
            buf.put(flags);
            writeTable(buf, Map.of());
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(BASIC_CONSUME, CHANNEL_ID, args);
            readAndExpectMethod(BASIC_CONSUME_OK);

            // Start the reader loop for deliveries
            if (readerThread == null) {
                readerThread = Thread.ofVirtual().name("amqp-reader").start(this::readLoop);
            }

            return consumerTag;
        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to start consumer: " + e.getMessage(), e);
        }
    }

    @Override
    public void cancelConsumer(String consumerTag) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(256);
            writeShortString(buf, consumerTag);
            buf.put((byte) 0); // nowait = false
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(BASIC_CANCEL, CHANNEL_ID, args);
            readAndExpectMethod(BASIC_CANCEL_OK);
        } catch (Exception e) {
            LOG.warn("Failed to cancel consumer: {}", e.getMessage());
        }
    }

    @Override
    public void publish(AmqpMessage message, boolean mandatory) {
        requireConnected();
        try {
            // Basic.Publish
            var methodBuf = ByteBuffer.allocate(512);
            methodBuf.putShort((short) 0); // reserved
            writeShortString(methodBuf, message.exchange());
            writeShortString(methodBuf, message.routingKey());
            byte flags = 0;
            if (mandatory) flags |= 0x01;
            methodBuf.put(flags);
            methodBuf.flip();

            var methodPayload = new byte[methodBuf.remaining()];
            methodBuf.get(methodPayload);
            sendMethod(BASIC_PUBLISH, CHANNEL_ID, methodPayload);

            // Content header
            var headerBuf = ByteBuffer.allocate(2048);
            headerBuf.putShort((short) 60); // class ID for Basic
            headerBuf.putShort((short) 0);  // weight
            headerBuf.putLong(message.payload().length);
            // Property flags: content-type + headers + delivery-mode + correlation-id + message-id + timestamp
            int propFlags = 0x8000 | 0x2000 | 0x1000 | 0x0040;
            if (message.correlationId() != null) propFlags |= 0x0400;
            if (message.messageId() != null) propFlags |= 0x0080;
            headerBuf.putShort((short) propFlags);
            writeShortString(headerBuf, message.contentType());
            writeTable(headerBuf, message.headers());
            headerBuf.put((byte) message.deliveryMode());
            if (message.correlationId() != null) writeShortString(headerBuf, message.correlationId());
            if (message.messageId() != null) writeShortString(headerBuf, message.messageId());
            headerBuf.putLong(message.timestamp() / 1000); // timestamp as epoch seconds
            headerBuf.flip();

            var headerPayload = new byte[headerBuf.remaining()];
            headerBuf.get(headerPayload);
            sendFrame(FRAME_HEADER, CHANNEL_ID, headerPayload);

            // Body frame
            if (message.payload().length > 0) {
                byte[] payload = message.payload();
                int maxBody = 131072 - 8; // frame max minus frame header and end octet
                for (int off = 0; off < payload.length; off += maxBody) {
                    sendFrame(FRAME_BODY, CHANNEL_ID,
                            Arrays.copyOfRange(payload, off, Math.min(payload.length, off + maxBody)));
                }
            }

        } catch (Exception e) {
            throw new AmqpClientAdapter.AmqpPublishException("Failed to publish: " + e.getMessage(), e);
        }
    }

    @Override
    public void ack(long deliveryTag, boolean multiple) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(9);
            buf.putLong(deliveryTag);
            buf.put(multiple ? (byte) 1 : (byte) 0);
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(BASIC_ACK, CHANNEL_ID, args);
        } catch (Exception e) {
            LOG.warn("Failed to ack delivery tag {}: {}", deliveryTag, e.getMessage());
        }
    }

    @Override
    public void nack(long deliveryTag, boolean multiple, boolean requeue) {
        requireConnected();
        try {
            var buf = ByteBuffer.allocate(10);
            buf.putLong(deliveryTag);
            byte flags = 0;
            if (multiple) flags |= 0x01;
            if (requeue) flags |= 0x02;
            buf.put(flags);
            buf.flip();

            var args = new byte[buf.remaining()];
            buf.get(args);
            sendMethod(BASIC_NACK, CHANNEL_ID, args);
        } catch (Exception e) {
            LOG.warn("Failed to nack delivery tag {}: {}", deliveryTag, e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return connected.get() && socket != null && !socket.isClosed();
    }

    @Override
    public void disconnect() {
        if (!connected.getAndSet(false)) return;
        try {
            // Channel.Close
            sendMethod(CHANNEL_CLOSE, CHANNEL_ID, CLOSE_NORMAL);
        } catch (Exception ignored) { }
        try {
            // Connection.Close
            sendMethod(CONNECTION_CLOSE, (short) 0, CLOSE_NORMAL);
        } catch (Exception ignored) { }
        closeSocket();
    }

    @Override
    public void close() {
        disconnect();
    }

    // ── Internal Protocol Methods ────────────────────────────────────

    private void readLoop() {
        try {
            while (connected.get() && !socket.isClosed()) {
                int frameType = in.readUnsignedByte();
                in.readShort(); // channel
                int payloadSize = in.readInt();
                byte[] payload = in.readNBytes(payloadSize);
                in.readUnsignedByte(); // frame end

                if (frameType == FRAME_METHOD && payloadSize >= 4) {
                    int classId = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                    int methodId = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                    int fullMethod = (classId << 16) | methodId;

                    if (fullMethod == BASIC_DELIVER) {
                        handleDeliver(payload);
                    } else {
                        replies.add(fullMethod);
                    }
                } else if (frameType == FRAME_HEARTBEAT) {
                    // Heartbeat response
                    sendFrame(FRAME_HEARTBEAT, (short) 0, new byte[0]);
                }
            }
        } catch (Exception e) {
            if (connected.get()) {
                LOG.warn("AMQP reader loop error: {}", e.getMessage());
            }
        }
    }

    private void handleDeliver(byte[] methodPayload) throws IOException {
        var buf = ByteBuffer.wrap(methodPayload, 4, methodPayload.length - 4);
        readShortString(buf); // consumer tag
        long deliveryTag = buf.getLong();
        boolean redelivered = buf.get() != 0;
        String exchange = readShortString(buf);
        String routingKey = readShortString(buf);

        // Read content header frame
        in.readUnsignedByte(); // frame type
        in.readShort(); // channel
        int headerSize = in.readInt();
        byte[] headerPayload = in.readNBytes(headerSize);
        in.readUnsignedByte(); // frame end

        long bodySize = 0;
        String contentType = null, correlationId = null, messageId = null;
        Map<String, String> headers = Map.of();
        int deliveryMode = 2;
        long timestamp = System.currentTimeMillis();
        if (headerPayload.length >= 12) {
            var hdrBuf = ByteBuffer.wrap(headerPayload);
            hdrBuf.getShort(); // class
            hdrBuf.getShort(); // weight
            bodySize = hdrBuf.getLong();
            // Properties follow in flag order, each present only when its flag bit is set
            int propFlags = hdrBuf.remaining() >= 2 ? hdrBuf.getShort() & 0xFFFF : 0;
            if ((propFlags & 0x8000) != 0) contentType = readShortString(hdrBuf);
            if ((propFlags & 0x4000) != 0) readShortString(hdrBuf); // content-encoding
            if ((propFlags & 0x2000) != 0) headers = readTable(hdrBuf);
            if ((propFlags & 0x1000) != 0) deliveryMode = hdrBuf.get() == 1 ? 1 : 2;
            if ((propFlags & 0x0800) != 0) hdrBuf.get(); // priority
            if ((propFlags & 0x0400) != 0) correlationId = readShortString(hdrBuf);
            if ((propFlags & 0x0200) != 0) readShortString(hdrBuf); // reply-to
            if ((propFlags & 0x0100) != 0) readShortString(hdrBuf); // expiration
            if ((propFlags & 0x0080) != 0) messageId = readShortString(hdrBuf);
            if ((propFlags & 0x0040) != 0) timestamp = hdrBuf.getLong() * 1000; // epoch seconds
        }

        // Read body frame
        byte[] body = new byte[0];
        if (bodySize > 0) {
            var bodyOut = new ByteArrayOutputStream((int) bodySize);
            while (bodyOut.size() < bodySize) {
                in.readUnsignedByte(); // frame type
                in.readShort();        // channel
                int bodyFrameSize = in.readInt();
                bodyOut.write(in.readNBytes(bodyFrameSize));
                in.readUnsignedByte(); // frame end
            }
            body = bodyOut.toByteArray();
        }

        var message = new AmqpMessage(
                exchange, routingKey, body,
                deliveryMode, contentType,
                headers, deliveryTag, redelivered, messageId, correlationId, timestamp
        );

        if (deliverCallback != null) {
            deliverCallback.accept(message);
        }
    }

    private void sendMethod(int method, short channelId, byte[] payload) throws IOException {
        int classId = (method >> 16) & 0xFFFF;
        int methodId = method & 0xFFFF;

        byte[] fullPayload = new byte[4 + payload.length];
        fullPayload[0] = (byte) ((classId >> 8) & 0xFF);
        fullPayload[1] = (byte) (classId & 0xFF);
        fullPayload[2] = (byte) ((methodId >> 8) & 0xFF);
        fullPayload[3] = (byte) (methodId & 0xFF);
        System.arraycopy(payload, 0, fullPayload, 4, payload.length);

        sendFrame(FRAME_METHOD, channelId, fullPayload);
    }

    private synchronized void sendFrame(int frameType, short channelId, byte[] payload) throws IOException {
        out.writeByte(frameType);
        out.writeShort(channelId);
        out.writeInt(payload.length);
        out.write(payload);
        out.writeByte(FRAME_END);
        out.flush();
    }

    private int readAndExpectMethod(int expectedMethod) throws IOException {
        if (readerThread != null) {
            Integer method;
            try {
                method = replies.poll(config.connectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted waiting for AMQP method", e);
            }
            if (method == null) {
                throw new IOException(String.format("No reply to AMQP method 0x%08X", expectedMethod));
            }
            if (method == expectedMethod) {
                return method;
            }
            throw new IOException(String.format(
                    "Expected AMQP method 0x%08X but received 0x%08X", expectedMethod, method));
        }
        while (true) {
            int frameType = in.readUnsignedByte();
            in.readShort(); // channel
            int size = in.readInt();
            byte[] payload = in.readNBytes(size);
            in.readUnsignedByte(); // frame end

            if (frameType == FRAME_HEARTBEAT) {
                continue;
            }
            if (frameType == FRAME_METHOD && size >= 4) {
                int classId = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                int methodId = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                int method = (classId << 16) | methodId;
                if (method == expectedMethod) {
                    return method;
                }
                throw new IOException(String.format(
                        "Expected AMQP method 0x%08X but received 0x%08X", expectedMethod, method));
            }
            throw new IOException("Unexpected AMQP frame type " + frameType);
        }
    }

    private void sendConnectionStartOk(String username, String password) throws IOException {
        var buf = ByteBuffer.allocate(1024);
        Map<String, String> props = Map.of("product", "StreamFlow", "version", "0.5.0");
        writeTable(buf, props);
        writeShortString(buf, "PLAIN"); // mechanism
        // SASL: \0username\0password
        var sasl = ("\u0000" + username + "\u0000" + password).getBytes(StandardCharsets.UTF_8);
        buf.putInt(sasl.length);
        buf.put(sasl);
        writeShortString(buf, "en_US"); // locale
        buf.flip();

        var payload = new byte[buf.remaining()];
        buf.get(payload);
        sendMethod(CONNECTION_START_OK, (short) 0, payload);
    }

    private void sendConnectionTuneOk() throws IOException {
        var buf = ByteBuffer.allocate(12);
        buf.putShort(CHANNEL_ID);     // channel max: only channel 1 is used (0 would exceed the broker's limit)
        buf.putInt(131072);            // frame max (128KB)
        buf.putShort((short) 60);      // heartbeat interval (seconds)
        buf.flip();

        var payload = new byte[buf.remaining()];
        buf.get(payload);
        sendMethod(CONNECTION_TUNE_OK, (short) 0, payload);
    }

    private void sendConnectionOpen(String vhost) throws IOException {
        var buf = ByteBuffer.allocate(256);
        writeShortString(buf, vhost);
        buf.put((byte) 0); // reserved (capabilities)
        buf.put((byte) 0); // reserved (insist)
        buf.flip();

        var payload = new byte[buf.remaining()];
        buf.get(payload);
        sendMethod(CONNECTION_OPEN, (short) 0, payload);
    }

    // ── Wire Format Helpers ──────────────────────────────────────────

    private static void writeShortString(ByteBuffer buf, String s) {
        var bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.put((byte) Math.min(bytes.length, 255));
        buf.put(bytes, 0, Math.min(bytes.length, 255));
    }

    private static String readShortString(ByteBuffer buf) {
        int len = buf.get() & 0xFF;
        var bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeTable(ByteBuffer buf, Map<String, String> table) {
        // Field table: 4-byte length prefix
        var tableBuf = ByteBuffer.allocate(1024);
        for (var e : table.entrySet()) {
            writeShortString(tableBuf, e.getKey());
            tableBuf.put((byte) 'S'); // longstr type
            var val = e.getValue().getBytes(StandardCharsets.UTF_8);
            tableBuf.putInt(val.length);
            tableBuf.put(val);
        }
        tableBuf.flip();
        buf.putInt(tableBuf.remaining());
        buf.put(tableBuf);
    }

    private static Map<String, String> readTable(ByteBuffer buf) {
        // Field table: 4-byte length prefix; a value of a type not read here ends the table early
        int length = buf.getInt();
        var tableBuf = buf.slice(buf.position(), length);
        buf.position(buf.position() + length);
        var table = new HashMap<String, String>();
        while (tableBuf.hasRemaining()) {
            String key = readShortString(tableBuf);
            String value;
            switch (tableBuf.get()) {
                case 'S' -> {
                    var val = new byte[tableBuf.getInt()];
                    tableBuf.get(val);
                    value = new String(val, StandardCharsets.UTF_8);
                }
                case 'I' -> value = String.valueOf(tableBuf.getInt());
                case 'l' -> value = String.valueOf(tableBuf.getLong());
                case 't' -> value = String.valueOf(tableBuf.get() != 0);
                default -> { return table; }
            }
            table.put(key, value);
        }
        return table;
    }

    private void requireConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("AMQP client is not connected");
        }
    }

    private void closeSocket() {
        if (readerThread != null) {
            readerThread.interrupt();
        }
        try { if (in != null) in.close(); } catch (Exception ignored) { }
        try { if (out != null) out.close(); } catch (Exception ignored) { }
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
    }
}
