/*
 * Checked exception, with a message and optional cause, for a record that fails its schema.
 */
package com.cydato.connect.kafka;

/**
 * Thrown when a record does not match its subject's schema.
 */
public class SchemaValidationException extends Exception {
    public SchemaValidationException(String message) { super(message); }
    public SchemaValidationException(String message, Throwable cause) { super(message, cause); }
}
