package com.cydato.connect.mqtt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Unified configuration for the MQTT source and sink connectors. Provides validation and typed
 * access to connector properties.
 */
public final class MqttConnectorConfig {

  // ---- Connection configuration keys ------------------------------------

  /** MQTT broker URL (e.g. {@code tcp://localhost:1883}, {@code ssl://host:8883}). */
  public static final String BROKER_URL = "mqtt.broker.url";

  /** MQTT client identifier (required). */
  public static final String CLIENT_ID = "mqtt.client.id";

  /** Comma-separated list of MQTT topics to subscribe to (source only). */
  public static final String TOPICS = "mqtt.topics";

  /** Default Quality of Service level: 0 (at-most-once), 1 (at-least-once), 2 (exactly-once). */
  public static final String QOS = "mqtt.qos";

  /** Whether to start a clean MQTT session (default: {@code true}). */
  public static final String CLEAN_SESSION = "mqtt.clean.session";

  /** MQTT keep-alive interval in seconds (default: 60). */
  public static final String KEEP_ALIVE_SECONDS = "mqtt.keep.alive.seconds";

  /** Optional MQTT username for broker authentication. */
  public static final String USERNAME = "mqtt.username";

  /** Optional MQTT password for broker authentication. */
  public static final String PASSWORD = "mqtt.password";

  /**
   * Topic mapping rules. Comma-separated {@code mqttTopic:streamflowTopic} pairs.
   * Example: {@code sensors/temperature:iot.sensors, devices/status:iot.device.status}
   */
  public static final String TOPIC_MAPPINGS = "mqtt.topic.mappings";

  /** Whether to set MQTT retain flag on published messages (default: {@code false}). */
  public static final String RETAINED = "mqtt.retained";

  /** Maximum number of retries for MQTT operations (default: 5). */
  public static final String MAX_RETRIES = "mqtt.max.retries";

  /** Backoff period between retries in milliseconds (default: 1000). */
  public static final String RETRY_BACKOFF_MS = "mqtt.retry.backoff.ms";

  /** MQTT connection timeout in seconds (default: 30). */
  public static final String CONNECTION_TIMEOUT = "mqtt.connection.timeout.seconds";

  /** Whether SSL/TLS is enabled (default: {@code false}). */
  public static final String SSL_ENABLED = "mqtt.ssl.enabled";

  /** Whether automatic reconnection is enabled (default: {@code true}). */
  public static final String AUTO_RECONNECT = "mqtt.auto.reconnect";

  /** Maximum in-flight messages (default: 10). */
  public static final String MAX_IN_FLIGHT = "mqtt.max.in.flight";

  // ---- TLS/mTLS ---------------------------------------------------------

  /** Whether TLS is enabled (also implied by a TLS broker URL scheme). */
  public static final String TLS_ENABLED = "mqtt.tls.enabled";

  /** TLS protocol version (default: {@code TLSv1.3}). */
  public static final String TLS_PROTOCOL = "mqtt.tls.protocol";

  /** Comma-separated list of allowed cipher suites. */
  public static final String TLS_CIPHERS = "mqtt.tls.ciphers";

  /** Whether to verify the server certificate hostname (default: {@code true}). */
  public static final String TLS_HOSTNAME_VERIFY = "mqtt.tls.hostname.verification";

  /** Client keystore path for mutual TLS. */
  public static final String TLS_KEYSTORE_PATH = "mqtt.tls.keystore.path";

  /** Client keystore password. */
  public static final String TLS_KEYSTORE_PASSWORD = "mqtt.tls.keystore.password";

  /** Client keystore type (default: {@code PKCS12}). */
  public static final String TLS_KEYSTORE_TYPE = "mqtt.tls.keystore.type";

  /** Server truststore path for certificate verification. */
  public static final String TLS_TRUSTSTORE_PATH = "mqtt.tls.truststore.path";

  /** Server truststore password. */
  public static final String TLS_TRUSTSTORE_PASSWORD = "mqtt.tls.truststore.password";

  /** Server truststore type (default: {@code PKCS12}). */
  public static final String TLS_TRUSTSTORE_TYPE = "mqtt.tls.truststore.type";

