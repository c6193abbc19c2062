/*
 * Makes a self-signed certificate with openssl and puts it in a PKCS12 store for the client. It
 * then starts a mosquitto broker with a TLS listener on a free loopback port and checks that a
 * message published by TlsMqttClientAdapter comes back through the adapter's own subscription. The
 * steps depend on each other in order: the certificate must exist before the store and the broker
 * config are written, and the broker must be listening before the client connects. The broker
 * process is stopped in the finally block whatever the outcome.
 */
package com.cydato.connect.mqtt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The TLS client against a Mosquitto this test starts on a free port with a certificate it makes. */
class TlsMqttClientAdapterTest {

    @Test
    void publishesAndReceivesOverTls(@TempDir Path dir) throws Exception {
        Path cert = dir.resolve("cert.pem"), key = dir.resolve("key.pem"), conf = dir.resolve("mosquitto.conf");
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                "-keyout", key.toString(), "-out", cert.toString(), "-days", "1", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1")
                .redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
        // A non-zero exit means the key or certificate file may not exist, so the test stops
        // before anything reads them.
        assertEquals(0, openssl.waitFor());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; entries cannot be added to a keystore
        // that was never loaded.
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(cert)) {
            // Only the certificate goes in, not the key: the client verifies the broker and
            // presents no identity of its own.
            trust.setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        Path truststore = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(truststore)) {
            // This password must match the mqtt.tls.truststore.password passed to the client
            // config below.
            trust.store(out, "changeit".toCharArray());
        }
        int port;
        // Port 0 lets the operating system choose a free port. The socket is closed right away so
        // the broker can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // "user root" keeps a broker started as root from dropping to a user that cannot read the temp dir
        Files.writeString(conf, "user root\nlistener %d 127.0.0.1\ncertfile %s\nkeyfile %s\nallow_anonymous true\n"
                .formatted(port, cert, key));
        Process broker = new ProcessBuilder("mosquitto", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        try {
            // The broker starts asynchronously, and connecting before its listener is bound would
            // fail.
            awaitListening(port, broker);
            // The nanoTime suffix gives each run a distinct client id. The extra properties point
            // the client at the PKCS12 store written above.
            MqttConnectorConfig cfg = DefaultMqttClientAdapterTest.config("ssl://localhost:" + port,
                    "tls_" + System.nanoTime(), Map.of("mqtt.tls.truststore.path", truststore.toString(),
                            "mqtt.tls.truststore.password", "changeit"));
            // The subscription callback adds each arriving message here, so the test thread can
            // wait on it with a timeout.
            BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
            try (TlsMqttClientAdapter client = new TlsMqttClientAdapter()) {
                client.connect(cfg);
                // The client subscribes before it publishes so that the broker already holds the
                // subscription when the QoS 1 message arrives.
                client.subscribe(List.of("tls/t"), 1, received::add);
                client.publish(MqttMessage.of("tls/t", "secret".getBytes(StandardCharsets.UTF_8), 1));
                // Waits up to 10 s; a null result means nothing came back.
                MqttMessage m = received.poll(10, TimeUnit.SECONDS);
                assertNotNull(m, "no message over TLS");
                assertEquals("secret", new String(m.payload(), StandardCharsets.UTF_8));
            }
        } finally {
            broker.destroy();
            // A bounded wait keeps teardown from hanging if the broker ignores the signal.
            broker.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Tries a plain TCP connect every 50 ms for up to 10 s, and a successful connect means the
     * listener is bound. The loop ends early if the broker process exits, for example on a bad
     * config. The error reports whether the broker was still alive, which separates a slow start
     * from a crash.
     */
    private static void awaitListening(int port, Process broker) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && broker.isAlive()) {
            // This is a bare TCP connection with no TLS handshake, closed immediately by
            // try-with-resources.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("mosquitto did not listen on " + port + " (alive=" + broker.isAlive() + ")");
    }
}
