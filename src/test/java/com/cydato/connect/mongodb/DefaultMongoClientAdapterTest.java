/*
 * Runs DefaultMongoClientAdapter against an in-memory MongoDB-protocol server started once for the
 * class, checking the BulkResult counts for each write mode and write concern, the refusal of
 * transactional writes, and write-mode parsing. Every write or read opens a fresh adapter from a
 * config and closes it afterwards, so the calls share only the server and its stored data. All
 * tests use the database "mongo_test", so each test uses its own collection name.
 */
package com.cydato.connect.mongodb;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.mongodb.MongoClientAdapter.BulkResult;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Against mongo-java-server (de.bwaldvogel, in-memory backend) started here on an ephemeral port. */
class DefaultMongoClientAdapterTest {

    static MongoServer server;
    static String uri;

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // Binds an ephemeral port and returns the connection string that every config uses.
        uri = server.bindAndGetConnectionString();
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    /**
     * The extra arguments are key and value pairs. An odd count runs past the end of the array.
     * They go into a HashMap copy because the Map.of result cannot be changed.
     */
    static MongoDbConnectorConfig config(String collection, String mode, String... extra) {
        Map<String, Object> props = new HashMap<>(Map.of(
                MongoDbConnectorConfig.KEY_CONNECTION_STRING, uri,
                MongoDbConnectorConfig.KEY_DATABASE, "mongo_test",
                MongoDbConnectorConfig.KEY_COLLECTION, collection,
                MongoDbConnectorConfig.KEY_WRITE_MODE, mode,
                MongoDbConnectorConfig.KEY_ID_FIELD, "_id",
                MongoDbConnectorConfig.KEY_SERVER_SELECTION_TIMEOUT_MS, "3000"));
        for (int i = 0; i < extra.length; i += 2) props.put(extra[i], extra[i + 1]);
        return MongoDbConnectorConfig.from(new ConnectorConfig("mongodb-sink", props));
    }

    static BulkResult write(MongoDbConnectorConfig config, boolean transactional, Document... docs) {
        try (DefaultMongoClientAdapter adapter = new DefaultMongoClientAdapter(config)) {
            // ping runs first, so a connection failure surfaces before any write.
            adapter.ping();
            return adapter.writeBatch(List.of(docs), transactional);
        }
    }

    static List<Document> stored(String collection) {
        try (DefaultMongoClientAdapter adapter = new DefaultMongoClientAdapter(config(collection, "INSERT"))) {
            // Sorting by _id gives a fixed order for the list comparisons.
            return adapter.collection().find().sort(new Document("_id", 1)).into(new ArrayList<>());
        }
    }

    static Document doc(int id, int n) {
        return new Document("_id", id).append("n", n);
    }

    @Test
    void insertsReplacesAndUpsertsPerWriteMode() {
        assertEquals(new BulkResult(2, 0, 0, 0), write(config("modes", "INSERT"), false, doc(1, 1), doc(2, 2)));
        // REPLACE only changes documents that already exist: id 1 is replaced and id 3 is skipped.
        // Id 3 first appears through the UPSERT below, which adds it as the last count.
        assertEquals(new BulkResult(0, 1, 1, 0), write(config("modes", "REPLACE"), false, doc(1, 10), doc(3, 3)));
        assertEquals(new BulkResult(0, 1, 1, 1), write(config("modes", "UPSERT"), false, doc(2, 20), doc(3, 30)));
        assertEquals(List.of(doc(1, 10), doc(2, 20), doc(3, 30)), stored("modes"));
    }

    @Test
    void writesUnderEachWriteConcern() {
        int id = 0;
        for (String concern : List.of("MAJORITY", "ACKNOWLEDGED", "W1", "JOURNALED")) {
            assertEquals(new BulkResult(1, 0, 0, 0),
                    write(config("concerns", "INSERT", MongoDbConnectorConfig.KEY_WRITE_CONCERN, concern), false, doc(++id, id)));
        }
        // One document for each of the four concerns.
        assertEquals(id, stored("concerns").size());
        // w:0 needs journal=false. An unacknowledged write has no counts to report; mongo-java-server
        // does not take w:0 (moreToCome) messages, so only the adapter's answer is checked here.
        assertEquals(new BulkResult(0, 0, 0, 0), write(config("concerns", "UPSERT", MongoDbConnectorConfig.KEY_WRITE_CONCERN,
                "unacknowledged", MongoDbConnectorConfig.KEY_JOURNAL, "false"), false, doc(++id, id)));
    }

    @Test
    void transactionalWriteRunsInTheSessionSoAServerWithoutSessionsRefusesIt() {
        // mongo-java-server is a standalone server without sessions or transactions: the driver
        // refuses the session's writes, and nothing is written outside the transaction.
        RuntimeException e = assertThrows(RuntimeException.class, () -> write(config("tx", "INSERT"), true, doc(1, 1)));
        assertTrue(e.getMessage().contains("doesn't support sessions"), e.getMessage());
        assertEquals(List.of(), stored("tx"));
    }

    @Test
    void writeModeParsing() {
        // Parsing trims and ignores case.
        assertEquals(MongoWriteMode.UPSERT, MongoWriteMode.parse(" upsert "));
        assertThrows(IllegalArgumentException.class, () -> MongoWriteMode.parse("delete"));
        // An invalid mode is rejected while the config is built, before any adapter exists.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> config("x", "merge"));
        assertTrue(e.getMessage().startsWith(MongoDbConnectorConfig.KEY_WRITE_MODE + " is invalid: merge"), e.getMessage());
        // The config has no id field key. The string argument is the assertion's failure message,
        // not the expected exception text.
        assertThrows(IllegalArgumentException.class, () -> MongoDbConnectorConfig.from(new ConnectorConfig("mongodb-sink",
                Map.of(MongoDbConnectorConfig.KEY_CONNECTION_STRING, uri, MongoDbConnectorConfig.KEY_WRITE_MODE, "replace"))),
                "REPLACE needs an id field");
    }
}
