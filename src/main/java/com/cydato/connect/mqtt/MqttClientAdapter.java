/*
 * Defines the MQTT client contract: connect once with a config, then subscribe, unsubscribe and
 * publish, and finally disconnect or close. close is redeclared without a throws clause so
 * try-with-resources needs no checked-exception handling. Both failure types are unchecked, so
 * callers choose whether to catch them.
 */
package com.cydato.connect.mqtt;

import java.util.List;
import java.util.function.Consumer;

/**
 * Adapter for an MQTT client behind a stable interface.
 */
public interface MqttClientAdapter extends AutoCloseable {

    /**
     * Connects to the MQTT broker using the given configuration.
     *
     * @param config connector config with broker URL, credentials, and last-will
     * @throws MqttConnectException if the connection cannot be established
     */
    void connect(MqttConnectorConfig config);

    /**
     * Subscribes to the given topics.
     *
     * @param topics   topic names or filters
     * @param qos      requested quality of service (0, 1, or 2)
     * @param callback invoked for every message received
     */
    void subscribe(List<String> topics, int qos, Consumer<MqttMessage> callback);

    /**
     * Unsubscribes from the given topics.
     *
     * @param topics topic names or filters
     */
    void unsubscribe(List<String> topics);

    /**
     * Publishes a message.
     *
     * @param message the MQTT message
     * @throws MqttPublishException if the publish fails
     */
    void publish(MqttMessage message);

    /**
     * Returns whether the adapter is currently connected.
     *
     * @return true if connected
     */
    boolean isConnected();

    /**
     * Disconnects from the broker.
     */
    void disconnect();

    /**
     * Closes the adapter and releases all resources.
     */
    @Override
    void close();

    /**
     * Unchecked exception representing a connection failure.
     */
    class MqttConnectException extends RuntimeException {
        /**
         * Used for failures detected directly in the protocol exchange, such as an unexpected
         * CONNACK header or a non-zero return code.
         */
        public MqttConnectException(String message) {
            super(message);
        }

        /**
         * Wraps a lower-level cause such as a socket or TLS error so its stack trace is kept.
         */
        public MqttConnectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unchecked exception representing a publish failure.
     */
    class MqttPublishException extends RuntimeException {
        public MqttPublishException(String message) {
            super(message);
        }

        /**
         * DefaultMqttClientAdapter.publish throws this form, naming the topic and keeping the
         * socket or encoding error as the cause.
         */
        public MqttPublishException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
