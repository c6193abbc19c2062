/*
 * Elasticsearch routes of the HTTP stand-in (HttpStandIn): they stand in for an Elasticsearch
 * cluster's bulk and document read APIs, which cannot run here. They are served under the path
 * prefix /es so they shadow no other route: point elasticsearch.url at {stand-in url}/es. The
 * stand-in's requireHeader(...) applies, so a test can demand the sink's Basic or ApiKey header.
 *
 *   POST /es/_bulk                NDJSON: each action line ({"index":{"_index","_id"}}, the action
 *                                 the sink sends) and its document line are parsed; a JSON-object
 *                                 document is stored in its index (an absent _id gets a generated
 *                                 one), "created" (201) or, for a known _id, "updated" (200) with a
 *                                 rising _version; a document that is not a JSON object is a per-item
 *                                 400 document_parsing_exception. The reply lists one item per action,
 *                                 "errors" true when any failed. A malformed or other action line
 *                                 fails the whole request (400).
 *   GET  /es/{index}/_count       {"count": documents stored in the index}
 *   GET  /es/{index}/_doc/{id}    {"_index","_id","_version","found","_source"}, or 404 found:false
 */
package com.cydato.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ElasticsearchRoutes {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private record Doc(JsonNode source, long version) { }

    private final Map<String, Map<String, Doc>> indices = new ConcurrentHashMap<>();
    private final AtomicLong autoIds = new AtomicLong();

    void install(HttpStandIn standIn) {
        standIn.route("POST /es/_bulk", this::bulk, false);
        standIn.route("GET /es/*", this::read, false);
    }

    private synchronized HttpStandIn.Reply bulk(HttpStandIn.Request req) {
        String[] lines = req.bodyText().split("\n");
        ObjectNode reply = MAPPER.createObjectNode().put("took", 1);
        ArrayNode items = MAPPER.createArrayNode();
        boolean errors = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            JsonNode action;
            try {
                action = MAPPER.readTree(lines[i]);
            } catch (Exception e) {
                return malformed("Malformed action/metadata line [" + (i + 1) + "]");
            }
            String op = action.isObject() && action.size() == 1 ? action.fieldNames().next() : "";
            if (!op.equals("index") || i + 1 >= lines.length) {
                return malformed("Malformed action/metadata line [" + (i + 1) + "], expected index with a document");
            }
            JsonNode meta = action.get(op);
            String index = meta.path("_index").asText("");
            if (index.isEmpty()) return malformed("index is missing on line [" + (i + 1) + "]");
            String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : "auto-" + autoIds.incrementAndGet();
            String docLine = lines[++i];
            ObjectNode result = MAPPER.createObjectNode().put("_index", index).put("_id", id);
            JsonNode doc;
            try {
                doc = MAPPER.readTree(docLine);
            } catch (Exception e) {
                doc = null;
            }
            Map<String, Doc> docs = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
            Doc existing = docs.get(id);
            if (doc == null || !doc.isObject()) {
                errors = true;
                result.put("status", 400).set("error", error("document_parsing_exception",
                        "[1:1] failed to parse: document on line [" + (i + 1) + "] is not a JSON object"));
            } else {
                long version = existing == null ? 1 : existing.version() + 1;
                docs.put(id, new Doc(doc, version));
                result.put("_version", version).put("result", existing == null ? "created" : "updated")
                        .put("status", existing == null ? 201 : 200);
            }
            items.add(MAPPER.createObjectNode().set(op, result));
        }
        reply.put("errors", errors).set("items", items);
        return HttpStandIn.Reply.json(200, reply.toString());
    }

    private HttpStandIn.Reply read(HttpStandIn.Request req) {
        String[] parts = req.path().substring("/es/".length()).split("/");
        Map<String, Doc> docs = indices.getOrDefault(parts[0], Map.of());
        if (parts.length == 2 && parts[1].equals("_count")) {
            return HttpStandIn.Reply.json(200, "{\"count\":" + docs.size() + "}");
        }
        if (parts.length == 3 && parts[1].equals("_doc")) {
            Doc doc = docs.get(parts[2]);
            ObjectNode out = MAPPER.createObjectNode().put("_index", parts[0]).put("_id", parts[2]).put("found", doc != null);
            if (doc == null) return HttpStandIn.Reply.json(404, out.toString());
            out.put("_version", doc.version()).set("_source", doc.source());
            return HttpStandIn.Reply.json(200, out.toString());
        }
        return HttpStandIn.Reply.json(400, "{\"error\":\"unsupported path " + req.path() + "\"}");
    }

    private static ObjectNode error(String type, String reason) {
        return MAPPER.createObjectNode().put("type", type).put("reason", reason);
    }

    private static HttpStandIn.Reply malformed(String reason) {
        ObjectNode body = MAPPER.createObjectNode();
        body.putObject("error").put("type", "illegal_argument_exception").put("reason", reason);
        return new HttpStandIn.Reply(400, Map.of("Content-Type", "application/json"),
                body.put("status", 400).toString().getBytes(StandardCharsets.UTF_8));
    }
}
