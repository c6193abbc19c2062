/*
 * Turns a flat map of string properties under s3.* keys into an immutable settings object for an
 * S3 sink or source. Callers go through forSink or forSource. Each builds the object with the
 * private constructor, which applies defaults and parses numbers and booleans, then runs the
 * shared baseValidation checks plus its own side-specific ones. Every problem found is collected
 * into one list and reported in a single IllegalArgumentException, so a caller sees all bad
 * settings at once. A null map or a malformed number fails earlier, with its own exception.
 */
package com.cydato.connect.s3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable, validated configuration for the S3 sink/source.
 * All keys are namespaced under {@code s3.*}.
 */
public final class S3ConnectorConfig {

    /**
     * Property keys read from the input map; they also prefix each validation message, so renaming
     * one changes both lookup and error text.
     */
    public static final String REGION = "s3.region";
    public static final String BUCKET = "s3.bucket";
    public static final String ENDPOINT_OVERRIDE = "s3.endpoint.override";
    public static final String PATH_STYLE_ACCESS = "s3.path.style.access";
    public static final String CREDENTIALS_PROVIDER = "s3.credentials.provider";
    public static final String ACCESS_KEY_ID = "s3.access.key.id";
    public static final String SECRET_ACCESS_KEY = "s3.secret.access.key";
    public static final String SESSION_TOKEN = "s3.session.token";
    public static final String ROLE_ARN = "s3.role.arn";
    public static final String ROLE_SESSION_NAME = "s3.role.session.name";
    public static final String SSE_ALGORITHM = "s3.sse.algorithm";
    public static final String SSE_KMS_KEY_ID = "s3.sse.kms.key.id";
    public static final String SSE_CUSTOMER_KEY = "s3.sse.customer.key";
    public static final String SSE_CUSTOMER_KEY_MD5 = "s3.sse.customer.key.md5";
    public static final String KEY_PREFIX = "s3.key.prefix";
    public static final String KEY_FORMAT = "s3.key.format";
    public static final String BATCH_SIZE = "s3.batch.size";
    public static final String FLUSH_INTERVAL_MS = "s3.flush.interval.ms";
    public static final String MULTIPART_THRESHOLD = "s3.multipart.threshold.bytes";
    public static final String MULTIPART_PART_SIZE = "s3.multipart.part.size.bytes";
    public static final String CONTENT_TYPE = "s3.content.type";
    public static final String POLL_INTERVAL_MS = "s3.poll.interval.ms";
    public static final String LIST_PAGE_SIZE = "s3.list.page.size";
    public static final String PROCESSED_CACHE_MAX = "s3.processed.cache.max";
    public static final String DELETE_AFTER = "s3.delete.after";
    public static final String SUFFIX_FILTER = "s3.suffix.filter";
    public static final String COMPRESSION = "s3.compression";
    public static final String MAX_RETRIES = "s3.max.retries";
    public static final String RETRY_BACKOFF_MS = "s3.retry.backoff.ms";
    public static final String CONNECTION_TIMEOUT_MS = "s3.connection.timeout.ms";

    /**
     * Defaults apply only when a key is absent; the numeric and boolean ones also apply when the
     * value is blank.
     */
    public static final boolean DEFAULT_PATH_STYLE_ACCESS = false;
    public static final String DEFAULT_CREDENTIALS_PROVIDER = "default-chain";
    public static final String DEFAULT_SSE_ALGORITHM = "NONE";
    public static final String DEFAULT_KEY_PREFIX = "";
    public static final String DEFAULT_KEY_FORMAT = "{topic}/{yyyy}/{MM}/{dd}/{HH}/{uuid}.json";
    public static final int DEFAULT_BATCH_SIZE = 500;
    public static final long DEFAULT_FLUSH_INTERVAL_MS = 5_000L;
    /**
     * 100L * 1024 * 1024 = 104,857,600 bytes; the long literal keeps the product in long
     * arithmetic.
     */
    public static final long DEFAULT_MULTIPART_THRESHOLD = 100L * 1024 * 1024;
    /**
     * 16 MiB = 16,777,216 bytes, which clears the 5 MB floor that forSink enforces on part size.
     */
    public static final long DEFAULT_MULTIPART_PART_SIZE = 16L * 1024 * 1024;
    public static final String DEFAULT_CONTENT_TYPE = "application/json";
    public static final long DEFAULT_POLL_INTERVAL_MS = 30_000L;
    public static final int DEFAULT_LIST_PAGE_SIZE = 1_000;
    public static final int DEFAULT_PROCESSED_CACHE_MAX = 100_000;
    public static final boolean DEFAULT_DELETE_AFTER = false;
    public static final String DEFAULT_SUFFIX_FILTER = "";
    public static final String DEFAULT_COMPRESSION = "none";
    public static final int DEFAULT_MAX_RETRIES = 5;
    public static final long DEFAULT_RETRY_BACKOFF_MS = 500L;
    public static final long DEFAULT_CONNECTION_TIMEOUT_MS = 30_000L;