  // ---- Last Will and Testament (source only) ----------------------------

  /** Last Will and Testament topic. */
  public static final String LWT_TOPIC = "mqtt.last.will.topic";

  /** Last Will and Testament payload. */
  public static final String LWT_PAYLOAD = "mqtt.last.will.payload";

  /** Last Will and Testament QoS (default: 1). */
  public static final String LWT_QOS = "mqtt.last.will.qos";

  /** Last Will and Testament retained flag (default: {@code false}). */
  public static final String LWT_RETAINED = "mqtt.last.will.retained";

  // ---- Batch/linger (sink only) -----------------------------------------

  /** Batch size for bulk message publishing (default: 500). */
  public static final String BATCH_SIZE = "mqtt.batch.size";

  /** Linger time in milliseconds before flushing a batch (default: 5). */
  public static final String LINGER_MS = "mqtt.linger.ms";

  // ---- Defaults ---------------------------------------------------------

  public static final String DEFAULT_BROKER_URL = "tcp://localhost:1883";
  public static final int DEFAULT_QOS = 1;
  public static final boolean DEFAULT_CLEAN_SESSION = true;
  public static final int DEFAULT_KEEP_ALIVE_SECONDS = 60;
  public static final boolean DEFAULT_RETAINED = false;
  public static final int DEFAULT_MAX_RETRIES = 5;
  public static final long DEFAULT_RETRY_BACKOFF_MS = 1000;
  public static final int DEFAULT_CONNECTION_TIMEOUT = 30;
  public static final boolean DEFAULT_SSL_ENABLED = false;
  public static final boolean DEFAULT_AUTO_RECONNECT = true;
  public static final int DEFAULT_MAX_IN_FLIGHT = 10;
  public static final String DEFAULT_TLS_PROTOCOL = "TLSv1.3";
  public static final boolean DEFAULT_TLS_HOSTNAME_VERIFY = true;
  public static final String DEFAULT_KEYSTORE_TYPE = "PKCS12";
  public static final int DEFAULT_LWT_QOS = 1;
  public static final boolean DEFAULT_LWT_RETAINED = false;
  public static final int DEFAULT_BATCH_SIZE = 500;
  public static final long DEFAULT_LINGER_MS = 5;

  /**
   * QoS values accepted by the validators, both for qos and, in forSource, for lwtQos.
   */
  private static final Set<Integer> VALID_QOS_LEVELS = Set.of(0, 1, 2);

  private final String brokerUrl;
  private final String clientId;
  private final List<String> topics;
  private final int qos;
  private final boolean cleanSession;
  private final int keepAliveSeconds;
  private final String username;
  private final String password;
  private final Map<String, String> topicMappings;
  private final boolean retained;
  private final int maxRetries;
  private final Duration retryBackoff;
  private final Duration connectionTimeout;
  private final boolean sslEnabled;
  private final boolean autoReconnect;
  private final int maxInFlight;
  private final boolean tlsEnabled;
  private final String tlsProtocol;
  private final String tlsCiphers;
  private final boolean tlsHostnameVerify;
  private final String tlsKeystorePath;
  private final String tlsKeystorePassword;
  private final String tlsKeystoreType;
  private final String tlsTruststorePath;
  private final String tlsTruststorePassword;
  private final String tlsTruststoreType;
  private final String lwtTopic;
  private final String lwtPayload;
  private final int lwtQos;
  private final boolean lwtRetained;
  private final int batchSize;
  private final long lingerMs;

