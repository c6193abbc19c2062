/*
 * Connects the connector to one MongoDB collection and writes batches of documents into it. The
 * constructor builds a driver client from the config (pool bounds, timeouts and optional TLS
 * material read from PEM files), then binds the target collection with the resolved write and read
 * concerns; if binding fails, the fresh client is closed before the error propagates. writeBatch
 * either calls writeDirect straight away or goes through writeInTransaction, which opens a session
 * and runs writeDirect inside it. The write mode picks insertMany or a bulk of replace-by-_id
 * models. A shared closed flag makes close act once and makes later non-empty writes fail.
 */
package com.cydato.connect.mongodb;

import com.mongodb.ClientSessionOptions;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link MongoClientAdapter} backed by a real {@link MongoClient}.
 *
 * <h2>Connection management</h2>
 * One {@link MongoClient} per adapter instance. The driver's internal
 * connection pool is bounded by {@code pool.max}.
 *
 * <h2>Transactions</h2>
 * {@link #writeBatch(List, boolean)} runs the bulk write inside a
 * MongoDB multi-document transaction when {@code transactional=true}.
 * Transactions require a replica set or sharded cluster.
 */
public final class DefaultMongoClientAdapter implements MongoClientAdapter {

    private static final Logger log = LoggerFactory.getLogger(DefaultMongoClientAdapter.class);

    /** Pattern to extract one or more PEM {@code CERTIFICATE} blocks from a file body. */
    private static final Pattern PEM_CERT_PATTERN = Pattern.compile(
                       "-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----",
                       Pattern.DOTALL);
    /** Pattern to extract a {@code PRIVATE KEY} block (plain, RSA or EC header). */
    private static final Pattern PEM_KEY_PATTERN  = Pattern.compile(
                       "-----BEGIN (?:RSA |EC |)PRIVATE KEY-----(.*?)-----END (?:RSA |EC |)PRIVATE KEY-----",
                       Pattern.DOTALL);

    private final MongoDbConnectorConfig                       config;
    /**
     * Created once in the constructor and owned by this adapter; close() is the only place it is
     * shut down.
     */
    private final MongoClient                                  client;
    /**
     * Carries the configured write and read concerns, so every write made through it, with or
     * without a session, uses them.
     */
    private final MongoCollection<org.bson.Document>            collection;
    /**
     * Flipped once by close(); writeBatch checks it, so a non-empty batch after close fails fast
     * instead of reaching a closed client.
     */
    private final AtomicBoolean                                closed = new AtomicBoolean(false);

    public DefaultMongoClientAdapter(final MongoDbConnectorConfig config) {
           this.config = Objects.requireNonNull(config, "config");
           // Kept in a local so the catch block can still close the client when the database or
           // collection lookup throws after buildClient succeeded.
           MongoClient created = null;
           try {
                  created    = buildClient();
                  this.client = created;
                  this.collection = client
                                       .getDatabase(config.database())
                                       .getCollection(config.collection())
                                       .withWriteConcern(resolveWriteConcern())
                                       .withReadConcern(resolveReadConcern());
           } catch (RuntimeException e) {
                  // Null means buildClient itself threw, so there is no client to release.
                  if (created != null) {
                         try { created.close(); } catch (final Exception ignored) { /* best effort */ }
                  }
                  // Rethrown unchanged, so the caller sees the original cause and no half-built
                  // adapter escapes.
                  throw e;
           }
    }

    private MongoClient buildClient() {
           // Parsed first because its TLS flag is consulted below, besides being applied to the
           // builder.
           final ConnectionString cs = new ConnectionString(config.connectionString());

           // applyConnectionString runs after applicationName and before the explicit pool,
           // cluster and socket settings, so those config values override matching options in the
           // connection string.
           final MongoClientSettings.Builder builder = MongoClientSettings.builder()
                  .applicationName(config.applicationName())
                  .applyConnectionString(cs)
                  .retryWrites(config.retryWrites())
                  .codecRegistry(CodecRegistries.fromRegistries(
                         MongoClientSettings.getDefaultCodecRegistry()))
                  .applyToConnectionPoolSettings(poolSettings ->
                         poolSettings
                                .maxSize(config.poolMax())
                                .minSize(config.poolMin())
                                .maxWaitTime(config.poolWaitQueueTimeoutMs(), TimeUnit.MILLISECONDS))
                  .applyToClusterSettings(clusterSettings ->
                         clusterSettings.serverSelectionTimeout(
                              config.serverSelectionTimeoutMs(), TimeUnit.MILLISECONDS))
                  .applyToSocketSettings(socketSettings -> {
                         // A zero or negative timeout leaves the driver's default read timeout in
                         // place rather than passing the value through.
                         if (config.socketTimeoutMs() > 0) {
                                socketSettings.readTimeout(config.socketTimeoutMs(), TimeUnit.MILLISECONDS);
                         }
                  });

           // TLS is switched on by any one of four signals: the config flag, an ssl/tls option in
           // the connection string, a client cert file or a CA file. So supplying only a CA file
           // is enough to enable it.
           if (config.tls() || Boolean.TRUE.equals(cs.getSslEnabled())
                                || config.tlsClientCertFile().isPresent()
                                || config.tlsCaFile().isPresent()) {
                  // Built eagerly here, so unreadable PEM files fail the constructor instead of
                  // the first connection attempt.
                  final SSLContext sslContext = buildSslContext();
                  builder.applyToSslSettings(sslSettings ->
                         sslSettings
                                .enabled(true)
                                .invalidHostNameAllowed(config.tlsAllowInvalidHostnames())
                                .context(sslContext));
           }

           // The driver client connects lazily, so bad hosts surface on the first ping or write,
           // not here.
           return MongoClients.create(builder.build());
    }

    /**
     * Translate the connector's TLS knobs (CA bundle, client cert/key, allow-invalid-certs)
     * into a {@link SSLContext} the MongoDB driver will plug in. Reads PEM files at client
     * construction time — a malformed cert/key surfaces as a fast connect failure rather
     * than a runtime SSL handshake error.
     */
    private SSLContext buildSslContext() {
           try {
                  // ── Trust material ──────────────────────────────
                  final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                                       TrustManagerFactory.getDefaultAlgorithm());
                  if (config.tlsCaFile().isPresent()) {
                         final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                         trustStore.load(null, null);
                         // Each CA file may hold a chain; every certificate in it becomes a
                         // separate trusted entry.
                         final List<Certificate> caCerts = readCertificates(Path.of(config.tlsCaFile().get()));
                         int i = 0;
                         // Aliases must be unique in a KeyStore, so entries are numbered ca-0,
                         // ca-1 and so on; a three-certificate bundle yields three aliases.
                         for (final Certificate c : caCerts) trustStore.setCertificateEntry("ca-" + (i++), c);
                         tmf.init(trustStore);
                  } else {
                         tmf.init((KeyStore) null);    // default JVM trust store
                  }

                  // ── Client key material ─────────────────────────
                  KeyManagerFactory kmf = null;
                  // Both files are required; with only one of them, no key manager is set up,
                  // while TLS stays enabled through the check in buildClient.
                  if (config.tlsClientCertFile().isPresent() && config.tlsClientKeyFile().isPresent()) {
                         final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                         // Loading with a null stream creates an empty in-memory store to fill
                         // below.
                         keyStore.load(null, null);
                         final List<Certificate> clientCerts = readCertificates(Path.of(config.tlsClientCertFile().get()));
                         final PrivateKey key = readPrivateKey(Path.of(config.tlsClientKeyFile().get()));
                         // The empty password here must match the one given to kmf.init, or the
                         // key manager cannot recover the key. The certificate chain from the file
                         // is attached to the key under the alias client.
                         keyStore.setKeyEntry("client", key, new char[0], clientCerts.toArray(new Certificate[0]));
                         kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                         kmf.init(keyStore, new char[0]);
                  }

                  final SSLContext ctx = SSLContext.getInstance("TLS");
                  // A null key-manager array makes the context use its default key source, so no
                  // client certificate is configured.
                  ctx.init(kmf == null ? null : kmf.getKeyManagers(),
                                     config.tlsAllowInvalidCertificates()
                                                ? new javax.net.ssl.TrustManager[]{ trustAllManager() }
                                                : tmf.getTrustManagers(),
                                     null);
                  return ctx;
           } catch (final Exception e) {
                  // All checked failures (I/O, parse, keystore, algorithm) and the
                  // IllegalArgumentExceptions from the readers are wrapped in one unchecked error
                  // that the constructor lets through.
                  throw new IllegalStateException(
                                     "Failed to build SSL context for MongoDB connection (TLS files unreadable or malformed)", e);
           }
    }

    /**
     * Construct a no-op {@link javax.net.ssl.X509TrustManager} for use when
     * {@link MongoDbConnectorConfig#tlsAllowInvalidCertificates()} is {@code true}. Only
     * sensible for lab / dev — never enable in production.
     */
    private static javax.net.ssl.X509TrustManager trustAllManager() {
           return new javax.net.ssl.X509TrustManager() {
                  @Override public void checkClientTrusted(final X509Certificate[] chain, final String authType) { }
                  @Override public void checkServerTrusted(final X509Certificate[] chain, final String authType) { }
                  @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
           };
    }

    /**
     * Read one or more PEM {@code CERTIFICATE} blocks from a file and return the parsed
     * {@link Certificate} list. A single {@code .pem} file may bundle a chain; both cases
     * resolve to the same return shape.
     */
    private static java.util.List<Certificate> readCertificates(final Path pemFile)
                                       throws java.io.IOException, CertificateException {
           // Reads the whole file as text; the regex then scans it for every certificate block.
           final String pem = Files.readString(pemFile);
           final CertificateFactory cf = CertificateFactory.getInstance("X.509");
           final java.util.List<Certificate> result = new ArrayList<>();
           // The lazy group with DOTALL matches each BEGIN/END pair separately, so a bundle of two
           // certificates yields two matches rather than one spanning both.
           final Matcher m = PEM_CERT_PATTERN.matcher(pem);
           while (m.find()) {
                  // The MIME decoder skips the line breaks and other non-base64 characters inside
                  // the PEM body, which the basic decoder would reject.
                  final byte[] der = Base64.getMimeDecoder().decode(m.group(1));
                  result.add(cf.generateCertificate(new ByteArrayInputStream(der)));
           }
           // A file with no certificate block is an error rather than an empty trust or key chain.
           if (result.isEmpty()) {
                  throw new IllegalArgumentException(
                                     "No PEM certificate blocks found in " + pemFile.getFileName());
           }
           return result;
    }

    /**
     * Read an unencrypted PKCS#8 private key from a PEM file. Encrypted keys
     * (needing a passphrase) are not supported.
     */
    private static PrivateKey readPrivateKey(final Path pemFile) throws java.io.IOException {
           final String pem = Files.readString(pemFile);
           // Only the first key block in the file is used.
           final Matcher m = PEM_KEY_PATTERN.matcher(pem);
           if (!m.find()) {
                  throw new IllegalArgumentException(
                                     "No PEM private key block found in " + pemFile.getFileName());
           }
           final byte[] der = Base64.getMimeDecoder().decode(m.group(1));
           // Try RSA first, then EC.
           for (final String algo : new String[] { "RSA", "EC" }) {
                  try {
                         return KeyFactory.getInstance(algo).generatePrivate(new PKCS8EncodedKeySpec(der));
                  } catch (final Exception ignored) { /* try next algorithm */ }
           }
           // Reached only when both algorithms rejected the bytes.
           throw new IllegalStateException(
                                     "Unable to parse private key from " + pemFile.getFileName() + " — expected PKCS#8 RSA or EC");
    }

    private WriteConcern resolveWriteConcern() {
           // Any unrecognised name, including a different letter case, falls back to MAJORITY.
           final WriteConcern wc = switch (config.writeConcern()) {
                  case "MAJORITY"      -> WriteConcern.MAJORITY;
                  case "ACKNOWLEDGED"  -> WriteConcern.ACKNOWLEDGED;
                  case "W1"            -> WriteConcern.W1;
                  case "W2"            -> WriteConcern.W2;
                  case "W3"            -> WriteConcern.W3;
                  case "UNACKNOWLEDGED"-> WriteConcern.UNACKNOWLEDGED;
                  case "JOURNALED"     -> WriteConcern.JOURNALED;
                  default              -> WriteConcern.MAJORITY;
           };
           // JOURNALED is returned as is; every other level gets the configured journal flag. For
           // example, W2 with journal=true becomes w=2 with j=true.
           return wc == WriteConcern.JOURNALED ? wc : wc.withJournal(config.journal());
    }

    private ReadConcern resolveReadConcern() {
           // Unrecognised names fall back to MAJORITY, the same default as the write concern.
           final ReadConcernLevel level = switch (config.readConcern()) {
                  case "LOCAL"        -> ReadConcernLevel.LOCAL;
                  case "AVAILABLE"    -> ReadConcernLevel.AVAILABLE;
                  case "LINEARIZABLE" -> ReadConcernLevel.LINEARIZABLE;
                  case "SNAPSHOT"     -> ReadConcernLevel.SNAPSHOT;
                  default             -> ReadConcernLevel.MAJORITY;
           };
           return new ReadConcern(level);
    }

    @Override
    public void ping() {
           // The command runs on the configured database, so a failed ping surfaces as a driver
           // exception from this call.
           client.getDatabase(config.database()).runCommand(new org.bson.Document("ping", 1));
    }

    @Override
    public BulkResult writeBatch(final List<org.bson.Document> documents, final boolean transactional) {
           Objects.requireNonNull(documents, "documents");
           // Checked before the closed flag, so an empty batch returns zero counts even on a
           // closed adapter.
           if (documents.isEmpty()) {
                  return new BulkResult(0, 0, 0, 0);
           }
           if (closed.get()) {
                  throw new IllegalStateException("MongoClientAdapter is closed");
           }

           if (transactional) {
                  return writeInTransaction(documents);
           }
           // A null session makes writeDirect use the session-less driver overloads.
           return writeDirect(null, documents);
    }

    /** With a session, the writes run in that session (and so in its transaction). */
    private BulkResult writeDirect(final ClientSession session, final List<org.bson.Document> documents) {
           // The switch has no default branch, so adding a MongoWriteMode constant makes this
           // switch expression fail to compile until it is handled.
           return switch (config.writeMode()) {
                  case INSERT -> {
                         final InsertManyOptions opts = new InsertManyOptions()
                                       .ordered(config.orderedBulk());
                         final com.mongodb.client.result.InsertManyResult r =
                                       session == null ? collection.insertMany(documents, opts)
                                                       : collection.insertMany(session, documents, opts);
                         // An unacknowledged write reports no counts.
                         yield new BulkResult(r.wasAcknowledged() ? r.getInsertedIds().size() : 0, 0, 0, 0);
                  }
                  // REPLACE and UPSERT share this path; buildReplaceOps sets the upsert flag that
                  // tells them apart.
                  case REPLACE, UPSERT -> {
                         final List<WriteModel<org.bson.Document>> ops = buildReplaceOps(documents);
                         final BulkWriteOptions bulkOpts = new BulkWriteOptions()
                                       .ordered(config.orderedBulk());
                         final com.mongodb.bulk.BulkWriteResult br =
                                       session == null ? collection.bulkWrite(ops, bulkOpts)
                                                       : collection.bulkWrite(session, ops, bulkOpts);
                         // Unacknowledged results cannot report counts, so zeros are returned
                         // instead of calling the count getters.
                         if (!br.wasAcknowledged()) yield new BulkResult(0, 0, 0, 0);
                         // Only replace models are sent, so the inserted count stays 0 and new
                         // documents appear as upserts. Example: one existing _id with changed
                         // content plus one absent _id in UPSERT mode gives matched 1, modified 1,
                         // upserted 1.
                         yield new BulkResult(
                                       br.getInsertedCount(),
                                       br.getMatchedCount(),
                                       br.getModifiedCount(),
                                       br.getUpserts() == null ? 0 : br.getUpserts().size());
                  }
           };
    }

    private BulkResult writeInTransaction(final List<org.bson.Document> documents) {
           // Uses the same write and read concerns as the collection, applied as the session's
           // default transaction options.
           final TransactionOptions txOpts = TransactionOptions.builder()
                  .writeConcern(resolveWriteConcern())
                  .readConcern(resolveReadConcern())
                  .build();
           try (ClientSession session = client.startSession(
                         ClientSessionOptions.builder().defaultTransactionOptions(txOpts).build())) {
                  // withTransaction commits when the callback returns and aborts when it throws;
                  // the session is closed by try-with-resources either way.
                  return session.withTransaction(() -> writeDirect(session, documents));
           }
    }

    private List<WriteModel<org.bson.Document>> buildReplaceOps(final List<org.bson.Document> documents) {
           // In REPLACE mode a document whose _id matches nothing is not written and adds nothing
           // to the counts.
           final boolean upsert = config.writeMode() == MongoWriteMode.UPSERT;
           final ReplaceOptions opts = new ReplaceOptions().upsert(upsert);

           final List<WriteModel<org.bson.Document>> ops = new ArrayList<>(documents.size());
           // Every document is checked before any write is sent, so a missing _id fails the whole
           // batch with nothing written.
           for (final org.bson.Document d : documents) {
                  final Object id = d.get("_id");
                  if (id == null) {
                         throw new IllegalStateException(
                                       "Document for REPLACE/UPSERT is missing _id — ensure mongodb.id.field is set "
                                                     + "and present in every payload");
                  }
                  final Bson filter = com.mongodb.client.model.Filters.eq("_id", id);
                  // Replaces the whole stored document with d, matched on _id alone.
                  ops.add(new com.mongodb.client.model.ReplaceOneModel<>(filter, d, opts));
           }
           return ops;
    }

    @Override
    public void close() {
           // compareAndSet lets only the first caller close the client; later or concurrent calls
           // do nothing.
           if (closed.compareAndSet(false, true)) {
                  try {
                         client.close();
                  } catch (final Exception e) {
                         // Close failures are logged with the message only and not rethrown, so
                         // close() never throws.
                         log.warn("Error closing MongoClient: {}", e.getMessage());
                  }
           }
    }

    @Override
    public String toString() {
           // Reports only the database, collection and closed flag.
           return "DefaultMongoClientAdapter{database=" + config.database()
                                       + ", collection=" + config.collection()
                                       + ", closed=" + closed.get()
                                       + '}';
    }

    /** Package-private accessor for the underlying client. */
    MongoClient unsafeClient() {
           // Returns the same client even after close(), so callers may receive a closed instance.
           return client;
    }

    /** Package-private accessor for the configured collection. */
    MongoCollection<org.bson.Document> collection() {
           // Returns the collection with the adapter's write and read concerns already applied.
           return collection;
    }
}