    /**
     * Set.of has no fixed iteration order, so the list printed in the "must be one of" messages
     * may appear in a different order between runs.
     */
    private static final Set<String> VALID_CREDENTIALS_PROVIDERS = Set.of(
            "static", "instance", "irsa", "assume-role", "default-chain");
    /**
     * Matched case-sensitively, because the constructor does not lowercase the algorithm: "aes256"
     * is rejected while "AES256" passes.
     */
    private static final Set<String> VALID_SSE_ALGORITHMS = Set.of(
            "NONE", "AES256", "aws:kms", "AES256-with-customer-key");
    private static final Set<String> VALID_COMPRESSIONS = Set.of("none", "gzip", "zstd");

    private final String region;
    private final String bucket;
    private final String endpointOverride;
    private final boolean pathStyleAccess;
    private final String credentialsProvider;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final String roleArn;
    private final String roleSessionName;
    private final String sseAlgorithm;
    private final String sseKmsKeyId;
    private final String sseCustomerKey;
    private final String sseCustomerKeyMd5;
    private final String keyPrefix;
    private final String keyFormat;
    private final int batchSize;
    private final Duration flushInterval;
    private final long multipartThresholdBytes;
    private final long multipartPartSizeBytes;
    private final String contentType;
    private final Duration pollInterval;
    private final int listPageSize;
    private final int processedCacheMax;
    private final boolean deleteAfter;
    private final String suffixFilter;
    private final String compression;
    private final int maxRetries;
    private final Duration retryBackoff;
    private final Duration connectionTimeout;

    /**
     * Private, so the only instances come from forSink or forSource, and each has passed
     * validation.
     */
    private S3ConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");
        // Region and bucket are kept raw rather than passed through nullable, so a blank value
        // stays blank; baseValidation rejects both null and blank.
        this.region = props.get(REGION);
        this.bucket = props.get(BUCKET);
        // These optional settings go through nullable, so a blank entry reads back as null and
        // callers need to test only for null.
        this.endpointOverride = nullable(props.get(ENDPOINT_OVERRIDE));
        this.pathStyleAccess = getBool(props, PATH_STYLE_ACCESS, DEFAULT_PATH_STYLE_ACCESS);
        // Lowercased with Locale.ROOT so "STATIC" or "Assume-Role" match the lowercase names in
        // VALID_CREDENTIALS_PROVIDERS regardless of the JVM's default locale.
        this.credentialsProvider = props.getOrDefault(CREDENTIALS_PROVIDER, DEFAULT_CREDENTIALS_PROVIDER)
                .toLowerCase(Locale.ROOT);
        this.accessKeyId = nullable(props.get(ACCESS_KEY_ID));
        this.secretAccessKey = nullable(props.get(SECRET_ACCESS_KEY));
        this.sessionToken = nullable(props.get(SESSION_TOKEN));
        this.roleArn = nullable(props.get(ROLE_ARN));
        // getOrDefault substitutes only for an absent key, so an explicitly blank session name
        // stays blank.
        this.roleSessionName = props.getOrDefault(ROLE_SESSION_NAME, "streamflow-connect-s3");
        this.sseAlgorithm = props.getOrDefault(SSE_ALGORITHM, DEFAULT_SSE_ALGORITHM);
        this.sseKmsKeyId = nullable(props.get(SSE_KMS_KEY_ID));
        this.sseCustomerKey = nullable(props.get(SSE_CUSTOMER_KEY));
        this.sseCustomerKeyMd5 = nullable(props.get(SSE_CUSTOMER_KEY_MD5));
        // Plain string settings also use getOrDefault, so a present but empty value wins over the
        // default; for example, an empty compression value then fails validation.
        this.keyPrefix = props.getOrDefault(KEY_PREFIX, DEFAULT_KEY_PREFIX);
        this.keyFormat = props.getOrDefault(KEY_FORMAT, DEFAULT_KEY_FORMAT);
        // A non-numeric value throws NumberFormatException here, inside the constructor, before
        // any error list exists.
        this.batchSize = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
        // Millisecond counts become Durations, so accessors return Durations while the keys stay
        // in milliseconds.
        this.flushInterval = Duration.ofMillis(getLong(props, FLUSH_INTERVAL_MS, DEFAULT_FLUSH_INTERVAL_MS));
        this.multipartThresholdBytes = getLong(props, MULTIPART_THRESHOLD, DEFAULT_MULTIPART_THRESHOLD);
        this.multipartPartSizeBytes = getLong(props, MULTIPART_PART_SIZE, DEFAULT_MULTIPART_PART_SIZE);
        this.contentType = props.getOrDefault(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        this.pollInterval = Duration.ofMillis(getLong(props, POLL_INTERVAL_MS, DEFAULT_POLL_INTERVAL_MS));
        this.listPageSize = getInt(props, LIST_PAGE_SIZE, DEFAULT_LIST_PAGE_SIZE);
        this.processedCacheMax = getInt(props, PROCESSED_CACHE_MAX, DEFAULT_PROCESSED_CACHE_MAX);
        this.deleteAfter = getBool(props, DELETE_AFTER, DEFAULT_DELETE_AFTER);
        this.suffixFilter = props.getOrDefault(SUFFIX_FILTER, DEFAULT_SUFFIX_FILTER);
        this.compression = props.getOrDefault(COMPRESSION, DEFAULT_COMPRESSION).toLowerCase(Locale.ROOT);
        this.maxRetries = getInt(props, MAX_RETRIES, DEFAULT_MAX_RETRIES);
        this.retryBackoff = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
        this.connectionTimeout = Duration.ofMillis(getLong(props, CONNECTION_TIMEOUT_MS, DEFAULT_CONNECTION_TIMEOUT_MS));
    }

