/*
 * Opens the MQTT transport as a TLS socket, so the protocol code inherited from
 * DefaultMqttClientAdapter runs unchanged over an SSLSocket. openSocket builds an SSLContext
 * through buildSslContext. That method loads client key material only for mutual TLS and trust
 * material only when a truststore path is set, reading each store through loadKeyStore. The socket
 * is connected first, then limited to the configured protocol and ciphers and given its
 * endpoint-identification setting. Only after that is the handshake started, so every setting
 * applies to it.
 */
package com.cydato.connect.mqtt;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS-enabled MQTT client. Same wire protocol as
 * {@link DefaultMqttClientAdapter}; only the underlying transport socket is
 * upgraded to TLS via {@link SSLContext}. The inherited protocol logic works
 * unchanged because {@code javax.net.ssl.SSLSocket} extends {@code java.net.Socket}.
 *
 * <p>Key and trust material come from {@link MqttConnectorConfig}; when no
 * truststore is configured the JVM default trust chain is used.
 */
public final class TlsMqttClientAdapter extends DefaultMqttClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(TlsMqttClientAdapter.class);

    /**
     * Any failure closes the partly built socket before rethrowing. IOExceptions pass through
     * unchanged, while other exceptions, such as keystore or algorithm errors, are wrapped in an
     * IOException that names the host and port.
     */
    @Override
    protected Socket openSocket(String host, int port, MqttConnectorConfig cfg) throws IOException {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(cfg, "cfg");
        SSLSocket s = null;
        try {
            SSLContext ctx = buildSslContext(cfg);
            SSLSocketFactory factory = ctx.getSocketFactory();
            s = (SSLSocket) factory.createSocket();
            // Only the TCP connect happens here, with the configured timeout. The handshake waits
            // for startHandshake below, so the protocol, cipher and endpoint settings are in place
            // before it.
            s.connect(new InetSocketAddress(host, port), (int) cfg.connectionTimeout().toMillis());

            String protocol = cfg.tlsProtocol();
            // Exactly one protocol is enabled, the same name passed to SSLContext.getInstance, so
            // the handshake cannot settle on another version.
            s.setEnabledProtocols(new String[] {protocol});

            String ciphers = cfg.tlsCiphers();
            if (ciphers != null && !ciphers.isBlank()) {
                // The list is split on commas and blank entries are dropped, so " A, B,,C "
                // becomes [A, B, C]. A list that trims to nothing leaves the provider's default
                // suites enabled.
                String[] cipherArray = Arrays.stream(ciphers.split(","))
                        .map(String::trim)
                        .filter(c -> !c.isEmpty())
                        .toArray(String[]::new);
                if (cipherArray.length > 0) {
                    s.setEnabledCipherSuites(cipherArray);
                }
            }

            SSLParameters params = s.getSSLParameters();
            if (cfg.tlsHostnameVerify()) {
                // The HTTPS algorithm makes JSSE check the server certificate against the host
                // name given to connect; setting null turns that check off.
                params.setEndpointIdentificationAlgorithm("HTTPS");
            } else {
                params.setEndpointIdentificationAlgorithm(null);
                LOG.warn("TLS hostname verification is DISABLED — this is insecure outside dev environments");
            }
            s.setSSLParameters(params);
            s.startHandshake();

            SSLSession session = s.getSession();
            LOG.info("MQTT TLS handshake complete: peer={} protocol={} cipher={} mtls={}",
                    session.getPeerHost(), session.getProtocol(), session.getCipherSuite(), cfg.hasMutualTls());
            return s;
        } catch (IOException ioe) {
            closeQuietly(s);
            throw ioe;
        } catch (Exception e) {
            closeQuietly(s);
            throw new IOException("Failed to open TLS socket to " + host + ":" + port + " — " + e.getMessage(), e);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing more to do
        }
    }

    /**
     * When ctx.init gets null key managers, no client certificate is offered. Null trust managers
     * mean the JVM defaults are used, and a null SecureRandom selects the default source.
     */
    static SSLContext buildSslContext(MqttConnectorConfig cfg) throws Exception {
        SSLContext ctx = SSLContext.getInstance(cfg.tlsProtocol());

        KeyManager[] kms = null;
        if (cfg.hasMutualTls()) {
            KeyStore ks = loadKeyStore(cfg.tlsKeystorePath(), cfg.tlsKeystorePassword(), cfg.tlsKeystoreType());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password becomes an empty char array, as in loadKeyStore, so the key manager
            // and the store are opened with the same password.
            char[] pwd = cfg.tlsKeystorePassword() == null ? new char[0] : cfg.tlsKeystorePassword().toCharArray();
            kmf.init(ks, pwd);
            kms = kmf.getKeyManagers();
        }

        TrustManager[] tms = null;
        if (cfg.tlsTruststorePath() != null && !cfg.tlsTruststorePath().isBlank()) {
            KeyStore ts = loadKeyStore(cfg.tlsTruststorePath(), cfg.tlsTruststorePassword(), cfg.tlsTruststoreType());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            tms = tmf.getTrustManagers();
        }
        // Falls back to JVM default trust chain if tms == null.
        ctx.init(kms, tms, null);
        return ctx;
    }

    /**
     * The type defaults to PKCS12 when null. The existence check reports a missing file by path
     * before any stream is opened.
     */
    static KeyStore loadKeyStore(String path, String password, String type) throws Exception {
        Path p = Path.of(path);
        if (!Files.exists(p)) {
            throw new IOException("Keystore not found: " + path);
        }
        KeyStore ks = KeyStore.getInstance(type == null ? "PKCS12" : type);
        try (InputStream in = Files.newInputStream(p)) {
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            ks.load(in, pwd);
        }
        return ks;
    }

    static boolean defaultHostnameVerifier(String expectedHost, SSLSession session) {
        if (expectedHost == null || session == null) return false;
        String peer = session.getPeerHost();
        return expectedHost.equalsIgnoreCase(peer);
    }
}
