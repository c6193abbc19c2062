package com.cydato.connect.converter;

/**
 * Thrown when a record cannot be converted.
 */
public class ConversionException extends RuntimeException {
    public ConversionException(String message, Throwable cause) { super(message, cause); }
}