  /**
   * The constructor only parses and applies defaults. Range checks happen only in forSource and
   * forSink. A non-numeric value for an integer or long key throws NumberFormatException here,
   * before any error list is built. It is an IllegalArgumentException, but it carries only that
   * one key's problem.
   */
  private MqttConnectorConfig(final Map<String, String> props) {
    Objects.requireNonNull(props, "props must not be null");

    // getOrDefault falls back only when the key is absent. An explicit empty value is kept, and
    // the validators then report it as blank.
    this.brokerUrl = props.getOrDefault(BROKER_URL, DEFAULT_BROKER_URL);
    this.clientId = props.get(CLIENT_ID);
    this.topics = parseTopics(props.get(TOPICS));
    this.qos = getInt(props, QOS, DEFAULT_QOS);
    // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text, such as
    // "yes" or "1", gives false. This holds for every boolean key here.
    this.cleanSession =
        Boolean.parseBoolean(
            props.getOrDefault(CLEAN_SESSION, String.valueOf(DEFAULT_CLEAN_SESSION)));
    this.keepAliveSeconds = getInt(props, KEEP_ALIVE_SECONDS, DEFAULT_KEEP_ALIVE_SECONDS);
    this.username = props.get(USERNAME);
    this.password = props.get(PASSWORD);
    this.topicMappings = parseTopicMappings(props.get(TOPIC_MAPPINGS));
    this.retained =
        Boolean.parseBoolean(props.getOrDefault(RETAINED, String.valueOf(DEFAULT_RETAINED)));
    this.maxRetries = getInt(props, MAX_RETRIES, DEFAULT_MAX_RETRIES);
    // Backoff is read in milliseconds but the timeout below in seconds. With the defaults, 1000
    // gives one second and 30 gives thirty seconds.
    this.retryBackoff = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
    this.connectionTimeout =
        Duration.ofSeconds(getInt(props, CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT));
    this.sslEnabled =
        Boolean.parseBoolean(
            props.getOrDefault(SSL_ENABLED, String.valueOf(DEFAULT_SSL_ENABLED)));
    this.autoReconnect =
        Boolean.parseBoolean(
            props.getOrDefault(AUTO_RECONNECT, String.valueOf(DEFAULT_AUTO_RECONNECT)));
    this.maxInFlight = getInt(props, MAX_IN_FLIGHT, DEFAULT_MAX_IN_FLIGHT);

    // TLS auto-detection: URL scheme implies TLS
    final boolean tlsFromProp =
        Boolean.parseBoolean(props.getOrDefault(TLS_ENABLED, "false"));
    final boolean tlsFromUrl = hasTlsScheme(this.brokerUrl);
    this.tlsEnabled = tlsFromProp || tlsFromUrl || sslEnabled;

    this.tlsProtocol = props.getOrDefault(TLS_PROTOCOL, DEFAULT_TLS_PROTOCOL);
    this.tlsCiphers = props.get(TLS_CIPHERS);
    this.tlsHostnameVerify =
        Boolean.parseBoolean(
            props.getOrDefault(TLS_HOSTNAME_VERIFY, String.valueOf(DEFAULT_TLS_HOSTNAME_VERIFY)));
    this.tlsKeystorePath = props.get(TLS_KEYSTORE_PATH);
    this.tlsKeystorePassword = props.get(TLS_KEYSTORE_PASSWORD);
    this.tlsKeystoreType = props.getOrDefault(TLS_KEYSTORE_TYPE, DEFAULT_KEYSTORE_TYPE);
    this.tlsTruststorePath = props.get(TLS_TRUSTSTORE_PATH);
    this.tlsTruststorePassword = props.get(TLS_TRUSTSTORE_PASSWORD);
    // The truststore type falls back to the same PKCS12 default as the keystore type.
    this.tlsTruststoreType = props.getOrDefault(TLS_TRUSTSTORE_TYPE, DEFAULT_KEYSTORE_TYPE);

    this.lwtTopic = props.get(LWT_TOPIC);
    this.lwtPayload = props.get(LWT_PAYLOAD);
    this.lwtQos = getInt(props, LWT_QOS, DEFAULT_LWT_QOS);
    this.lwtRetained =
        Boolean.parseBoolean(props.getOrDefault(LWT_RETAINED, String.valueOf(DEFAULT_LWT_RETAINED)));
    this.batchSize = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
    this.lingerMs = getLong(props, LINGER_MS, DEFAULT_LINGER_MS);
  }

