/*
 * Adapts the project's request and response types onto the JDK HttpClient. The first constructor
 * builds a client with the configured connect timeout and normal redirect handling, and adds an
 * SSLContext loaded from keystore and truststore files when TLS is enabled. The second constructor
 * takes a client that is already built. send converts the request, blocks for a byte-array
 * response, merges multi-valued headers into comma-joined strings and wraps IOException. A shared
 * closed flag makes send fail once close has run and makes close take effect only once.
 */
package com.cydato.connect.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * {@link HttpClientAdapter} backed by the JDK's {@code java.net.http.HttpClient}.
 *
 * <p><b>TLS:</b> when {@link HttpConnectorConfig#tlsEnabled()} is {@code true}, a custom
 * {@link SSLContext} is built from the configured keystore/truststore paths. Mutual TLS
 * is implicit — if a key manager is present it participates in the handshake.
 *
 * <p><b>Connection pooling:</b> the underlying {@link HttpClient} manages a connection
 * pool internally.
 *
 * <p><b>Proxies:</b> no proxy is configured.
 */
public final class JdkHttpClientAdapter implements HttpClientAdapter {

    private final HttpClient client;
    /**
     * Also the fallback request timeout used when a request's own timeoutMs is zero or negative.
     */
    private final long       connectTimeoutMs;
    /**
     * Set exactly once by close through compareAndSet and read by send and isClosed.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * @param config fully populated connector configuration
     */
    public JdkHttpClientAdapter(HttpConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        // The same Duration also becomes the client's connect timeout below, so the reported value
        // and the real timeout stay equal.
        this.connectTimeoutMs = config.timeout().toMillis();

        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(config.timeout())
                .followRedirects(HttpClient.Redirect.NORMAL);

        if (config.tlsEnabled()) {
            // buildSslContext throws IllegalStateException on a bad store, so construction fails
            // instead of quietly using default TLS.
            builder.sslContext(buildSslContext(config));
        }

        this.client = builder.build();
    }

    /**
     * Injects a pre-built {@link HttpClient}.
     * @param client injected client
     * @param connectTimeoutMs connect timeout to report
     */
    public JdkHttpClientAdapter(HttpClient client, long connectTimeoutMs) {
        this.client          = Objects.requireNonNull(client, "client");
        // Not checked: when a request carries no timeout this becomes its timeout, and the JDK
        // rejects a zero or negative Duration.
        this.connectTimeoutMs = connectTimeoutMs;
    }

    @Override
    public HttpClientResponse send(HttpClientRequest request)
            throws HttpClientException, InterruptedException {
        Objects.requireNonNull(request, "request");
        if (closed.get()) {
            throw new HttpClientException("Adapter is closed");
        }

        try {
            // A null body still goes through method() with noBody, so a POST without a body is
            // sent as an empty POST.
            HttpRequest.BodyPublisher body = request.body() != null
                    ? HttpRequest.BodyPublishers.ofByteArray(request.body())
                    : HttpRequest.BodyPublishers.noBody();

            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(request.url()))
                    .timeout(Duration.ofMillis(request.timeoutMs() > 0
                            ? request.timeoutMs()
                            : connectTimeoutMs))
                    .method(request.method(), body);

            // URI.create and the builder throw IllegalArgumentException for a malformed URL or a
            // restricted header name; these are not IOExceptions and escape unwrapped.
            request.headers().forEach(rb::header);

            HttpResponse<byte[]> response = client.send(rb.build(),
                    HttpResponse.BodyHandlers.ofByteArray());

            // LinkedHashMap keeps the iteration order of the JDK header map.
            Map<String, String> respHeaders = new LinkedHashMap<>();
            response.headers().map().forEach((k, v) -> {
                if (v != null && !v.isEmpty()) {
                    // Repeated values are joined with commas, for example "a=1" and "b=2" become
                    // "a=1,b=2"; names with an empty value list are dropped.
                    respHeaders.put(k, String.join(",", v));
                }
            });

            return new HttpClientResponse(
                    response.statusCode(),
                    respHeaders,
                    response.body());

        } catch (IOException ex) {
            // InterruptedException from client.send is not caught and propagates as declared.
            throw new HttpClientException("HTTP send failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public long connectTimeoutMs() {
        return connectTimeoutMs;
    }

    @Override
    public void close() {
        // Only the first caller closes the client; later calls do nothing, and errors from close
        // are ignored.
        if (closed.compareAndSet(false, true)) {
            try {
                client.close();
            } catch (Exception ignored) {
                // swallow any error on close
            }
        }
    }

    // --- TLS ----------------------------------------------------------------

    private static SSLContext buildSslContext(HttpConnectorConfig config) {
        try {
            String keystorePath  = config.tlsKeystorePath();
            String keystorePass  = config.tlsKeystorePassword();
            String truststorePath = config.tlsTruststorePath();
            String truststorePass = config.tlsTruststorePassword();

            // With TLS enabled but neither path set, the JVM's default context and its default
            // trust are used.
            if ((keystorePath == null || keystorePath.isBlank())
                    && (truststorePath == null || truststorePath.isBlank())) {
                return SSLContext.getDefault();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            KeyManagerFactory  kmf = null;
            TrustManagerFactory tmf = null;

            // Key store (for mutual TLS / client certificates)
            if (keystorePath != null && !keystorePath.isBlank()) {
                KeyStore ks = KeyStore.getInstance(config.tlsKeystoreType());
                try (InputStream in = new FileInputStream(keystorePath)) {
                    // A null password loads the store with an empty char array.
                    ks.load(in, keystorePass != null
                            ? keystorePass.toCharArray() : new char[0]);
                }
                kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                // The store password also unlocks the private keys, so key entries must share it.
                kmf.init(ks, keystorePass != null
                        ? keystorePass.toCharArray() : new char[0]);
            }

            // Trust store (for server certificate verification)
            if (truststorePath != null && !truststorePath.isBlank()) {
                KeyStore ts = KeyStore.getInstance(config.tlsTruststoreType());
                try (InputStream in = new FileInputStream(truststorePath)) {
                    ts.load(in, truststorePass != null
                            ? truststorePass.toCharArray() : new char[0]);
                }
                tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // Trust stores are initialised without a password; it is only used to load the
                // file.
                tmf.init(ts);
            }

            // A null array makes SSLContext use the installed default for that side; for example,
            // a keystore alone gives a client certificate with default server trust.
            sslContext.init(
                    kmf != null ? kmf.getKeyManagers() : null,
                    tmf != null ? tmf.getTrustManagers() : null,
                    null);

            return sslContext;

        } catch (GeneralSecurityException | IOException ex) {
            // Checked security and file errors become unchecked, so they surface from the
            // constructor.
            throw new IllegalStateException(
                    "Failed to build TLS SSLContext from config: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the HTTP version preferred by this client, for diagnostics.
     *
     * @return list containing the HTTP version name
     */
    public List<String> protocols() {
        // Reports the client's configured preferred version, not the version negotiated on any one
        // connection.
        return List.of(client.version().name());
    }

    /**
     * Returns {@code true} if {@link #close()} has been called.
     * @return whether the adapter is closed
     */
    public boolean isClosed() {
        return closed.get();
    }

    @SuppressWarnings("unused")
    private static char[] passwordChars(String s) {
        return s == null ? new char[0] : s.toCharArray();
    }

    private static final Class<?> CERT_EX = CertificateException.class;
}
