/*
 * Vendor routes of the HTTP stand-in. They stand in for the intake APIs the vendor sinks write to,
 * which cannot be reached from here: Amplitude, Segment, Mixpanel, PostHog, Customer.io, GA4, Heap
 * (analytics), HubSpot, Salesforce, Zendesk, Intercom, Pipedrive, Freshdesk (CRM), Datadog Logs,
 * Honeycomb, Loki, New Relic, Splunk HEC (observability), ClickHouse's HTTP interface and InfluxDB's
 * write API (OLAP), Airtable, ClickUp (SaaS) and a Power BI push URL, plus PostHog's events API that
 * the PostHog source reads.
 *
 * Each route checks the request as the vendor would (its credential scheme, required fields, per-request
 * limits) and computes its reply from it: the vendor's status code and, where the vendor returns one, a
 * body of its shape (ids, counts, per-record results). ClickHouse JSONEachRow rows and InfluxDB line
 * protocol points are parsed and kept per table (table(name)); the events posted to PostHog's /batch/
 * are served back by GET /api/event/, newest first, after ?after= and up to ?limit=. A 429 with a
 * Retry-After, or a 5xx, is had by HttpStandIn's ?fail=N&status=&retry_after= on any of these paths.
 */
package com.cydato.stubs;

import com.cydato.stubs.HttpStandIn.Reply;
import com.cydato.stubs.HttpStandIn.Request;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers one handler per vendor path on HttpStandIn. Each handler checks the request and throws
 * Refused to end with the vendor's error reply, which add catches and returns as the reply.
 * ClickHouse and InfluxDB rows are kept in tables for table(name). Events accepted by the PostHog
 * batch route go into posthogEvents, which the events route filters, sorts and pages.
 */
