package com.cydato.connect.kafka.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pluggable SASL authentication provider for the Kafka wire protocol.
 *
 * <p>Supports PLAIN, SCRAM-SHA-256/512, and OAUTHBEARER (JWT HMAC-SHA256).</p>
 *
 * <h3>Thread Safety</h3>
 * <p>SCRAM credentials are stored in a {@link ConcurrentHashMap}, so SCRAM
 * users can be added at runtime.</p>
 */
public class SaslAuthProvider {

    private static final Logger log = LoggerFactory.getLogger(SaslAuthProvider.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final int DEFAULT_SCRAM_ITERATIONS = 4096;

    // PLAIN credentials: username → password
    private final Map<String, String> plainCredentials;

    // SCRAM credentials: username → stored credential material
    private final ConcurrentHashMap<String, ScramCredential> scramCredentials =
            new ConcurrentHashMap<>();

    // OAUTHBEARER signing secret
    private volatile byte[] oauthSecret;

    // Enabled mechanisms (ordered)
    private final List<String> supportedMechanisms = new ArrayList<>();

    /**
     * Stored SCRAM credential material (never stores plaintext password).
     */
    public record ScramCredential(
            byte[] salt,
            byte[] storedKey,
            byte[] serverKey,
            int iterations,
            String algorithm  // "SCRAM-SHA-256" or "SCRAM-SHA-512"
    ) {}

    /**
     * Create a SASL auth provider with the given PLAIN credentials.
     *
     * @param plainCredentials username → password map (may be empty)
     */
    public SaslAuthProvider(Map<String, String> plainCredentials) {
        // A null map becomes an empty immutable one. Otherwise the caller's map is kept as given,
        // not copied.
        this.plainCredentials = plainCredentials != null ? plainCredentials : Map.of();
        // PLAIN is advertised only when at least one credential exists.
        if (!this.plainCredentials.isEmpty()) {
            supportedMechanisms.add("PLAIN");
        }
    }

    // ─── User registration (runtime) ────────────────────────

    /**
     * Register a SCRAM user. Computes and stores salted keys for the given mechanism.
     *
     * @param username  SCRAM username
     * @param password  plaintext password (only used during registration, never stored)
     * @param mechanism "SCRAM-SHA-256" or "SCRAM-SHA-512"
     */
    public void addScramUser(String username, String password, String mechanism) {
        // Any mechanism other than SCRAM-SHA-512 selects the SHA-256 algorithms, but the mechanism
        // string is stored and advertised as given.
        String algorithm = mechanism.equals("SCRAM-SHA-512") ? "SHA-512" : "SHA-256";
        String hmacAlg = mechanism.equals("SCRAM-SHA-512") ? "HmacSHA512" : "HmacSHA256";
        String pbkdfAlg = mechanism.equals("SCRAM-SHA-512") ? "PBKDF2WithHmacSHA512" : "PBKDF2WithHmacSHA256";

        try {
            // A fresh 16-byte salt on every call; registering an existing user again replaces its
            // credential.
            byte[] salt = new byte[16];
            SECURE_RANDOM.nextBytes(salt);
            // The derived key length in bits equals the hash output: 256 or 512 bits, that is 32
            // or 64 bytes of salted password.
            PBEKeySpec spec = new PBEKeySpec(
                    password.toCharArray(), salt, DEFAULT_SCRAM_ITERATIONS,
                    mechanism.equals("SCRAM-SHA-512") ? 512 : 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(pbkdfAlg);
            byte[] saltedPassword = factory.generateSecret(spec).getEncoded();

            // client_key = HMAC(salted_password, "Client Key")
            byte[] clientKey = hmac(hmacAlg, saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
            // stored_key = H(client_key)
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] storedKey = digest.digest(clientKey);
            // server_key = HMAC(salted_password, "Server Key")
            byte[] serverKey = hmac(hmacAlg, saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));

            // put replaces any existing entry for this username.
            scramCredentials.put(username, new ScramCredential(salt, storedKey, serverKey, DEFAULT_SCRAM_ITERATIONS, mechanism));
            if (!supportedMechanisms.contains(mechanism)) {
                supportedMechanisms.add(mechanism);
            }
            log.info("SCRAM user '{}' registered for {}", username, mechanism);
        } catch (Exception e) {
            // Algorithm lookup and key derivation failures surface as an unchecked exception.
            throw new RuntimeException("Failed to create SCRAM credential for " + username, e);
        }
    }

    /**
     * Enable OAUTHBEARER mechanism with the given HMAC-SHA256 signing secret.
     *
     * @param secret raw signing secret bytes
     */
    public void enableOAuth(byte[] secret) {
        // The array is kept by reference. The volatile field makes a new secret visible to
        // authenticating threads.
        this.oauthSecret = secret;
        if (!supportedMechanisms.contains("OAUTHBEARER")) {
            supportedMechanisms.add("OAUTHBEARER");
        }
    }

    // ─── Authentication methods ─────────────────────────────

    /**
     * Authenticate using SASL PLAIN.
     *
     * @param token raw PLAIN token bytes: [authzid]\0username\0password
     * @return authenticated username, or null if auth fails
     */
    public String authenticatePlain(byte[] token) {
        String tokenStr = new String(token, StandardCharsets.UTF_8);
        // PLAIN format: [authzid]\0username\0password
        String[] parts = tokenStr.split("\0", -1);
        String username = null;
        String password = null;
        if (parts.length >= 3) {
            username = parts[1];
            password = parts[2];
        } else if (parts.length == 2) {
            username = parts[0];
            password = parts[1];
        }
        if (username == null || password == null) {
            return null;
        }
        String expected = plainCredentials.get(username);
        if (expected != null && expected.equals(password)) {
            return username;
        }
        return null;
    }

    /**
     * SCRAM server-first computation: generate salt and server nonce.
     *
     * @param username   SCRAM username from client-first-message
     * @param clientNonce the r= value from client-first-message
     * @return server-first data (salt, iterations, combined nonce); for an unknown user a
     *         random salt is returned and {@code userExists} is false
     */
    public ScramServerFirst scramServerFirst(String username, String clientNonce) {
        ScramCredential cred = scramCredentials.get(username);
        if (cred == null) {
            // Do NOT reveal whether user exists — still generate a plausible response
            // to prevent user enumeration via timing or error differences.
            byte[] fakeSalt = new byte[16];
            SECURE_RANDOM.nextBytes(fakeSalt);
            // Unknown users get the same shape of reply. scramServerFinal later rejects them
            // because no credential exists.
            return new ScramServerFirst(fakeSalt, DEFAULT_SCRAM_ITERATIONS,
                    clientNonce + generateNonce(), false);
        }
        // The combined nonce is the client nonce followed by 24 Base64 characters from
        // generateNonce.
        String combinedNonce = clientNonce + generateNonce();
        return new ScramServerFirst(cred.salt, cred.iterations, combinedNonce, true);
    }

    public record ScramServerFirst(byte[] salt, int iterations, String combinedNonce, boolean userExists) {}

    /**
     * Validate the SCRAM client-final-message proof.
     *
     * @param username          SCRAM username
     * @param authMessage       the full auth message: client-first-bare + "," + server-first + "," + client-final-without-proof
     * @param clientProof       the client's proof bytes
     * @return server-final data with the server signature, or a result with {@code authenticated}
     *         false and no signature if authentication fails
     */
    public ScramServerFinal scramServerFinal(String username, String authMessage, byte[] clientProof) {
        ScramCredential cred = scramCredentials.get(username);
        if (cred == null) {
            return new ScramServerFinal(false, null);
        }
        try {
            // The algorithm recorded at registration picks the HMAC and hash, not the mechanism
            // the client names.
            String hmacAlg = cred.algorithm.equals("SCRAM-SHA-512") ? "HmacSHA512" : "HmacSHA256";
            String hashAlg = cred.algorithm.equals("SCRAM-SHA-512") ? "SHA-512" : "SHA-256";

            // client_signature = HMAC(stored_key, auth_message)
            byte[] clientSignature = hmac(hmacAlg, cred.storedKey, authMessage.getBytes(StandardCharsets.UTF_8));
            // client_key = clientProof XOR client_signature  (ClientProof = ClientKey XOR ClientSignature)
            byte[] clientKey = xor(clientProof, clientSignature);
            // Verify: H(client_key) == stored_key
            MessageDigest digest = MessageDigest.getInstance(hashAlg);
            byte[] computedStoredKey = digest.digest(clientKey);
            // Constant-time comparison of the recomputed and stored key.
            if (!MessageDigest.isEqual(computedStoredKey, cred.storedKey)) {
                return new ScramServerFinal(false, null);
            }
            // server_signature = HMAC(server_key, auth_message)
            byte[] serverSignature = hmac(hmacAlg, cred.serverKey, authMessage.getBytes(StandardCharsets.UTF_8));
            return new ScramServerFinal(true, serverSignature);
        } catch (Exception e) {
            log.error("SCRAM validation failed for '{}': {}", username, e.getMessage());
            return new ScramServerFinal(false, null);
        }
    }

    public record ScramServerFinal(boolean authenticated, byte[] serverSignature) {}

    /**
     * Authenticate using SASL OAUTHBEARER (simplified JWT HMAC-SHA256 validation).
     *
     * @param jwtToken the raw JWT token string
     * @return authenticated subject (sub claim), or null if validation fails
     */
    public String authenticateOAuth(String jwtToken) {
        // Read once so the whole validation uses one secret even if enableOAuth runs concurrently.
        byte[] secret = this.oauthSecret;
        if (secret == null) {
            return null;
        }
        try {
            // Exactly three dot-separated parts. split drops trailing empty strings, so "a.b."
            // yields two and is rejected.
            String[] parts = jwtToken.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            // Verify HMAC-SHA256 signature
            String signedContent = parts[0] + "." + parts[1];
            byte[] expectedSig = hmac("HmacSHA256", secret, signedContent.getBytes(StandardCharsets.UTF_8));
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] actualSig = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(expectedSig, actualSig)) {
                return null;
            }
            // Extract sub claim from payload
            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            String payload = new String(payloadBytes, StandardCharsets.UTF_8);
            // Simple string scan for "sub"
            int subIdx = payload.indexOf("\"sub\"");
            if (subIdx < 0) {
                return null;
            }
            int colonIdx = payload.indexOf(':', subIdx);
            int quoteStart = payload.indexOf('"', colonIdx + 1);
            int quoteEnd = payload.indexOf('"', quoteStart + 1);
            if (quoteStart < 0 || quoteEnd < 0) {
                return null;
            }
            String subject = payload.substring(quoteStart + 1, quoteEnd);
            // Check exp claim if present
            int expIdx = payload.indexOf("\"exp\"");
            if (expIdx >= 0) {
                int expColon = payload.indexOf(':', expIdx);
                int expStart = expColon + 1;
                while (expStart < payload.length() && !Character.isDigit(payload.charAt(expStart))) {
                    expStart++;
                }
                int expEnd = expStart;
                while (expEnd < payload.length() && Character.isDigit(payload.charAt(expEnd))) {
                    expEnd++;
                }
                // exp is in epoch seconds. The token is still accepted during the second equal to
                // exp. An exp with no digits throws NumberFormatException and returns null.
                long expTime = Long.parseLong(payload.substring(expStart, expEnd));
                if (System.currentTimeMillis() / 1000 > expTime) {
                    log.warn("OAUTHBEARER token expired for subject '{}'", subject);
                    return null;
                }
            }
            return subject;
        } catch (Exception e) {
            log.warn("OAUTHBEARER validation failed: {}", e.getMessage());
            return null;
        }
    }

    // ─── Query methods ──────────────────────────────────────

    /** Returns the ordered list of enabled SASL mechanisms. */
    public List<String> supportedMechanisms() {
        // A read-only view, not a copy; mechanisms added later show through.
        return Collections.unmodifiableList(supportedMechanisms);
    }

    /** Returns true if PLAIN authentication is enabled. */
    public boolean hasPlain() {
        return !plainCredentials.isEmpty();
    }

    /** Returns true if at least one SCRAM user is registered. */
    public boolean hasScram() {
        return !scramCredentials.isEmpty();
    }

    /** Returns true if OAUTHBEARER authentication is enabled. */
    public boolean hasOAuth() {
        return oauthSecret != null;
    }

    // ─── Internal helpers ───────────────────────────────────

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    private static String generateNonce() {
        // 18 bytes encode to exactly 24 Base64 characters with no padding.
        byte[] nonce = new byte[18];
        SECURE_RANDOM.nextBytes(nonce);
        return Base64.getEncoder().encodeToString(nonce);
    }
}
