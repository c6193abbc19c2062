package com.cydato.connect.databricks;

/**
 * Authentication strategies supported by the Databricks JDBC driver.
 *
 * <ul>
 *   <li>{@link #OAUTH_M2M} — service-principal machine-to-machine OAuth.</li>
 *   <li>{@link #PAT} — personal access token.</li>
 *   <li>{@link #USER_PASSWORD} — username + password.</li>
 * </ul>
 */
public enum DatabricksAuthMode {
    OAUTH_M2M,
    PAT,
    USER_PASSWORD;

    /**
     * Null or blank selects OAUTH_M2M. Input is trimmed, upper-cased and has '-' turned into '_',
     * so " oauth-m2m " maps to OAUTH_M2M and "personal-access-token" to PAT; anything else throws,
     * quoting the raw value.
     */
    public static DatabricksAuthMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return OAUTH_M2M;
        }
        String normalised = raw.trim().toUpperCase().replace('-', '_');
        return switch (normalised) {
            case "OAUTH", "OAUTH2", "M2M", "OAUTH_M2M" -> OAUTH_M2M;
            case "TOKEN", "PAT", "PERSONAL_ACCESS_TOKEN" -> PAT;
            case "BASIC", "USER_PASSWORD", "USERPASSWORD", "PASSWORD" -> USER_PASSWORD;
            default -> {
                try {
                    yield valueOf(normalised);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(
                            "Invalid databricks.auth.mode '" + raw
                                    + "' — expected one of: OAUTH_M2M, PAT, USER_PASSWORD");
                }
            }
        };
    }
}