public final class VendorRoutes {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter POSTHOG_TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);

    private final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();
    private final List<ObjectNode> posthogEvents = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);

    /** A refusal: the vendor's error reply. */
    private static final class Refused extends RuntimeException {
        final Reply reply;
        Refused(int status, String body) { super(null, null, false, false); reply = Reply.json(status, body); }
    }

    VendorRoutes(HttpStandIn s, HttpStandIn.Route token) {
        add(s, "POST /2/httpapi", this::amplitude);
        add(s, "POST /v1/batch", this::segment);
        add(s, "POST /import", this::mixpanel);
        add(s, "POST /batch/", this::posthogBatch);
        add(s, "GET /api/event/", this::posthogEvents);
        add(s, "POST /api/v2/batch", this::customerIo);
        add(s, "POST /mp/collect", this::ga4);
        add(s, "POST /api/track", this::heap);
        add(s, "POST /crm/v3/objects/*", this::hubspot);
        s.route("POST /services/oauth2/token", token, true);
        add(s, "POST /services/data/*", this::salesforce);
        add(s, "POST /api/v2/tickets/create_many.json", this::zendesk);
        add(s, "POST /events", this::intercom);
        add(s, "POST /api/v2/tickets", this::freshdesk);
        add(s, "POST /api/v2/logs", this::datadog);
        add(s, "POST /1/batch/*", this::honeycomb);
        add(s, "POST /loki/api/v1/push", this::loki);
        add(s, "POST /v1/accounts/*", this::newRelic);
        add(s, "POST /v1/*", this::pipedrive);
        add(s, "POST /services/collector/event", this::splunk);
        add(s, "POST /", this::clickhouse);
        add(s, "POST /api/v2/write", this::influx);
        add(s, "POST /v0/*", this::airtable);
        add(s, "POST /api/v2/list/*", this::clickup);
        add(s, "POST /beta/*", this::powerBi);
    }

    /** Rows kept for a ClickHouse table or an InfluxDB measurement, in arrival order. */
    public List<Map<String, Object>> table(String name) {
        return List.copyOf(tables.getOrDefault(name, List.of()));
    }

    private static void add(HttpStandIn s, String path, HttpStandIn.Route route) {
        s.route(path, req -> {
            try {
                return route.handle(req);
            } catch (Refused r) {
                return r.reply;
            }
        }, false);
    }

    // ---- analytics -----------------------------------------------------------------------------

    private Reply amplitude(Request req) {
        JsonNode b = json(req, 400, "{\"code\":400,\"error\":\"Invalid JSON request body\"}");
        require(!b.path("api_key").asText().isBlank(), 400, "{\"code\":400,\"error\":\"Invalid API key\",\"missing_field\":\"api_key\"}");
        JsonNode events = array(b.path("events"), 400, "{\"code\":400,\"error\":\"Request missing required field\",\"missing_field\":\"events\"}");
        for (JsonNode e : events) {
            require(e.hasNonNull("event_type") && (e.hasNonNull("user_id") || e.hasNonNull("device_id")), 400,
                    "{\"code\":400,\"error\":\"Invalid field values on some events\"}");
        }
        return json(200, obj().put("code", 200).put("events_ingested", events.size())
                .put("payload_size_bytes", req.body().length).put("server_upload_time", System.currentTimeMillis()));
    }

    private Reply segment(Request req) {
        scheme(req, "Basic ", "{\"success\":false,\"error\":\"unauthorized\"}");
        for (JsonNode e : array(json(req, 400, "{\"success\":false}").path("batch"), 400, "{\"success\":false,\"error\":\"no batch\"}")) {
            // Every batch item must carry an event field here, unlike Segment, which also accepts
            // identify, group and other calls that have no event field.
            require(e.hasNonNull("type") && e.hasNonNull("event") && (e.hasNonNull("userId") || e.hasNonNull("anonymousId")),
                    400, "{\"success\":false,\"error\":\"userId or anonymousId is required\"}");
        }
        return json(200, obj().put("success", true));
    }

    private Reply mixpanel(Request req) {
        scheme(req, "Basic ", "{\"code\":401,\"error\":\"Unauthorized\",\"status\":\"error\"}");
        JsonNode events = array(json(req, 400, "{\"code\":400,\"error\":\"invalid JSON\",\"status\":\"Bad Request\"}"),
                400, "{\"code\":400,\"error\":\"expected an array of events\",\"status\":\"Bad Request\"}");
        ArrayNode failed = MAPPER.createArrayNode();
        for (int i = 0; i < events.size(); i++) {
            JsonNode p = events.get(i).path("properties");
            for (String f : List.of("time", "distinct_id", "$insert_id")) {
                if (!events.get(i).hasNonNull("event") || !p.hasNonNull(f)) {
                    failed.addObject().put("index", i).put("field", "properties." + f).put("message", "required");
                    break;
                }
            }
        }
        ObjectNode r = obj().put("num_records_imported", events.size() - failed.size());
        if (!failed.isEmpty()) return json(400, r.put("code", 400).put("status", "Bad Request").set("failed_records", failed));
        return json(200, r.put("code", 200).put("status", "OK"));
    }

    private Reply posthogBatch(Request req) {
        JsonNode b = json(req, 400, "{\"type\":\"validation_error\",\"detail\":\"Malformed request data\"}");
        require(!b.path("api_key").asText().isBlank(), 401,
                "{\"type\":\"authentication_error\",\"detail\":\"Project API key invalid.\"}");
        List<ObjectNode> accepted = new ArrayList<>();
        for (JsonNode e : array(b.path("batch"), 400, "{\"type\":\"validation_error\",\"detail\":\"No batch\"}")) {
            require(e.hasNonNull("event") && e.path("properties").hasNonNull("distinct_id"), 400,
                    "{\"type\":\"validation_error\",\"code\":\"invalid_payload\",\"detail\":\"distinct_id is required\"}");
            Instant ts = e.hasNonNull("timestamp") ? Instant.parse(e.get("timestamp").asText()) : Instant.now();
            ObjectNode stored = obj().put("id", "evt-" + ids.incrementAndGet()).put("distinct_id",
                    e.path("properties").path("distinct_id").asText()).put("event", e.get("event").asText());
            stored.set("properties", e.path("properties"));
            accepted.add(stored.put("timestamp", POSTHOG_TS.format(ts)));
        }
        posthogEvents.addAll(accepted);
        return json(200, obj().put("status", 1));
    }

    private Reply posthogEvents(Request req) {
        scheme(req, "Bearer ", "{\"type\":\"authentication_error\",\"detail\":\"Authentication credentials were not provided.\"}");
        Map<String, String> q = req.queryParams();
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        Instant after = q.containsKey("after") ? Instant.parse(q.get("after")) : Instant.EPOCH;
        Instant before = q.containsKey("before") ? Instant.parse(q.get("before")) : Instant.MAX;
        List<ObjectNode> hits = posthogEvents.stream()
                .filter(e -> { Instant t = Instant.parse(e.get("timestamp").asText()); return t.isAfter(after) && t.isBefore(before); })
                .sorted(Comparator.comparing((ObjectNode e) -> Instant.parse(e.get("timestamp").asText())).reversed())
                .toList();
        ObjectNode r = obj();
        r.putArray("results").addAll(hits.subList(0, Math.min(limit, hits.size())));
        if (hits.size() > limit) {
            q.put("before", hits.get(limit - 1).get("timestamp").asText());
            StringBuilder next = new StringBuilder(req.base()).append(req.path());
            q.forEach((k, v) -> next.append(next.indexOf("?") < 0 ? '?' : '&').append(k).append('=')
                    .append(java.net.URLEncoder.encode(v, StandardCharsets.UTF_8)));
            r.put("next", next.toString());
        } else {
            r.putNull("next");
        }
        return json(200, r);
    }

    private Reply customerIo(Request req) {
        scheme(req, "Basic ", "{\"meta\":{\"error\":\"Unauthorized request\"}}");
        JsonNode batch = array(json(req, 400, "{\"errors\":[{\"reason\":\"invalid json\"}]}").path("batch"), 400,
                "{\"errors\":[{\"reason\":\"batch is required\"}]}");
        for (int i = 0; i < batch.size(); i++) {
            JsonNode e = batch.get(i);
            require(e.hasNonNull("type") && e.hasNonNull("name") && e.path("identifiers").hasNonNull("id"), 400,
                    "{\"errors\":[{\"batch_index\":" + i + ",\"reason\":\"required\",\"field\":\"identifiers\"}]}");
        }
        return json(200, obj());
    }

    private Reply ga4(Request req) {
        Map<String, String> q = req.queryParams();
        // GA4's Measurement Protocol answers 2xx even when the secret is missing or the payload is
        // malformed, and it reports problems only on its debug endpoint. This stub returns 403 or
        // 400 instead.
        require(q.containsKey("measurement_id") && q.containsKey("api_secret"), 403, "{}");
        JsonNode b = json(req, 400, "{}");
        require(b.hasNonNull("client_id") && b.path("events").isArray() && !b.path("events").isEmpty()
                && b.path("events").size() <= 25, 400, "{}");
        return new Reply(204, Map.of(), new byte[0]);
    }

    private Reply heap(Request req) {
        JsonNode b = json(req, 400, "{\"error\":\"invalid json\"}");
        require(b.hasNonNull("app_id") && b.hasNonNull("identity") && b.hasNonNull("event"), 400,
                "{\"error\":\"app_id, identity and event are required\"}");
        return new Reply(200, Map.of(), new byte[0]);
    }

    // ---- CRM -----------------------------------------------------------------------------------

    private Reply hubspot(Request req) {
        require(req.path().endsWith("/batch/create"), 404, "{\"status\":\"error\",\"category\":\"OBJECT_NOT_FOUND\"}");
        scheme(req, "Bearer ", "{\"status\":\"error\",\"message\":\"Authentication credentials not found.\",\"category\":\"INVALID_AUTHENTICATION\"}");
        JsonNode inputs = array(json(req, 400, "{\"status\":\"error\",\"category\":\"VALIDATION_ERROR\"}").path("inputs"), 400,
                "{\"status\":\"error\",\"category\":\"VALIDATION_ERROR\",\"message\":\"inputs is required\"}");
        require(inputs.size() <= 100, 400, "{\"status\":\"error\",\"category\":\"VALIDATION_ERROR\",\"message\":\"Batch size exceeds 100\"}");
        ObjectNode r = obj().put("status", "COMPLETE");
        ArrayNode results = r.putArray("results");
        for (JsonNode in : inputs) {
            ObjectNode o = results.addObject().put("id", String.valueOf(ids.incrementAndGet()));
            o.set("properties", in.path("properties"));
        }
        return json(201, r);
    }

    private Reply salesforce(Request req) {
        require(req.path().endsWith("/composite/sobjects"), 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
        scheme(req, "Bearer ", "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
        JsonNode records = array(json(req, 400, "[{\"errorCode\":\"JSON_PARSER_ERROR\"}]").path("records"), 400,
                "[{\"errorCode\":\"INVALID_FIELD\",\"message\":\"records is required\"}]");
        require(records.size() <= 200, 400, "[{\"errorCode\":\"EXCEEDED_ID_LIMIT\",\"message\":\"record limit exceeded. Limit is 200\"}]");
        ArrayNode results = MAPPER.createArrayNode();
        for (JsonNode rec : records) {
            ObjectNode o = results.addObject();
            if (rec.path("attributes").hasNonNull("type")) {
                o.put("id", "00Q" + ids.incrementAndGet()).put("success", true).putArray("errors");
            } else {
                o.putNull("id").put("success", false).putArray("errors").addObject()
                        .put("statusCode", "INVALID_TYPE").put("message", "Must send a concrete entity type.");
            }
        }
        return json(200, results);
    }

    private Reply zendesk(Request req) {
        scheme(req, "Basic ", "{\"error\":\"Couldn't authenticate you\"}");
        // Only Basic auth with an email/token user passes in this stub, while Zendesk also accepts
        // OAuth Bearer tokens.
        require(basicUser(req).contains("/token"), 401, "{\"error\":\"Couldn't authenticate you\"}");
        JsonNode tickets = array(json(req, 400, "{\"error\":\"InvalidJSON\"}").path("tickets"), 400,
                "{\"error\":\"RecordInvalid\",\"description\":\"tickets is required\"}");
        require(tickets.size() <= 100, 400, "{\"error\":\"TooManyValues\",\"description\":\"At most 100 tickets\"}");
        for (JsonNode t : tickets) {
            require(t.path("comment").hasNonNull("body"), 422, "{\"error\":\"RecordInvalid\",\"description\":\"comment is required\"}");
        }
        long id = ids.incrementAndGet();
        return json(200, obj().set("job_status", obj().put("id", "job-" + id).put("status", "queued")
                .put("total", tickets.size()).put("url", req.base() + "/api/v2/job_statuses/job-" + id + ".json")));
    }

    private Reply intercom(Request req) {
        scheme(req, "Bearer ", "{\"type\":\"error.list\",\"errors\":[{\"code\":\"unauthorized\",\"message\":\"Access Token Invalid\"}]}");
        JsonNode b = json(req, 400, "{\"type\":\"error.list\",\"errors\":[{\"code\":\"parameter_invalid\"}]}");
        // user_id is required here, whereas Intercom's events API also accepts email or id to
        // identify the user.
        for (String f : List.of("event_name", "created_at", "user_id")) {
            require(b.hasNonNull(f), 400, "{\"type\":\"error.list\",\"errors\":[{\"code\":\"parameter_not_found\",\"message\":\"" + f + " is required\"}]}");
        }
        return new Reply(202, Map.of(), new byte[0]);
    }

    private Reply pipedrive(Request req) {
        require(!req.queryParams().getOrDefault("api_token", "").isBlank(), 401,
                "{\"success\":false,\"error\":\"unauthorized access\",\"errorCode\":401}");
        JsonNode b = json(req, 400, "{\"success\":false,\"error\":\"Bad request\"}");
        require(b.isObject() && !b.isEmpty(), 400, "{\"success\":false,\"error\":\"Bad request\"}");
        ObjectNode data = ((ObjectNode) b.deepCopy()).put("id", ids.incrementAndGet());
        return json(201, obj().put("success", true).set("data", data));
    }

    private Reply freshdesk(Request req) {
        scheme(req, "Basic ", "{\"code\":\"invalid_credentials\",\"message\":\"You have to be logged in to perform this action.\"}");
        JsonNode b = json(req, 400, "{\"description\":\"Validation failed\",\"errors\":[{\"code\":\"invalid_json\"}]}");
        // email is the only requester field accepted here, while Freshdesk also takes
        // requester_id, phone and other requester identifiers in its place.
        for (String f : List.of("subject", "description", "email", "priority", "status")) {
            require(b.hasNonNull(f), 400, "{\"description\":\"Validation failed\",\"errors\":[{\"field\":\"" + f
                    + "\",\"message\":\"It should be specified\",\"code\":\"missing_field\"}]}");
        }
        return json(201, ((ObjectNode) b.deepCopy()).put("id", ids.incrementAndGet()));
    }

    // ---- observability -------------------------------------------------------------------------

    private Reply datadog(Request req) {
        require(req.header("DD-API-KEY") != null, 403, "{\"errors\":[\"Forbidden\"]}");
        JsonNode b = json(req, 400, "{\"errors\":[\"Bad Request\"]}");
        require(!b.isArray() || b.size() <= 1000, 413, "{\"errors\":[\"Request Entity Too Large\"]}");
        return json(202, obj());
    }

    private Reply honeycomb(Request req) {
        require(req.header("X-Honeycomb-Team") != null, 401, "{\"error\":\"unknown API key - check your credentials\"}");
        JsonNode events = array(json(req, 400, "{\"error\":\"request body is malformed and cannot be read as JSON\"}"), 400,
                "{\"error\":\"request body should be a JSON array\"}");
        ArrayNode r = MAPPER.createArrayNode();
        for (JsonNode e : events) {
            if (e.path("data").isObject()) r.addObject().put("status", 202);
            else r.addObject().put("status", 400).put("error", "event has no data");
        }
        return json(200, r);
    }

    private Reply loki(Request req) {
        // Only a JSON body is parsed here, while Loki's push endpoint also accepts
        // snappy-compressed protobuf.
        JsonNode streams = array(json(req, 400, "{}").path("streams"), 400, "{}");
        for (JsonNode st : streams) {
            require(st.path("stream").isObject() && !st.path("stream").isEmpty(), 400, "{}");
            for (JsonNode v : array(st.path("values"), 400, "{}")) {
                require(v.size() == 2 && v.get(0).asText().matches("\\d+"), 400, "{}");
            }
        }
        return new Reply(204, Map.of(), new byte[0]);
    }

    private Reply newRelic(Request req) {
        // Only the Api-Key header is accepted here, while New Relic's Event API also takes an
        // X-Insert-Key header.
        require(req.header("Api-Key") != null, 403, "{\"error\":\"Forbidden\"}");
        JsonNode events = array(json(req, 400, "{\"error\":\"Bad JSON\"}"), 400, "{\"error\":\"Expected an array\"}");
        for (JsonNode e : events) require(e.hasNonNull("eventType"), 400, "{\"error\":\"eventType is required\"}");
        return json(200, obj().put("success", true).put("uuid", "nr-" + ids.incrementAndGet()));
    }

    private Reply splunk(Request req) {
        scheme(req, "Splunk ", "{\"text\":\"Token is required\",\"code\":2}");
        // Events are split on newlines here, while Splunk HEC also accepts JSON objects
        // concatenated with no separator between them.
        String[] lines = req.bodyText().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            JsonNode e;
            try { e = MAPPER.readTree(lines[i]); } catch (Exception ex) { e = null; }
            require(e != null && e.isObject(), 400, "{\"text\":\"Invalid data format\",\"code\":6,\"invalid-event-number\":" + i + "}");
            require(e.has("event"), 400, "{\"text\":\"Event field is required\",\"code\":12,\"invalid-event-number\":" + i + "}");
        }
        return json(200, obj().put("text", "Success").put("code", 0));
    }

    // ---- OLAP ----------------------------------------------------------------------------------

    private static final Pattern INSERT = Pattern.compile("(?i)\\s*INSERT\\s+INTO\\s+(\\S+)\\s+FORMAT\\s+JSONEachRow\\s*");

    private Reply clickhouse(Request req) {
        // The statement is read only from the query parameter here, while ClickHouse's HTTP
        // interface also takes the query at the start of a POST body.
        Matcher m = INSERT.matcher(req.queryParams().getOrDefault("query", ""));
        if (!m.matches()) throw refused(400, "Code: 62. DB::Exception: Syntax error: expected INSERT INTO <table> FORMAT JSONEachRow");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : req.bodyText().split("\n")) {
            if (line.isBlank()) continue;
            try {
                JsonNode row = MAPPER.readTree(line);
                if (!row.isObject()) throw new IllegalArgumentException();
                rows.add(MAPPER.convertValue(row, new TypeReference<Map<String, Object>>() {}));
            } catch (Exception e) {
                throw refused(400, "Code: 117. DB::Exception: Cannot parse JSON object here: " + line);
            }
        }
        // A table is created on its first insert here, whereas ClickHouse refuses an INSERT into a
        // table that does not exist.
        tables.computeIfAbsent(m.group(1), k -> new CopyOnWriteArrayList<>()).addAll(rows);
        return new Reply(200, Map.of("X-ClickHouse-Summary", "{\"written_rows\":\"" + rows.size() + "\"}"), new byte[0]);
    }

    private Reply influx(Request req) {
        scheme(req, "Token ", "{\"code\":\"unauthorized\",\"message\":\"unauthorized access\"}");
        Map<String, String> q = req.queryParams();
        require(q.containsKey("org") && q.containsKey("bucket"), 400, "{\"code\":\"invalid\",\"message\":\"org and bucket are required\"}");
        TimeUnit unit = switch (q.getOrDefault("precision", "ns")) {
            case "s" -> TimeUnit.SECONDS; case "ms" -> TimeUnit.MILLISECONDS;
            case "us" -> TimeUnit.MICROSECONDS; case "ns" -> TimeUnit.NANOSECONDS;
            default -> throw refused(400, "{\"code\":\"invalid\",\"message\":\"invalid precision\"}");
        };
        Map<String, List<Map<String, Object>>> points = new LinkedHashMap<>();
        String[] lines = req.bodyText().split("(?<!\\\\)\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            try {
                Map<String, Object> point = new LinkedHashMap<>();
                String measurement = parseLine(lines[i], point);
                // A line without a timestamp is kept with no time here, whereas InfluxDB stamps
                // such a point with the server's time.
                point.computeIfPresent("time", (k, t) -> unit.toMillis((Long) t));
                points.computeIfAbsent(measurement, k -> new ArrayList<>()).add(point);
            } catch (RuntimeException e) {
                throw refused(400, "{\"code\":\"invalid\",\"message\":\"unable to parse '" + lines[i].replace("\"", "\\\"")
                        + "': " + e.getMessage() + " (line " + (i + 1) + ")\"}");
            }
        }
        points.forEach((k, v) -> tables.computeIfAbsent(k, x -> new CopyOnWriteArrayList<>()).addAll(v));
        return new Reply(204, Map.of(), new byte[0]);
    }

    /**
     * One line-protocol line into {@code point} (tags and fields by key, "time" when given); returns
     * the measurement.
     */
    private static String parseLine(String line, Map<String, Object> point) {
        int[] pos = {0};
        String head = token(line, pos, ' ', false);
        List<String> parts = splitUnescaped(head, ',');
        String measurement = unescape(parts.get(0));
        for (String tag : parts.subList(1, parts.size())) {
            List<String> kv = splitUnescaped(tag, '=');
            if (kv.size() != 2) throw new IllegalArgumentException("bad tag " + tag);
            point.put(unescape(kv.get(0)), unescape(kv.get(1)));
        }
        String fields = token(line, pos, ' ', true);
        if (fields.isEmpty()) throw new IllegalArgumentException("no fields");
        for (String f : splitQuoted(fields)) {
            List<String> kv = splitUnescaped(f, '=');
            if (kv.size() < 2) throw new IllegalArgumentException("bad field " + f);
            String v = f.substring(kv.get(0).length() + 1);
            point.put(unescape(kv.get(0)), fieldValue(v));
        }
        String ts = line.substring(Math.min(pos[0], line.length())).trim();
        if (!ts.isEmpty()) point.put("time", Long.parseLong(ts));
        return measurement;
    }

    private static Object fieldValue(String v) {
        if (v.startsWith("\"")) {
            if (v.length() < 2 || !v.endsWith("\"")) throw new IllegalArgumentException("unterminated string");
            return unescape(v.substring(1, v.length() - 1));
        }
        // Unsigned integers with a u suffix, which InfluxDB line protocol accepts, fall through to
        // Double.parseDouble here. "5u", for example, throws, and the whole write is refused with
        // 400.
        if (v.endsWith("i")) return Long.parseLong(v.substring(0, v.length() - 1));
        if (v.matches("(?i)t|true|f|false")) return v.toLowerCase().startsWith("t");
        return Double.parseDouble(v);
    }

    /** Text up to the next unescaped {@code stop} (outside quotes when asked), moving pos past it. */
    private static String token(String s, int[] pos, char stop, boolean quotes) {
        boolean inQuote = false;
        int i = pos[0];
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') { i++; continue; }
            if (quotes && c == '"') inQuote = !inQuote;
            else if (c == stop && !inQuote) break;
        }
        String t = s.substring(pos[0], Math.min(i, s.length()));
        pos[0] = i + 1;
        return t;
    }

    private static List<String> splitUnescaped(String s, char sep) {
        List<String> out = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] <= s.length()) {
            out.add(token(s, pos, sep, false));
            if (sep == '=' && out.size() == 2) break;
        }
        return out;
    }

    private static List<String> splitQuoted(String s) {
        List<String> out = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] <= s.length()) out.add(token(s, pos, ',', true));
        return out;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- SaaS and BI ---------------------------------------------------------------------------

    private Reply airtable(Request req) {
        scheme(req, "Bearer ", "{\"error\":{\"type\":\"AUTHENTICATION_REQUIRED\",\"message\":\"Authentication required\"}}");
        JsonNode records = array(json(req, 400, "{\"error\":{\"type\":\"INVALID_REQUEST_BODY\"}}").path("records"), 422,
                "{\"error\":{\"type\":\"INVALID_REQUEST_MISSING_FIELDS\",\"message\":\"Could not find field \\\"records\\\"\"}}");
        require(records.size() <= 10, 422, "{\"error\":{\"type\":\"INVALID_RECORDS\",\"message\":\"You can create up to 10 records per request\"}}");
        ObjectNode r = obj();
        ArrayNode out = r.putArray("records");
        for (JsonNode rec : records) {
            require(rec.path("fields").isObject(), 422, "{\"error\":{\"type\":\"INVALID_RECORDS\",\"message\":\"fields is required\"}}");
            out.addObject().put("id", "rec" + ids.incrementAndGet()).put("createdTime", Instant.now().toString())
                    .set("fields", rec.get("fields"));
        }
        return json(200, r);
    }

    private Reply clickup(Request req) {
        String[] p = req.path().split("/");
        require(p.length == 6 && p[5].equals("task"), 404, "{\"err\":\"Route not found\",\"ECODE\":\"APP_001\"}");
        require(req.header("Authorization") != null && !req.header("Authorization").isBlank(), 401,
                "{\"err\":\"Token invalid\",\"ECODE\":\"OAUTH_025\"}");
        JsonNode b = json(req, 400, "{\"err\":\"Invalid JSON\",\"ECODE\":\"INPUT_001\"}");
        require(!b.path("name").asText().isBlank(), 400, "{\"err\":\"Task name invalid\",\"ECODE\":\"INPUT_005\"}");
        ObjectNode task = obj().put("id", Long.toString(ids.incrementAndGet(), 36)).put("name", b.get("name").asText())
                .put("description", b.path("description").asText());
        task.putObject("list").put("id", p[4]);
        return json(200, task);
    }

    private Reply powerBi(Request req) {
        require(req.path().endsWith("/rows") && req.queryParams().containsKey("key"), 403,
                "{\"error\":{\"code\":\"PowerBINotAuthorizedException\"}}");
        JsonNode rows = array(json(req, 400, "{\"error\":{\"code\":\"InvalidRequest\",\"message\":\"Invalid JSON\"}}"), 400,
                "{\"error\":{\"code\":\"InvalidRequest\",\"message\":\"Expected an array of rows\"}}");
        require(rows.size() <= 10_000, 400, "{\"error\":{\"code\":\"InvalidRequest\",\"message\":\"Too many rows\"}}");
        return new Reply(200, Map.of(), new byte[0]);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static ObjectNode obj() { return MAPPER.createObjectNode(); }

    private static Reply json(int status, JsonNode body) {
        return Reply.json(status, body.toString());
    }

    private static Refused refused(int status, String body) { return new Refused(status, body); }

    private static void require(boolean ok, int status, String body) {
        if (!ok) throw refused(status, body);
    }

    private static JsonNode json(Request req, int status, String body) {
        try {
            JsonNode n = MAPPER.readTree(req.body());
            if (n != null && !n.isMissingNode()) return n;
        } catch (Exception e) {
            // refused below
        }
        throw refused(status, body);
    }

    private static JsonNode array(JsonNode n, int status, String body) {
        require(n.isArray(), status, body);
        return n;
    }

    /** The Authorization header must use this scheme with a non-blank credential, else 401. */
    private static void scheme(Request req, String scheme, String body) {
        String a = req.header("Authorization");
        require(a != null && a.startsWith(scheme) && !a.substring(scheme.length()).isBlank(), 401, body);
    }

    private static String basicUser(Request req) {
        String decoded = new String(java.util.Base64.getDecoder().decode(req.header("Authorization").substring(6).trim()),
                StandardCharsets.UTF_8);
        return decoded.substring(0, Math.max(0, decoded.lastIndexOf(':')));
    }
}
