package com.cydato.connect.elasticsearch;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Default {@link ElasticsearchClientAdapter} on the JDK {@link HttpClient}: each
 * {@link #bulk(byte[])} is one {@code POST {url}/_bulk} with an {@code application/x-ndjson} body
 * and the credentials of the configured auth mode. Non-2xx statuses are returned, not thrown.
 */
final class DefaultElasticsearchClientAdapter implements ElasticsearchClientAdapter {

    private final ElasticsearchConnectorConfig config;
    private final HttpClient httpClient;
    private final URI bulkUri;
    private final String authorization;

    DefaultElasticsearchClientAdapter(ElasticsearchConnectorConfig config) {
        this.config = config;
        this.bulkUri = URI.create(config.url() + "/_bulk");
        this.httpClient = HttpClient.newBuilder().connectTimeout(config.connectTimeout()).build();
        this.authorization = switch (config.authMode()) {
            case NONE -> null;
            case BASIC -> "Basic " + Base64.getEncoder().encodeToString(
                    (config.username() + ":" + config.password()).getBytes(StandardCharsets.UTF_8));
            case API_KEY -> "ApiKey " + config.apiKey();
        };
    }

    @Override
    public BulkResponse bulk(byte[] ndjson) throws IOException, InterruptedException {
        HttpRequest.Builder req = HttpRequest.newBuilder(bulkUri)
                .timeout(config.requestTimeout())
                .header("Content-Type", "application/x-ndjson")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(ndjson));
        if (authorization != null) {
            req.header("Authorization", authorization);
        }
        HttpResponse<byte[]> resp = httpClient.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
        TreeMap<String, String> headers = new TreeMap<>();
        resp.headers().map().forEach((k, v) -> {
            if (!v.isEmpty()) headers.put(k.toLowerCase(Locale.ROOT), v.get(0));
        });
        return new BulkResponse(resp.statusCode(), resp.body(), headers);
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
