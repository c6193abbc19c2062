/*
 * Schema registry routes of the HTTP stand-in: they stand in for a schema registry's REST API (the
 * subjects and their versions), which JsonSchemaValidator reads and which cannot run here.
 *
 *   POST /subjects/{subject}/versions          body {"schema":"<schema as a string>"}: registers it as
 *                                              the subject's next version -> {"id":n}; the same schema
 *                                              again returns its existing id
 *   GET  /subjects/{subject}/versions/latest   -> {"subject","version","id","schema"}, or 404 when the
 *                                              subject has no version
 */
package com.cydato.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps registered schemas per subject in memory. Each distinct schema text gets one id that is
 * shared across subjects, and the latest route reports the size of the version list as the version
 * number.
 */
public final class SchemaRegistryRoutes {

    private static final ObjectMapper JSON = new ObjectMapper();

    private record Version(int id, String schema) {}

    private final Map<String, List<Version>> subjects = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();

    private SchemaRegistryRoutes() {
    }

    /** Adds the routes to the stand-in. */
    public static void install(HttpStandIn standIn) {
        SchemaRegistryRoutes registry = new SchemaRegistryRoutes();
        standIn.route("POST /subjects/*", registry::register, false);
        standIn.route("GET /subjects/*", registry::latest, false);
    }

    private HttpStandIn.Reply register(HttpStandIn.Request req) throws Exception {
        String subject = subject(req.path(), "/versions");
        if (subject == null) return HttpStandIn.Reply.json(404, "{\"error_code\":404,\"message\":\"no such path\"}");
        JsonNode body = JSON.readTree(req.body());
        if (body == null || !body.path("schema").isTextual()) {
            return HttpStandIn.Reply.json(422, "{\"error_code\":42201,\"message\":\"schema is required\"}");
        }
        String schema = body.get("schema").asText();
        JSON.readTree(schema); // an unparseable schema is refused (500 from the stand-in)
        int id = ids.computeIfAbsent(schema, s -> ids.size() + 1);
        List<Version> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
        synchronized (versions) {
            // Only a repeat of the latest version is skipped here. Registering an older schema
            // again after a newer one adds another version, whereas a Confluent Schema Registry
            // returns the existing id and adds no version.
            if (versions.isEmpty() || versions.getLast().id() != id) versions.add(new Version(id, schema));
        }
        return HttpStandIn.Reply.json(200, "{\"id\":" + id + "}");
    }

    private HttpStandIn.Reply latest(HttpStandIn.Request req) {
        String subject = subject(req.path(), "/versions/latest");
        List<Version> versions = subject == null ? null : subjects.get(subject);
        if (versions == null || versions.isEmpty()) {
            return HttpStandIn.Reply.json(404, "{\"error_code\":40401,\"message\":\"Subject not found\"}");
        }
        synchronized (versions) {
            Version latest = versions.getLast();
            ObjectNode out = JSON.createObjectNode();
            out.put("subject", subject);
            out.put("version", versions.size());
            out.put("id", latest.id());
            out.put("schema", latest.schema());
            return HttpStandIn.Reply.json(200, out.toString());
        }
    }

    /** The subject in /subjects/{subject}{suffix}, or null for another path. */
    private static String subject(String path, String suffix) {
        if (!path.endsWith(suffix)) return null;
        String subject = path.substring("/subjects/".length(), path.length() - suffix.length());
        return subject.isEmpty() || subject.contains("/") ? null : subject;
    }
}
