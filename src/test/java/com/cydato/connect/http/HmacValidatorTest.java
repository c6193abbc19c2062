/*
 * Checks that HmacValidator accepts a hex HMAC-SHA256 signature only when it matches both the body
 * and the secret. The prefix sha256= is optional. The expected value is computed here with
 * javax.crypto, so the test does not rely on the validator's own hashing to produce it.
 */
package com.cydato.connect.http;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HmacValidatorTest {

    @Test
    void acceptsOnlyTheSignatureOfThisBodyUnderThisSecret() throws Exception {
        byte[] body = "{\"id\":1}".getBytes(StandardCharsets.UTF_8);
        // HMAC-SHA256("k3y", body), computed independently of HmacValidator
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("k3y".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hex = java.util.HexFormat.of().formatHex(mac.doFinal(body));
        HmacValidator validator = new HmacValidator("k3y");

        assertTrue(validator.validate("sha256=" + hex, body));
        // The bare hex form without the sha256= prefix is accepted as well.
        assertTrue(validator.validate(hex, body));
        assertFalse(validator.validate("sha256=" + hex, "{\"id\":2}".getBytes(StandardCharsets.UTF_8)));
        assertFalse(new HmacValidator("other").validate("sha256=" + hex, body));
        // Dropping the first hex character gives a shorter signature, which must be refused. A
        // null header returns false rather than throwing.
        assertFalse(validator.validate("sha256=" + hex.substring(1), body));
        assertFalse(validator.validate(null, body));
    }
}
