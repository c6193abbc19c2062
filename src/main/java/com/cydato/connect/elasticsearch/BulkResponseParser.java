package com.cydato.connect.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the per-item results of a {@code _bulk} response. The {@code items} array holds one entry
 * per action, in request order, each an object keyed by the action name ({@code index},
 * {@code create}, ...) with a {@code status} and, on failure, an {@code error} object. Items with
 * status 429 or 5xx are transient; every other failed item is terminal.
 */
final class BulkResponseParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BulkResponseParser() {
    }

    static ParsedBulkResponse parse(byte[] body) throws IOException {
        JsonNode root = MAPPER.readTree(body);
        List<ItemError> errors = new ArrayList<>();
        // "errors" false means every item succeeded, so the items are not walked.
        if (root != null && root.path("errors").asBoolean(false)) {
            JsonNode items = root.path("items");
            for (int i = 0; i < items.size(); i++) {
                Iterator<JsonNode> actions = items.get(i).elements();
                if (!actions.hasNext()) continue;
                JsonNode result = actions.next();
                int status = result.path("status").asInt(0);
                JsonNode error = result.path("error");
                if (status >= 200 && status < 300 && error.isMissingNode()) continue;
                boolean transientError = status == 429 || status >= 500;
                errors.add(new ItemError(i, status, error.path("type").asText(null),
                        error.isTextual() ? error.asText() : error.path("reason").asText(null), !transientError));
            }
        }
        return new ParsedBulkResponse(List.copyOf(errors));
    }

    record ParsedBulkResponse(List<ItemError> itemErrors) {

        boolean hasErrors() {
            return !itemErrors.isEmpty();
        }

        boolean hasTransientErrors() {
            return itemErrors.stream().anyMatch(e -> !e.terminal());
        }
    }

    /** One failed item; {@code itemIndex} is its position in the request. */
    record ItemError(int itemIndex, int status, String errorType, String reason, boolean terminal) {
    }
}
