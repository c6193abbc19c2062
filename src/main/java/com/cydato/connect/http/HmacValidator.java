package com.cydato.connect.http;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signature validator.
 *
 * <p>Computes the HMAC-SHA256 of a payload using a shared secret and compares
 * the result against an incoming signature header. Constant-time comparison
 * prevents timing attacks.
 *
 * <p>Signatures are validated in the format: {@code sha256=<hex>}.
 */
public final class HmacValidator {

    private static final String ALGORITHM = "HmacSHA256";
    private static final String PREFIX = "sha256=";
    private static final HexFormat HEX = HexFormat.of();

    private final SecretKeySpec keySpec;
    // The secret is stored as a SecretKeySpec only; the raw String is not kept as a field.

    /**
     * Creates a new validator with the given HMAC secret.
     *
     * @param secret shared secret used for HMAC computation
     * @throws NullPointerException     if secret is null
     * @throws IllegalArgumentException if secret is blank
     */
    public HmacValidator(String secret) {
        Objects.requireNonNull(secret, "HMAC secret must not be null");
        if (secret.isBlank()) {
            throw new IllegalArgumentException("HMAC secret must not be blank");
        }
        // The secret is encoded as UTF-8, so non-ASCII characters must match the other party's
        // UTF-8 encoding byte for byte.
        this.keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    /**
     * Computes the {@code sha256=<hex>} signature for the given payload.
     *
     * @param payload raw request body bytes (not null)
     * @return signature string in {@code sha256=<hex>} format
     * @throws NullPointerException if payload is null
     */
    public String sign(byte[] payload) {
        Objects.requireNonNull(payload, "payload must not be null");
        try {
            // A new Mac is created on every call because Mac instances are stateful and not
            // thread-safe, so one validator can be shared across threads.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(keySpec);
            byte[] hash = mac.doFinal(payload);
            // HexFormat.of() emits lowercase hex. The 32-byte SHA-256 digest gives 64 hex
            // characters, so the result is always 71 characters including the prefix.
            return PREFIX + HEX.formatHex(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Failed to compute HMAC-SHA256", e);
        }
    }

    /**
     * Validates a received signature against the computed signature for the payload.
     *
     * <p>Both the incoming signature and the computed signature are compared
     * in constant time using {@link MessageDigest#isEqual}.
     *
     * @param signatureHeader the full header value, e.g. {@code sha256=abc123…}
     *                        or just the hex portion
     * @param payload         the raw request body bytes
     * @return {@code true} if the signature matches
     */
    public boolean validate(String signatureHeader, byte[] payload) {
        // Null input counts as a failed match instead of throwing, unlike sign().
        if (signatureHeader == null || payload == null) {
            return false;
        }
        String computed = sign(payload);
        // Accept both the prefixed form and plain hex
        String incoming = signatureHeader.startsWith(PREFIX)
                ? signatureHeader
                : PREFIX + signatureHeader;
        // The comparison is case-sensitive, so an uppercase hex header never matches the lowercase
        // computed value. A length difference returns false.
        return constantTimeEquals(computed, incoming);
    }

    // Constant-time string comparison via MessageDigest.isEqual
    private static boolean constantTimeEquals(String a, String b) {
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(aBytes, bBytes);
    }
}
