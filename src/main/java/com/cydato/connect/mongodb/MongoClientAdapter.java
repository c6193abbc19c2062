package com.cydato.connect.mongodb;

import java.util.List;

import org.bson.Document;

/**
 * Thin facade over the MongoDB Java driver. Isolates the connector from
 * driver API changes and provides a test-seam for unit testing without
 * a running MongoDB cluster.
 *
 * <h2>Implementations</h2>
 * <ul>
 *   <li>{@link DefaultMongoClientAdapter} — production implementation
 *       backed by {@link com.mongodb.client.MongoClient}.</li>
 * </ul>
 */
public interface MongoClientAdapter extends AutoCloseable {

      /**
       * Synchronously ping the server.
       */
      void ping();

      /**
       * Write a batch of documents.
       *
       * @param documents the already-converted documents; in replace/upsert mode each
       *                  must have an {@code _id} field set
       * @param transactional whether to wrap the batch in a transaction
       *                      (requires a replica set / sharded cluster)
       * @return per-batch statistics
       */
      BulkResult writeBatch(List<Document> documents, boolean transactional);

      /**
       * Release driver resources. Idempotent.
       */
      @Override
      void close();

      /**
       * Bulk-write result summary.
       *
       * @param inserted         number of documents inserted
       * @param matched          number of documents matched for replace/upsert
       * @param modified         number of documents actually modified (subset of matched)
       * @param upserted         number upserted (upsert mode with target _id absent)
       */
      record BulkResult(int inserted, int matched, int modified, int upserted) {
      }
}