  /**
   * Creates and validates a source connector configuration.
   *
   * @param props the connector configuration properties
   * @return the validated configuration
   * @throws IllegalArgumentException if the configuration is invalid
   */
  public static MqttConnectorConfig forSource(final Map<String, String> props) {
    // Errors are collected first and thrown together, joined with "; ", so one bad key does not
    // hide the others.
    final MqttConnectorConfig config = new MqttConnectorConfig(props);
    final List<String> errors = new ArrayList<>();
    if (isBlank(config.brokerUrl)) errors.add(BROKER_URL + " is required");
    if (isBlank(config.clientId)) errors.add(CLIENT_ID + " is required");
    // parseTopics drops empty entries, so a value like " , " also fails this check.
    if (config.topics.isEmpty()) errors.add(TOPICS + " is required and must contain at least one topic");
    if (!VALID_QOS_LEVELS.contains(config.qos))
      errors.add(QOS + " must be 0, 1, or 2, got " + config.qos);
    if (config.keepAliveSeconds <= 0)
      errors.add(KEEP_ALIVE_SECONDS + " must be positive, got " + config.keepAliveSeconds);
    // A payload is required only when the LWT topic is non-blank, the same test hasLastWill uses.
    if (config.lwtTopic != null && !config.lwtTopic.isBlank() && isBlank(config.lwtPayload))
      errors.add(LWT_PAYLOAD + " is required when " + LWT_TOPIC + " is set");
    // lwtQos is checked even when no LWT topic is set, so an invalid value fails without a last
    // will configured.
    if (!VALID_QOS_LEVELS.contains(config.lwtQos))
      errors.add(LWT_QOS + " must be 0, 1, or 2, got " + config.lwtQos);
    if (!errors.isEmpty())
      throw new IllegalArgumentException(
          "Invalid MQTT source configuration: " + String.join("; ", errors));
    return config;
  }

  /**
   * Creates and validates a sink connector configuration.
   *
   * @param props the connector configuration properties
   * @return the validated configuration
   * @throws IllegalArgumentException if the configuration is invalid
   */
  public static MqttConnectorConfig forSink(final Map<String, String> props) {
    // Unlike forSource, this does not check topics, keep-alive or LWT settings. It does check
    // batch size and the in-flight limit.
    final MqttConnectorConfig config = new MqttConnectorConfig(props);
    final List<String> errors = new ArrayList<>();
    if (isBlank(config.brokerUrl)) errors.add(BROKER_URL + " is required");
    if (isBlank(config.clientId)) errors.add(CLIENT_ID + " is required");
    if (!VALID_QOS_LEVELS.contains(config.qos))
      errors.add(QOS + " must be 0, 1, or 2, got " + config.qos);
    if (config.batchSize <= 0) errors.add(BATCH_SIZE + " must be positive, got " + config.batchSize);
    if (config.maxInFlight <= 0)
      errors.add(MAX_IN_FLIGHT + " must be positive, got " + config.maxInFlight);
    if (!errors.isEmpty())
      throw new IllegalArgumentException(
          "Invalid MQTT sink configuration: " + String.join("; ", errors));
    return config;
  }

  // ---- Accessors --------------------------------------------------------

  public String brokerUrl() { return brokerUrl; }
  public String clientId() { return clientId; }
  public List<String> topics() { return topics; }
  public int qos() { return qos; }
  public boolean cleanSession() { return cleanSession; }
  public int keepAliveSeconds() { return keepAliveSeconds; }
  public String username() { return username; }
  public String password() { return password; }
  public Map<String, String> topicMappings() { return topicMappings; }
  public boolean retained() { return retained; }
  public int maxRetries() { return maxRetries; }
  public Duration retryBackoff() { return retryBackoff; }
  public Duration connectionTimeout() { return connectionTimeout; }
  public boolean sslEnabled() { return sslEnabled; }
  public boolean autoReconnect() { return autoReconnect; }
  public int maxInFlight() { return maxInFlight; }

  // TLS
  public boolean tlsEnabled() { return tlsEnabled; }
  public String tlsProtocol() { return tlsProtocol; }
  public String tlsCiphers() { return tlsCiphers; }
  public boolean tlsHostnameVerify() { return tlsHostnameVerify; }
  public String tlsKeystorePath() { return tlsKeystorePath; }
  public String tlsKeystorePassword() { return tlsKeystorePassword; }
  public String tlsKeystoreType() { return tlsKeystoreType; }
  public String tlsTruststorePath() { return tlsTruststorePath; }
  public String tlsTruststorePassword() { return tlsTruststorePassword; }
  public String tlsTruststoreType() { return tlsTruststoreType; }

