package com.cydato.connect.jdbc;

import java.util.regex.Pattern;

/**
 * Utility for safe SQL identifier handling in DDL and DML statements.
 * <p>
 * Provides validation of identifiers against SQL injection and proper quoting
 * suitable for use as table or column names in generated SQL statements.
 * <p>
 * Identifiers must match the pattern: {@code [a-zA-Z_][a-zA-Z0-9_.]*}
 * This allows schema-qualified names (e.g., {@code myschema.mytable}) but
 * rejects any characters that could be used for injection.
 */
public final class SqlIdentifier {

    /**
     * Anchored allowlist: the first character is a letter or underscore, and the rest are letters,
     * digits, underscores or dots. Dots let "schema.table" through. "1abc", "a-b", "a b" and
     * anything containing quotes or semicolons fail.
     */
    private static final Pattern SAFE_IDENTIFIER = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_.]*$");

    private SqlIdentifier() {
    }

    /**
     * Validates and quotes a SQL identifier (table name, column name, etc.)
     * suitable for interpolation into DDL/DML statements.
     * <p>
     * Input is validated against a strict allowlist pattern. Any identifier
     * that does not match is rejected with {@link IllegalArgumentException}.
     *
     * @param identifier the raw identifier to validate and quote
     * @return the double-quoted identifier, safe for SQL interpolation
     * @throws IllegalArgumentException if the identifier is null, blank, or contains
     *                                  characters outside the safe allowlist
     */
    public static String quote(String identifier) {
        // This check runs first so a null never reaches the matcher, which would throw
        // NullPointerException instead of IllegalArgumentException.
        if (identifier == null || identifier.isBlank()) {
            throw new IllegalArgumentException("SQL identifier must not be null or blank");
        }
        // Only allowlisted input reaches the quoting below. Example: "orders" becomes
        // "\"orders\"".
        if (!SAFE_IDENTIFIER.matcher(identifier).matches()) {
            throw new IllegalArgumentException(
                    "Invalid SQL identifier: '" + identifier + "'. "
                            + "Only letters, digits, underscores, and dots are allowed.");
        }
        // Escape any double quotes within the identifier (should not occur after validation,
        // but defense-in-depth); each dot-separated part is quoted on its own, so
        // "public.orders" becomes "\"public\".\"orders\"".
        return "\"" + identifier.replace("\"", "\"\"").replace(".", "\".\"") + "\"";
    }

    /**
     * Validates a SQL identifier without quoting.
     *
     * @param identifier the raw identifier to validate
     * @throws IllegalArgumentException if the identifier is null, blank, or fails the safe character check
     */
    public static void validate(String identifier) {
        // Same two checks as quote, in the same order; keep both methods in step.
        if (identifier == null || identifier.isBlank()) {
            throw new IllegalArgumentException("SQL identifier must not be null or blank");
        }
        if (!SAFE_IDENTIFIER.matcher(identifier).matches()) {
            throw new IllegalArgumentException(
                    "Invalid SQL identifier: '" + identifier + "'. "
                            + "Only letters, digits, underscores, and dots are allowed.");
        }
    }
}
