package com.cydato.connect.connector;

import java.util.List;

/**
 * Descriptive information about a connector implementation.
 */
public record ConnectorMetadata(
        String connectorId,
        String name,
        String description,
        String version,
        String author,
        ConnectorType type,
        List<String> supportedFormats
) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String connectorId;
        private String name;
        private String description;
        private String version;
        private String author;
        private ConnectorType type;
        private List<String> supportedFormats = List.of();

        public Builder connectorId(String connectorId) { this.connectorId = connectorId; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder version(String version) { this.version = version; return this; }
        public Builder author(String author) { this.author = author; return this; }
        public Builder type(ConnectorType type) { this.type = type; return this; }
        public Builder supportedFormats(List<String> supportedFormats) { this.supportedFormats = supportedFormats; return this; }

        public ConnectorMetadata build() {
            return new ConnectorMetadata(connectorId, name, description, version, author, type, supportedFormats);
        }
    }
}
