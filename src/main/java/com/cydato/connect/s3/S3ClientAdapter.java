package com.cydato.connect.s3;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SDK adapter for S3 access. A single adapter owns one underlying
 * {@link software.amazon.awssdk.services.s3.S3Client} and all credential
 * acquisition (static / default-chain / assume-role / instance / irsa).
 *
 * <p><b>Transient vs. permanent failures.</b> Failures are reported as
 * {@link S3OperationException}, flagged via
 * {@link S3OperationException#isTransient()}:
 *
 * <ul>
 *   <li><b>Transient</b> -- 5xx, throttling and other retryable service
 *       errors, client-side SDK failures.</li>
 *   <li><b>Permanent</b> -- other service errors (for example 4xx such as
 *       {@code AccessDenied} or {@code NoSuchBucket}).</li>
 * </ul>
 */
public interface S3ClientAdapter extends AutoCloseable {

    /**
     * One-shot init. Implementations typically build the underlying S3Client
     * here (and the STS client when {@code credentials.provider=assume-role}).
     * Idempotent: calling twice is a no-op.
     */
    void connect();

    /**
     * In DefaultS3ClientAdapter this only checks that a client has been built; no request is sent.
     */
    boolean isConnected();

    /**
     * Single PUT of a fully-buffered byte payload.
     *
     * @return the S3-returned ETag and the number of bytes written
     */
    PutResult putObject(String key, byte[] body, Map<String, String> userMetadata);

    /**
     * Multipart upload. Rejects part sizes below the 5 MB minimum of the
     * S3 API. Part size is the smallest of {@code partSize} and the remaining
     * bytes for that part.
     *
     * <p>The multipart upload is aborted on any failure after it has been
     * created, to avoid leaving orphaned parts behind.
     */
    PutResult putObjectMultipart(String key, byte[] body, Map<String, String> userMetadata,
                                 long partSize);

    /**
     * List up to {@code maxKeys} objects under {@code prefix}, starting after
     * {@code continuationToken}.
     */
    ListPage listObjects(String prefix, int maxKeys, String continuationToken);

    /**
     * Fetch the bytes of one object.
     */
    byte[] getObject(String key);

    /**
     * Delete one object.
     */
    void deleteObject(String key);

    /**
     * This narrows AutoCloseable.close() to throw no checked exception, so try-with-resources
     * needs no catch for it.
     */
    @Override
    void close();

    /**
     * Result of a successful PUT.
     *
     * @param etag         the S3 {@code ETag} response header.
     * @param bytesWritten bytes written for the object, equal to the size of
     *                     the {@code byte[]} body the caller passed in.
     */
    record PutResult(String etag, long bytesWritten) {}

    /**
     * One page of list results.
     *
     * @param objects              the object summaries on this page.
     * @param nextContinuationToken the continuation token for the next page,
     *                             or {@code null} when this was the last page.
     *                             Pass to the next {@link #listObjects} call.
     * @param isTruncated          {@code true} when the listing was truncated
     *                             to {@code maxKeys} items; callers that page
     *                             manually must keep paging while this is
     *                             {@code true}.
     */
    record ListPage(List<S3ObjectSummary> objects,
                    String nextContinuationToken,
                    boolean isTruncated) {
        /**
         * An empty Optional means there is no further page to request.
         */
        public Optional<String> token() {
            return Optional.ofNullable(nextContinuationToken);
        }
    }

    /**
     * One entry in a {@link ListPage#objects()}. Slimmer than
     * {@link software.amazon.awssdk.services.s3.model.S3Object}.
     */
    record S3ObjectSummary(String key, long size, long lastModifiedEpochMillis, String etag) {}

    /**
     * Adapter-level failure, with a flag for whether the failure is transient
     * (retryable) or permanent.
     */
    final class S3OperationException extends RuntimeException {
        /**
         * Fixed so that serialized instances stay compatible while the fields are unchanged.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The AWS error code, the exception's simple class name, or a fixed label such as
         * "SdkException" or "MultipartFailure" for client-side failures.
         */
        private final String errorCode;
        /**
         * This is -1 when the failure produced no HTTP status.
         */
        private final int httpStatus;
        private final boolean transientFailure;

        /**
         * The cause is kept so callers can reach the underlying SDK or IO exception.
         */
        public S3OperationException(String message, String errorCode, int httpStatus,
                                    boolean transientFailure, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
            this.transientFailure = transientFailure;
        }

        public String errorCode() { return errorCode; }

        public int httpStatus() { return httpStatus; }

        public boolean isTransient() { return transientFailure; }
    }
}
