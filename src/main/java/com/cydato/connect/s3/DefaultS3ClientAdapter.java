/*
 * Wraps an AWS SDK v2 S3 client for one configured bucket and maps its failures onto
 * S3OperationException. connect() must run before any operation, because each operation first
 * calls ensureConnected(), which throws IllegalStateException while the client is null. Every
 * operation builds its request from the shared config, adds server-side-encryption settings where
 * they apply, calls the SDK, and passes any AwsServiceException through classify() to set the
 * transient flag. close() shuts down the S3 client and any STS client and clears both fields, so a
 * later connect() builds them again.
 */
package com.cydato.connect.s3;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.auth.credentials.WebIdentityTokenFileCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * Default {@link S3ClientAdapter} implementation backed by the AWS SDK v2
 * {@link S3Client}. Auth path is selected from
 * {@link S3ConnectorConfig#credentialsProvider()}:
 *
 * <ul>
 *   <li>{@code static} - constant access / secret / optional session token</li>
 *   <li>{@code default-chain} - SDK {@link DefaultCredentialsProvider}</li>
 *   <li>{@code assume-role} - STS {@code AssumeRole} bound to {@code role.arn}
 *       with the supplied {@code role.session.name}</li>
 *   <li>{@code instance} - EC2/ECS instance-profile provider directly</li>
 *   <li>{@code irsa} - web-identity token file</li>
 * </ul>
 *
 * AWS service errors are classified by HTTP status + AWS error code into
 * {@link S3OperationException} with a transient/permanent flag; other SDK
 * failures are reported as transient.
 */
public final class DefaultS3ClientAdapter implements S3ClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultS3ClientAdapter.class);

    /**
     * AWS error codes that classify as transient (retryable).
     */
    private static final Set<String> TRANSIENT_ERROR_CODES = Set.of(
            // Service-side
            "ServiceUnavailable",
            "SlowDown",
            "InternalError",
            "RequestTimeout",
            "RequestTimeoutException",
            "ThrottlingException",
            "ProvisionedThroughputExceededException"
    );

    /**
     * Fixed at construction and never null; supplies the bucket, region, endpoint, content type,
     * encryption settings and credentials for every request.
     */
    private final S3ConnectorConfig config;
    /**
     * Null means not connected: connect() sets it, close() clears it, and isConnected() and
     * ensureConnected() test it. It is volatile so that a thread other than the one that connected
     * sees the assignment.
     */
    private volatile S3Client client;
    /**
     * Set only on the assume-role path of buildCredentialsProvider(), and kept so that close() can
     * shut it down along with the S3 client.
     */
    private volatile StsClient stsClient;

    public DefaultS3ClientAdapter(S3ConnectorConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public void connect() {
        // A second call returns here, so it builds neither new credentials nor a new client.
        if (client != null) return;
        // Credentials are built before the client. On the assume-role path this step also creates
        // stsClient as a side effect.
        AwsCredentialsProvider creds = buildCredentialsProvider();
        S3ClientBuilder builder = S3Client.builder()
                .region(Region.of(config.region()))
                .credentialsProvider(creds);
        // Without an override, the SDK picks the endpoint from the region.
        if (config.endpointOverride() != null) {
            builder.endpointOverride(URI.create(config.endpointOverride()));
        }
        // Always applied from config. When true, the bucket goes in the URL path rather than in
        // the host name.
        builder.forcePathStyle(config.pathStyleAccess());
        // The field is assigned only after build() succeeds, so isConnected() never reports true
        // for a client that is only partly built.
        this.client = builder.build();
        LOG.info("S3 client connected: bucket={}, region={}, endpoint={}, credentialsProvider={}",
                 config.bucket(), config.region(),
                 config.endpointOverride() == null ? "<aws-default>" : config.endpointOverride(),
                 config.credentialsProvider());
    }

    @Override
    public boolean isConnected() { return client != null; }

    private AwsCredentialsProvider buildCredentialsProvider() {
        // The provider string selects the branch. Any value not listed reaches the default branch,
        // which throws IllegalStateException because the value is expected to have been validated
        // earlier.
        return switch (config.credentialsProvider()) {
            case "static" -> {
                // If a session token is present, temporary session credentials are used; otherwise
                // the access key and secret form basic credentials.
                if (config.sessionToken() != null) {
                    yield StaticCredentialsProvider.create(
                            AwsSessionCredentials.create(
                                    config.accessKeyId(),
                                    config.secretAccessKey(),
                                    config.sessionToken()));
                }
                yield StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(
                                config.accessKeyId(),
                                config.secretAccessKey()));
            }
            case "instance" -> InstanceProfileCredentialsProvider.builder().build();
            case "irsa" -> WebIdentityTokenFileCredentialsProvider.builder().build();
            case "assume-role" -> {
                // The STS client authenticates through the default chain in order to call
                // AssumeRole. It is stored in the field so close() releases it.
                stsClient = StsClient.builder()
                        .region(Region.of(config.region()))
                        .credentialsProvider(DefaultCredentialsProvider.create())
                        .build();
                AssumeRoleRequest req = AssumeRoleRequest.builder()
                        .roleArn(config.roleArn())
                        .roleSessionName(config.roleSessionName())
                        .build();
                // The provider sends the same AssumeRole request through stsClient whenever it
                // needs fresh role credentials.
                yield StsAssumeRoleCredentialsProvider.builder()
                        .stsClient(stsClient)
                        .refreshRequest(req)
                        .build();
            }
            case "default-chain" -> DefaultCredentialsProvider.create();
            default -> throw new IllegalStateException(
                    "Unknown credentials.provider after validation: "
                            + config.credentialsProvider());
        };
    }

    @Override
    public PutResult putObject(String key, byte[] body, Map<String, String> metadata) {
        ensureConnected();
        // The content type comes from config and is the same for every object. The content length
        // is taken from the array, so a null body fails here with NullPointerException, before the
        // try block.
        PutObjectRequest.Builder req = PutObjectRequest.builder()
                .bucket(config.bucket())
                .key(key)
                .contentType(config.contentType())
                .contentLength((long) body.length);
        applySse(req);
        // Metadata is attached only when non-empty; null and an empty map both send no user
        // metadata.
        if (metadata != null && !metadata.isEmpty()) {
            req.metadata(metadata);
        }
        try {
            PutObjectResponse resp = client.putObject(req.build(),
                    RequestBody.fromBytes(body));
            // The byte count reported is the length of the array passed in, not a value read from
            // the response.
            return new PutResult(resp.eTag(), body.length);
        } catch (AwsServiceException ase) {
            throw classify(ase, "putObject " + key);
        } catch (Exception se) {
            throw new S3OperationException(
                    "putObject failed for " + key, "SdkException", -1, /*transient*/ true, se);
        }
    }

    @Override
    public PutResult putObjectMultipart(String key, byte[] body,
                                        Map<String, String> metadata, long partSize) {
        ensureConnected();
        // The minimum is 5 × 1024 × 1024 = 5,242,880 bytes. The check runs before any request, so
        // a rejected size never creates an upload.
        if (partSize < 5L * 1024 * 1024) {
            throw new IllegalArgumentException(
                    "S3 multipart part size must be >= 5 MB, got " + partSize);
        }
        CreateMultipartUploadRequest.Builder createReq = CreateMultipartUploadRequest.builder()
                .bucket(config.bucket())
                .key(key)
                .contentType(config.contentType());
        applySse(createReq);
        if (metadata != null && !metadata.isEmpty()) {
            createReq.metadata(metadata);
        }
        String uploadId;
        // Only service errors are classified here. No upload id exists yet, so there is nothing to
        // abort.
        try {
            CreateMultipartUploadResponse createResp =
                    client.createMultipartUpload(createReq.build());
            uploadId = createResp.uploadId();
        } catch (AwsServiceException ase) {
            throw classify(ase, "createMultipartUpload " + key);
        }

        List<CompletedPart> completed = new ArrayList<>();
        long totalWritten = 0;
        try {
            int partNumber = 1;
            int offset = 0;
            // Parts are cut in order from the front of the body. Example: a 12 MiB body with a 5
            // MiB part size gives parts 1, 2 and 3 of 5, 5 and 2 MiB. An empty body uploads no
            // parts and sends complete with an empty list.
            while (offset < body.length) {
                // The last part takes whatever bytes remain. The cast to int cannot overflow,
                // because the minimum is never larger than body.length - offset, which is an int.
                int chunkSize = (int) Math.min(partSize, body.length - offset);
                // Each part gets its own copy of its slice, so every part is buffered a second
                // time while it uploads.
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(body, offset, chunk, 0, chunkSize);
                UploadPartRequest.Builder upReq = UploadPartRequest.builder()
                        .bucket(config.bucket())
                        .key(key)
                        .uploadId(uploadId)
                        .partNumber(partNumber)
                        .contentLength((long) chunkSize);
                // SSE-C: each part must carry the same customer key as the create request.
                if ("AES256-with-customer-key".equals(config.sseAlgorithm())) {
                    // SSE-C needs the algorithm, key and key MD5 on every part, matching the
                    // values applySse() put on the create request.
                    upReq.sseCustomerAlgorithm("AES256");
                    upReq.sseCustomerKey(config.sseCustomerKey());
                    upReq.sseCustomerKeyMD5(config.sseCustomerKeyMd5());
                }
                UploadPartResponse upResp = client.uploadPart(upReq.build(),
                        RequestBody.fromBytes(chunk));
                // Completion requires the part numbers paired with the ETags S3 returned for them.
                // The list is built in upload order, so the part numbers are ascending.
                completed.add(CompletedPart.builder()
                        .partNumber(partNumber)
                        .eTag(upResp.eTag())
                        .build());
                // After the loop finishes, totalWritten equals body.length.
                totalWritten += chunkSize;
                offset += chunkSize;
                partNumber++;
            }
            CompleteMultipartUploadRequest doneReq = CompleteMultipartUploadRequest.builder()
                    .bucket(config.bucket())
                    .key(key)
                    .uploadId(uploadId)
                    .multipartUpload(CompletedMultipartUpload.builder().parts(completed).build())
                    .build();
            CompleteMultipartUploadResponse doneResp =
                    client.completeMultipartUpload(doneReq);
            return new PutResult(doneResp.eTag(), totalWritten);
        } catch (AwsServiceException ase) {
            // The upload is aborted before the error is rethrown. abortMultipart() swallows its
            // own failure, so the exception the caller receives is always the original one.
            abortMultipart(key, uploadId);
            throw classify(ase, "uploadPart/complete " + key);
        } catch (RuntimeException ex) {
            // Any other runtime failure during parts or completion is also aborted, then reported
            // as transient with code MultipartFailure and status -1.
            abortMultipart(key, uploadId);
            throw new S3OperationException(
                    "multipart upload failed for " + key, "MultipartFailure", -1,
                    /*transient*/ true, ex);
        }
    }

    /**
     * Best-effort cleanup: a failed abort is only logged as a warning, and the parts already
     * uploaded may remain in the bucket.
     */
    private void abortMultipart(String key, String uploadId) {
        try {
            client.abortMultipartUpload(b -> b
                    .bucket(config.bucket())
                    .key(key)
                    .uploadId(uploadId));
        } catch (Exception abortEx) {
            LOG.warn("S3 abortMultipartUpload failed: key={}, uploadId={}: {}",
                     key, uploadId, abortEx.getMessage());
        }
    }

    /**
     * Maps the configured algorithm onto a single PUT: AES256 selects S3-managed keys, aws:kms
     * adds the KMS key id, and the customer-key variant sends the key and its MD5. Any other value
     * adds no encryption settings.
     */
    private void applySse(PutObjectRequest.Builder req) {
        switch (config.sseAlgorithm()) {
            case "AES256" -> req.serverSideEncryption(ServerSideEncryption.AES256);
            case "aws:kms" -> {
                req.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                req.ssekmsKeyId(config.sseKmsKeyId());
            }
            case "AES256-with-customer-key" -> {
                req.sseCustomerAlgorithm("AES256");
                req.sseCustomerKey(config.sseCustomerKey());
                req.sseCustomerKeyMD5(config.sseCustomerKeyMd5());
            }
            default -> { /* none */ }
        }
    }

    /**
     * The same mapping as for a single PUT, repeated for the create-multipart builder type. It
     * must stay in step with that method, with the per-part SSE-C block and with the read path in
     * getObject().
     */
    private void applySse(CreateMultipartUploadRequest.Builder req) {
        switch (config.sseAlgorithm()) {
            case "AES256" -> req.serverSideEncryption(ServerSideEncryption.AES256);
            case "aws:kms" -> {
                req.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                req.ssekmsKeyId(config.sseKmsKeyId());
            }
            case "AES256-with-customer-key" -> {
                req.sseCustomerAlgorithm("AES256");
                req.sseCustomerKey(config.sseCustomerKey());
                req.sseCustomerKeyMD5(config.sseCustomerKeyMd5());
            }
            default -> { /* none */ }
        }
    }

    @Override
    public ListPage listObjects(String prefix, int maxKeys, String continuationToken) {
        ensureConnected();
        ListObjectsV2Request.Builder req = ListObjectsV2Request.builder()
                .bucket(config.bucket())
                .maxKeys(maxKeys);
        // An empty prefix is treated like null, so the whole bucket is listed.
        if (prefix != null && !prefix.isEmpty()) req.prefix(prefix);
        // A null token requests the first page.
        if (continuationToken != null) req.continuationToken(continuationToken);
        try {
            ListObjectsV2Response resp = client.listObjectsV2(req.build());
            List<S3ObjectSummary> summaries = new ArrayList<>(resp.contents().size());
            for (S3Object o : resp.contents()) {
                // A missing size or last-modified time becomes 0, so every summary carries
                // primitive values.
                summaries.add(new S3ObjectSummary(
                        o.key(),
                        o.size() == null ? 0L : o.size(),
                        o.lastModified() == null ? 0L : o.lastModified().toEpochMilli(),
                        o.eTag()));
            }
            // A null truncation flag from the response counts as false.
            return new ListPage(summaries, resp.nextContinuationToken(),
                    Boolean.TRUE.equals(resp.isTruncated()));
        } catch (AwsServiceException ase) {
            throw classify(ase, "listObjectsV2 prefix=" + prefix);
        }
    }

    @Override
    public byte[] getObject(String key) {
        ensureConnected();
        GetObjectRequest.Builder req = GetObjectRequest.builder()
                .bucket(config.bucket())
                .key(key);
        // SSE-C: re-supply the customer key on read.
        if ("AES256-with-customer-key".equals(config.sseAlgorithm())) {
            req.sseCustomerAlgorithm("AES256");
            req.sseCustomerKey(config.sseCustomerKey());
            req.sseCustomerKeyMD5(config.sseCustomerKeyMd5());
        }
        // The whole object is read into memory. Try-with-resources closes the response stream
        // whether or not the read succeeds.
        try (ResponseInputStream<GetObjectResponse> resp = client.getObject(req.build())) {
            return resp.readAllBytes();
        } catch (AwsServiceException ase) {
            throw classify(ase, "getObject " + key);
        } catch (IOException ioe) {
            throw new S3OperationException(
                    "getObject IO failure for " + key, "IOException", -1,
                    /*transient*/ true, ioe);
        }
    }

    @Override
    public void deleteObject(String key) {
        ensureConnected();
        try {
            // Only service errors are classified here; any other SDK exception propagates
            // unwrapped.
            client.deleteObject(DeleteObjectRequest.builder()
                    .bucket(config.bucket())
                    .key(key)
                    .build());
        } catch (AwsServiceException ase) {
            throw classify(ase, "deleteObject " + key);
        }
    }

    @Override
    public void close() {
        // Errors from closing are ignored, and both fields are cleared, so isConnected() turns
        // false and connect() can build new clients afterwards.
        if (client != null) {
            try { client.close(); } catch (Exception ignored) {}
            client = null;
        }
        if (stsClient != null) {
            try { stsClient.close(); } catch (Exception ignored) {}
            stsClient = null;
        }
    }

    /**
     * Every public operation calls this before building a request, so an unconnected adapter fails
     * fast with IllegalStateException rather than NullPointerException.
     */
    private void ensureConnected() {
        if (client == null) {
            throw new IllegalStateException(
                    "S3 client not connected — call connect() before any operation");
        }
    }

    /**
     * Map an {@link AwsServiceException} to {@link S3OperationException} with a
     * transient/permanent flag:
     *
     * <ul>
     *   <li>Error code in {@link #TRANSIENT_ERROR_CODES} -> transient</li>
     *   <li>HTTP status 5xx -> transient</li>
     *   <li>Otherwise -> permanent</li>
     * </ul>
     */
    private static S3OperationException classify(AwsServiceException ase, String op) {
        // When the service supplies no error details, the simple name of the exception class
        // stands in as the code.
        String code = ase.awsErrorDetails() != null
                ? ase.awsErrorDetails().errorCode()
                : ase.getClass().getSimpleName();
        int status = ase.statusCode();
        // Either test makes the failure transient. Example: status 503 is transient by its status;
        // SlowDown is transient by its code whatever the status; AccessDenied with 403 matches
        // neither and is permanent.
        boolean transientFailure =
                TRANSIENT_ERROR_CODES.contains(code)
                        || (status >= 500 && status < 600);
        // The message combines the operation label, the SDK message, the code and the status, and
        // the original exception is kept as the cause.
        return new S3OperationException(
                op + " failed: " + ase.getMessage() + " [code=" + code + ", status=" + status + "]",
                code, status, transientFailure, ase);
    }
}
