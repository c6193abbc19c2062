package com.cydato.connect.mqtt;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable representation of an MQTT message for internal transport.
 *
 * <p>Decouples the MQTT wire format from the StreamFlow connector API.
 *
 * @param topic the MQTT topic (e.g. {@code sensors/temperature})
 * @param payload the message payload bytes
 * @param qos the MQTT quality of service level (0, 1, or 2)
 * @param retained whether the MQTT retain flag is set
 * @param messageId the MQTT message identifier
 * @param properties MQTT user properties
 * @param timestamp the creation timestamp in epoch milliseconds
 */
public record MqttMessage(
    String topic,
    byte[] payload,
    int qos,
    boolean retained,
    int messageId,
    Map<String, String> properties,
    long timestamp) {

  /**
   * A null payload becomes an empty array, so payloadLength never fails on it. A non-null array is
   * stored as passed, without a copy. Properties are copied into an immutable map; Map.copyOf
   * rejects null keys and values.
   */
  public MqttMessage {
    Objects.requireNonNull(topic, "topic must not be null");
    if (payload == null) {
      payload = new byte[0];
    }
    if (qos < 0 || qos > 2) {
      throw new IllegalArgumentException("QoS must be 0, 1, or 2, got " + qos);
    }
    properties = properties != null ? Map.copyOf(properties) : Map.of();
  }

  /** Convenience factory for a message with default settings. */
  public static MqttMessage of(final String topic, final byte[] payload, final int qos) {
    // The factories use messageId 0 and take the timestamp at creation time.
    return new MqttMessage(topic, payload, qos, false, 0, Map.of(), System.currentTimeMillis());
  }

  /** Convenience factory with retained flag. */
  public static MqttMessage of(
      final String topic, final byte[] payload, final int qos, final boolean retained) {
    return new MqttMessage(topic, payload, qos, retained, 0, Map.of(), System.currentTimeMillis());
  }

  /** Returns the payload length in bytes. */
  public int payloadLength() {
    return payload.length;
  }

  @Override
  public String toString() {
    return ("MqttMessage{"
        + "topic='%s', payloadLen=%d, qos=%d, retained=%s, messageId=%d}")
        .formatted(topic, payloadLength(), qos, retained, messageId);
  }
}
