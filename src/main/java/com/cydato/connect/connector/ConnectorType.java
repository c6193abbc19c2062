package com.cydato.connect.connector;

/**
 * Defines the data flow direction of a StreamFlow connector.
 */
public enum ConnectorType {

    /** The connector reads data from an external system and writes it into StreamFlow topics. */
    SOURCE,

    /** The connector reads data from StreamFlow topics and writes it to an external system. */
    SINK,

    /** The connector can both read from and write to StreamFlow topics. */
    BIDIRECTIONAL
}