  // LWT
  public String lwtTopic() { return lwtTopic; }
  public String lwtPayload() { return lwtPayload; }
  public int lwtQos() { return lwtQos; }
  public boolean lwtRetained() { return lwtRetained; }

  public int batchSize() { return batchSize; }
  public long lingerMs() { return lingerMs; }

  public boolean hasLastWill() { return lwtTopic != null && !lwtTopic.isBlank(); }
  /**
   * A password without a non-blank username does not count as credentials.
   */
  public boolean hasCredentials() { return username != null && !username.isBlank(); }

  /** Whether mutual TLS (client certificate authentication) is configured. */
  public boolean hasMutualTls() {
    // A keystore path alone is not enough; TLS must also be enabled by one of its three routes.
    return tlsEnabled && tlsKeystorePath != null && !tlsKeystorePath.isBlank();
  }

  /** Resolves the StreamFlow topic for a given MQTT topic using the configured mappings. */
  public String resolveTopicMapping(final String mqttTopic) {
    // This matches the full MQTT topic string exactly and does not convert separators. An unmapped
    // topic is returned unchanged, e.g. "devices/x" stays "devices/x".
    return topicMappings.getOrDefault(mqttTopic, mqttTopic);
  }

  // ---- Helpers ----------------------------------------------------------

  private static boolean hasTlsScheme(final String url) {
    if (url == null) return false;
    final String lower = url.toLowerCase(Locale.ROOT);
    return lower.startsWith("ssl://") || lower.startsWith("tls://") || lower.startsWith("mqtts://");
  }

  /**
   * Example: "a, b,,c " gives [a, b, c]. A null or blank input gives an empty immutable list,
   * never null.
   */
  private static List<String> parseTopics(final String value) {
    if (value == null || value.isBlank()) return List.of();
    final List<String> result = new ArrayList<>();
    for (final String topic : value.split(",")) {
      final String trimmed = topic.trim();
      if (!trimmed.isEmpty()) result.add(trimmed);
    }
    return Collections.unmodifiableList(result);
  }

  private static Map<String, String> parseTopicMappings(final String value) {
    if (value == null || value.isBlank()) return Map.of();
    final Map<String, String> mappings = new HashMap<>();
    for (final String pair : value.split(",")) {
      // A limit of 2 splits only at the first colon, so "a:b:c" maps "a" to "b:c". Pairs with no
      // colon or a blank side are skipped silently. A repeated MQTT topic keeps its last target.
      final String[] parts = pair.trim().split(":", 2);
      if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank())
        mappings.put(parts[0].trim(), parts[1].trim());
    }
    return Collections.unmodifiableMap(mappings);
  }

  /**
   * Null and whitespace-only values are treated alike.
   */
  private static boolean isBlank(final String value) { return value == null || value.isBlank(); }

  private static int getInt(final Map<String, String> props, final String key, final int defaultValue) {
    final String raw = props.get(key);
    // Only an absent key gives the default. An empty or padded string such as " 5" makes
    // Integer.parseInt throw.
    return raw != null ? Integer.parseInt(raw) : defaultValue;
  }

  private static long getLong(final Map<String, String> props, final String key, final long defaultValue) {
    final String raw = props.get(key);
    return raw != null ? Long.parseLong(raw) : defaultValue;
  }

  @Override
  public String toString() {
    // Passwords appear only as set/unset flags, while the username is printed as given.
    return ("MqttConnectorConfig{"
        + "brokerUrl='%s', clientId='%s', topics=%s, qos=%d, cleanSession=%s"
        + ", tlsEnabled=%s, hasMutualTls=%s"
        + ", username=%s, passwordSet=%s"
        + ", keystorePasswordSet=%s, truststorePasswordSet=%s"
        + '}')
        .formatted(
            brokerUrl,
            clientId,
            topics,
            qos,
            cleanSession,
            tlsEnabled,
            hasMutualTls(),
            username == null ? "<null>" : username,
            password != null && !password.isBlank(),
            tlsKeystorePassword != null && !tlsKeystorePassword.isBlank(),
            tlsTruststorePassword != null && !tlsTruststorePassword.isBlank());
  }
}
