package com.cydato.connect.mqtt;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between MQTT messages and StreamFlow connector records.
 *
 * <ul>
 *   <li><b>Source</b>: {@link MqttMessage} → {@link SourceRecord} (MQTT → StreamFlow topic)
 *   <li><b>Sink</b>: {@link SinkRecord} → MQTT message (StreamFlow topic → MQTT topic)
 * </ul>
 */
public final class MqttRecordConverter {

  /** Header key for the MQTT QoS level. */
  static final String HEADER_QOS = "mqtt.qos";

  /** Header key for the MQTT retained flag. */
  static final String HEADER_RETAINED = "mqtt.retained";

  /** Header key for the MQTT message identifier. */
  static final String HEADER_MESSAGE_ID = "mqtt.message.id";

  /** Header key for the original MQTT topic. */
  static final String HEADER_TOPIC = "mqtt.topic";

  private MqttRecordConverter() {}

  // ---- Source conversion ------------------------------------------------

  /**
   * Converts an MQTT message to a StreamFlow source record.
   *
   * @param message the MQTT message to convert
   * @param targetTopic the resolved StreamFlow topic (after topic mapping)
   * @return the converted source record
   */
  public static SourceRecord toSourceRecord(final MqttMessage message, final String targetTopic) {
    final Map<String, String> headers = new HashMap<>();
    headers.put(HEADER_QOS, String.valueOf(message.qos()));
    headers.put(HEADER_RETAINED, String.valueOf(message.retained()));
    headers.put(HEADER_MESSAGE_ID, String.valueOf(message.messageId()));
    headers.put(HEADER_TOPIC, message.topic());
    // Add MQTT user properties as headers
    message.properties().forEach((k, v) -> headers.put("mqtt.prop." + k, v));

    // The keys "connector", "topic", "messageId" and "timestamp" must stay in step with
    // createSourceOffset, extractMqttTopic and extractMessageId.
    final Map<String, Object> sourcePartition = Map.of(
        "connector", "mqtt-source",
        "topic", message.topic());
    final Map<String, Object> sourceOffset = Map.of(
        "messageId", message.messageId(),
        "timestamp", message.timestamp());

    return new SourceRecord(
        targetTopic,
        message.topic(),
        message.payload(),
        headers,
        sourcePartition,
        sourceOffset,
        message.timestamp());
  }

  // ---- Sink conversion --------------------------------------------------

  /**
   * Converts a StreamFlow sink record to an MQTT message for publishing.
   *
   * @param record the sink record to convert
   * @param targetTopic the MQTT topic to publish to
   * @param defaultQos the default QoS level (from config)
   * @param defaultRetained the default retain flag (from config)
   * @return the converted MQTT message
   */
  public static MqttMessage toMqttMessage(
      final SinkRecord record,
      final String targetTopic,
      final int defaultQos,
      final boolean defaultRetained) {

    // Check if the record has MQTT QoS/retained headers (from source round-trip)
    int qos = defaultQos;
    boolean retained = defaultRetained;

    // Headers override the config defaults per record. A QoS header outside 0–2, or one that is
    // not a number, leaves the default in place.
    final String qosHeader = record.headers().get(HEADER_QOS);
    if (qosHeader != null) {
      try {
        final int parsed = Integer.parseInt(qosHeader);
        if (parsed >= 0 && parsed <= 2) {
          qos = parsed;
        }
      } catch (final NumberFormatException ignored) {
        // Use default
      }
    }

    final String retainedHeader = record.headers().get(HEADER_RETAINED);
    if (retainedHeader != null) {
      // Any present retained header replaces the default, even when the default is true. Every
      // value except "true" gives false.
      retained = Boolean.parseBoolean(retainedHeader);
    }

    // Extract MQTT user properties from headers
    final Map<String, String> properties = new HashMap<>();
    record
        .headers()
        .forEach(
            (k, v) -> {
              if (k.startsWith("mqtt.prop.")) {
                // For example, "mqtt.prop.unit" becomes the property "unit". A header named
                // exactly "mqtt.prop." yields an empty key.
                properties.put(k.substring("mqtt.prop.".length()), v);
              }
            });

    // The converter assigns no message id and passes 0. A null record value becomes an empty
    // payload in the MqttMessage constructor.
    return new MqttMessage(
        targetTopic,
        record.value(),
        qos,
        retained,
        0,
        properties,
        record.timestamp());
  }

  /**
   * Converts an MQTT topic to a StreamFlow topic by replacing MQTT topic-level separators with
   * StreamFlow separators.
   *
   * <p>MQTT uses {@code /} as a topic-level separator; StreamFlow uses {@code .}.
   *
   * @param mqttTopic the MQTT topic (e.g. {@code sensors/temperature/room1})
   * @return the StreamFlow topic (e.g. {@code sensors.temperature.room1})
   */
  public static String mqttToStreamFlowTopic(final String mqttTopic) {
    // This is not an exact inverse of streamFlowToMqttTopic when the topic already contains dots.
    // For example, "a.b/c" becomes "a.b.c", which maps back to "a/b/c".
    return mqttTopic.replace('/', '.');
  }

  /**
   * Converts a StreamFlow topic to an MQTT topic by replacing StreamFlow separators with MQTT
   * separators.
   *
   * @param streamFlowTopic the StreamFlow topic (e.g. {@code sensors.temperature.room1})
   * @return the MQTT topic (e.g. {@code sensors/temperature/room1})
   */
  public static String streamFlowToMqttTopic(final String streamFlowTopic) {
    return streamFlowTopic.replace('.', '/');
  }

  /**
   * Extracts the MQTT topic from a map holding a {@code topic} entry.
   *
   * @param sourcePartition the source partition map
   * @return the MQTT topic, or {@code null} if not present
   */
  public static String extractMqttTopic(final Map<String, Object> sourcePartition) {
    if (sourcePartition == null) {
      return null;
    }
    final Object topic = sourcePartition.get("topic");
    return topic != null ? topic.toString() : null;
  }

  /**
   * Extracts the MQTT message ID from a source offset.
   *
   * @param sourceOffset the source offset map
   * @return the message ID, or -1 if not present
   */
  public static int extractMessageId(final Map<String, Object> sourceOffset) {
    if (sourceOffset == null) {
      return -1;
    }
    final Object id = sourceOffset.get("messageId");
    // Testing for Number accepts the id whether it comes back as Integer or Long. intValue
    // truncates a long that is out of int range.
    if (id instanceof Number n) {
      return n.intValue();
    }
    return -1;
  }

  /**
   * Creates a StreamFlow source offset from an MQTT topic and message ID.
   *
   * @param mqttTopic the MQTT topic
   * @param messageId the MQTT message identifier
   * @param timestamp the message timestamp
   * @return the source offset
   */
  public static SourceOffset createSourceOffset(
      final String mqttTopic, final int messageId, final long timestamp) {
    // This uses the same partition and offset layout as toSourceRecord, and the two must change
    // together.
    return new SourceOffset(
        Map.of("connector", "mqtt-source", "topic", mqttTopic),
        Map.of("messageId", messageId, "timestamp", timestamp));
  }
}