    /**
     * Builds and checks the configuration for writing. With region and bucket both missing, the
     * message reads "Invalid S3 sink configuration: s3.region is required; s3.bucket is required".
     */
    public static S3ConnectorConfig forSink(Map<String, String> props) {
        S3ConnectorConfig cfg = new S3ConnectorConfig(props);
        List<String> errors = baseValidation(cfg);
        if (cfg.batchSize <= 0) errors.add(BATCH_SIZE + " must be positive, got " + cfg.batchSize);
        if (cfg.multipartThresholdBytes <= 0) errors.add(MULTIPART_THRESHOLD + " must be positive, got " + cfg.multipartThresholdBytes);
        // 5 * 1024 * 1024 = 5,242,880 is computed as an int and widened for the comparison;
        // 5,242,879 is rejected.
        if (cfg.multipartPartSizeBytes < 5 * 1024 * 1024) errors.add(MULTIPART_PART_SIZE + " must be >= 5 MB (S3 minimum), got " + cfg.multipartPartSizeBytes);
        // The format is only required to be non-blank; its placeholders are not parsed here.
        if (cfg.keyFormat.isBlank()) errors.add(KEY_FORMAT + " must not be blank");
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid S3 sink configuration: " + String.join("; ", errors));
        }
        return cfg;
    }

    /**
     * Builds and checks the configuration for reading objects. The sink-only limits on batch and
     * multipart sizes are not checked on this path.
     */
    public static S3ConnectorConfig forSource(Map<String, String> props) {
        S3ConnectorConfig cfg = new S3ConnectorConfig(props);
        List<String> errors = baseValidation(cfg);
        // The floor is 100 ms, so 99 is reported and 100 is accepted.
        if (cfg.pollInterval.toMillis() < 100) errors.add(POLL_INTERVAL_MS + " must be >= 100 ms, got " + cfg.pollInterval.toMillis());
        // Accepted range is 1 to 1000 inclusive; the default of 1,000 sits exactly on the upper
        // bound.
        if (cfg.listPageSize <= 0 || cfg.listPageSize > 1_000) errors.add(LIST_PAGE_SIZE + " must be between 1 and 1000, got " + cfg.listPageSize);
        if (cfg.processedCacheMax <= 0) errors.add(PROCESSED_CACHE_MAX + " must be positive, got " + cfg.processedCacheMax);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid S3 source configuration: " + String.join("; ", errors));
        }
        return cfg;
    }

    /**
     * Checks shared by both sides and returns a mutable list, so forSink and forSource can append
     * their own errors before deciding whether to throw. Conditional checks compare against the
     * lowercased provider, so "STATIC" still triggers the access key checks.
     */
    private static List<String> baseValidation(S3ConnectorConfig cfg) {
        List<String> errors = new ArrayList<>();
        if (isBlank(cfg.region)) errors.add(REGION + " is required");
        if (isBlank(cfg.bucket)) errors.add(BUCKET + " is required");
        if (!VALID_CREDENTIALS_PROVIDERS.contains(cfg.credentialsProvider)) {
            errors.add(CREDENTIALS_PROVIDER + " must be one of " + VALID_CREDENTIALS_PROVIDERS + ", got '" + cfg.credentialsProvider + "'");
        }
        // Static credentials need both the key id and the secret; the session token is optional
        // and not checked.
        if ("static".equals(cfg.credentialsProvider)) {
            if (isBlank(cfg.accessKeyId)) errors.add(ACCESS_KEY_ID + " is required when credentials.provider=static");
            if (isBlank(cfg.secretAccessKey)) errors.add(SECRET_ACCESS_KEY + " is required when credentials.provider=static");
        }
        if ("assume-role".equals(cfg.credentialsProvider) && isBlank(cfg.roleArn)) {
            errors.add(ROLE_ARN + " is required when credentials.provider=assume-role");
        }
        if (!VALID_SSE_ALGORITHMS.contains(cfg.sseAlgorithm)) {
            errors.add(SSE_ALGORITHM + " must be one of " + VALID_SSE_ALGORITHMS + ", got '" + cfg.sseAlgorithm + "'");
        }
        // Each conditional check adds its error only when its algorithm is selected, so a KMS key
        // id given with AES256 is accepted and simply carried along.
        if ("aws:kms".equals(cfg.sseAlgorithm) && isBlank(cfg.sseKmsKeyId)) {
            errors.add(SSE_KMS_KEY_ID + " is required when sse.algorithm=aws:kms");
        }
        if ("AES256-with-customer-key".equals(cfg.sseAlgorithm)) {
            if (isBlank(cfg.sseCustomerKey)) errors.add(SSE_CUSTOMER_KEY + " is required when sse.algorithm=AES256-with-customer-key");
            if (isBlank(cfg.sseCustomerKeyMd5)) errors.add(SSE_CUSTOMER_KEY_MD5 + " is required when sse.algorithm=AES256-with-customer-key");
        }
        // Compression was lowercased in the constructor, so "GZIP" passes as "gzip".
        if (!VALID_COMPRESSIONS.contains(cfg.compression)) {
            errors.add(COMPRESSION + " must be one of " + VALID_COMPRESSIONS + ", got '" + cfg.compression + "'");
        }
        return errors;
    }

    public String region() { return region; }
    public String bucket() { return bucket; }
    public String endpointOverride() { return endpointOverride; }
    public boolean pathStyleAccess() { return pathStyleAccess; }
    public String credentialsProvider() { return credentialsProvider; }
    public String accessKeyId() { return accessKeyId; }
    public String secretAccessKey() { return secretAccessKey; }
    public String sessionToken() { return sessionToken; }
    public String roleArn() { return roleArn; }
    public String roleSessionName() { return roleSessionName; }
    public String sseAlgorithm() { return sseAlgorithm; }
    public String sseKmsKeyId() { return sseKmsKeyId; }
    public String sseCustomerKey() { return sseCustomerKey; }
    public String sseCustomerKeyMd5() { return sseCustomerKeyMd5; }
    public String keyPrefix() { return keyPrefix; }
    public String keyFormat() { return keyFormat; }
    public int batchSize() { return batchSize; }
    public Duration flushInterval() { return flushInterval; }
    public long multipartThresholdBytes() { return multipartThresholdBytes; }
    public long multipartPartSizeBytes() { return multipartPartSizeBytes; }
    public String contentType() { return contentType; }
    public Duration pollInterval() { return pollInterval; }
    public int listPageSize() { return listPageSize; }
    public int processedCacheMax() { return processedCacheMax; }
    public boolean deleteAfter() { return deleteAfter; }
    public String suffixFilter() { return suffixFilter; }
    public String compression() { return compression; }
    public int maxRetries() { return maxRetries; }
    public Duration retryBackoff() { return retryBackoff; }
    public Duration connectionTimeout() { return connectionTimeout; }

    public String bucketUri() {
        return "s3://" + bucket + "/" + keyPrefix;
    }

    /**
     * Maps null and whitespace-only input to null; any other value is returned unchanged, without
     * trimming.
     */
    private static String nullable(String raw) {
        return (raw == null || raw.isBlank()) ? null : raw;
    }

    private static boolean isBlank(String v) {
        return v == null || v.isBlank();
    }

    /**
     * Blank or absent falls back to the default. Otherwise Integer.parseInt applies, so " 5" with
     * a space or "5.0" throws NumberFormatException.
     */
    private static int getInt(Map<String, String> props, String key, int defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        return Integer.parseInt(raw);
    }

    private static long getLong(Map<String, String> props, String key, long defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        return Long.parseLong(raw);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
     * silently becomes false rather than an error.
     */
    private static boolean getBool(Map<String, String> props, String key, boolean defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        return Boolean.parseBoolean(raw);
    }

    @Override
    public String toString() {
        // Shows only the listed fields, so key ids, secrets, session tokens and customer keys are
        // not included; a null endpoint is printed as "<aws-default>".
        return String.format("S3ConnectorConfig{region='%s', bucket='%s', endpoint=%s, pathStyle=%s, "
                        + "credentialsProvider='%s', sse='%s', keyFormat='%s', compression='%s'}",
                region, bucket, endpointOverride == null ? "<aws-default>" : endpointOverride,
                pathStyleAccess, credentialsProvider, sseAlgorithm, keyFormat, compression);
    }
}
