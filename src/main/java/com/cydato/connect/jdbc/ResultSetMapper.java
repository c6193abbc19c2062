package com.cydato.connect.jdbc;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps JDBC {@link ResultSet} rows to typed Java objects.
 *
 * <p>Each row is converted to a {@code Map<String, Object>} where
 * keys are lower-cased column names and values are extracted using
 * the most appropriate JDBC getter based on the column type.</p>
 *
 * <p>Unmapped types fall back to {@link ResultSet#getObject(int)}
 * so the connector never silently drops data.</p>
 */
public final class ResultSetMapper {

    private static final Logger log = LoggerFactory.getLogger(ResultSetMapper.class);

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ResultSetMapper() {}

    /**
     * Converts the current row of a {@link ResultSet} to a map.
     *
     * @param rs the result set (must be positioned on a valid row via {@code rs.next()})
     * @return a map of column name (lower-cased) to value, in column order
     * @throws SQLException if a database access error occurs
     */
    public static Map<String, Object> mapRow(ResultSet rs) throws SQLException {
        var meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        // Insertion order follows column order, which toJson relies on for field order.
        var row = new LinkedHashMap<String, Object>(columnCount);

        for (int i = 1; i <= columnCount; i++) {
            // Uses the label rather than the name, so SQL aliases become the keys. Duplicate
            // labels, for example from joins, collapse into one key, and the later column wins.
            String columnName = meta.getColumnLabel(i).toLowerCase();
            Object value = extractValue(rs, i, meta.getColumnType(i));
            row.put(columnName, value);
        }
        return row;
    }

    /**
     * Iterates over all remaining rows in the result set (from the current
     * position) and returns a list of mapped maps.
     *
     * @param rs the result set
     * @return list of mapped rows
     * @throws SQLException if a database access error occurs
     */
    public static List<Map<String, Object>> mapAll(ResultSet rs) throws SQLException {
        var rows = new ArrayList<Map<String, Object>>();
        // Consumes every remaining row, leaving the result set past the last row.
        while (rs.next()) {
            rows.add(mapRow(rs));
        }
        return rows;
    }

    /**
     * Infers an SQL column type name from a Java object.
     *
     * @param value a sample value (may be {@code null})
     * @return the corresponding SQL type name, {@code "TEXT"} if unknown
     */
    public static String inferSqlType(Object value) {
        // Null carries no type, so it falls back to TEXT like unknown types do.
        if (value == null) {
            return "TEXT";
        }
        return switch (value) {
            case Boolean b -> "BOOLEAN";
            case Integer i -> "INTEGER";
            case Long l -> "BIGINT";
            case Float f -> "REAL";
            case Double dbl -> "DOUBLE PRECISION";
            case BigDecimal bd -> "NUMERIC";
            case byte[] bytes -> "BYTEA";
            case LocalDate date -> "DATE";
            case LocalTime time -> "TIME";
            case LocalDateTime dateTime -> "TIMESTAMP";
            // LocalDateTime and Instant both map to TIMESTAMP.
            case Instant inst -> "TIMESTAMP";
            default -> "TEXT";
        };
    }

    // -- Value extraction ----------------------------------------------------

    private static Object extractValue(ResultSet rs, int index, int sqlType) throws SQLException {
        Object value = switch (sqlType) {
            case Types.BOOLEAN, Types.BIT -> {
                boolean v = rs.getBoolean(index);
                // Primitive getters return false or 0 for SQL NULL; wasNull tells those apart from
                // a real value.
                yield rs.wasNull() ? null : v;
            }
            case Types.SMALLINT, Types.TINYINT, Types.INTEGER -> {
                int v = rs.getInt(index);
                yield rs.wasNull() ? null : v;
            }
            case Types.BIGINT -> {
                long v = rs.getLong(index);
                yield rs.wasNull() ? null : v;
            }
            case Types.REAL -> {
                float v = rs.getFloat(index);
                yield rs.wasNull() ? null : v;
            }
            case Types.FLOAT, Types.DOUBLE -> {
                double v = rs.getDouble(index);
                yield rs.wasNull() ? null : v;
            }
            // getBigDecimal returns null for SQL NULL, so no wasNull check is needed.
            case Types.DECIMAL, Types.NUMERIC -> rs.getBigDecimal(index);
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> rs.getBytes(index);
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                    Types.LONGNVARCHAR -> rs.getString(index);
            case Types.DATE -> {
                Date d = rs.getDate(index);
                yield d != null ? d.toLocalDate() : null;
            }
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> {
                Time t = rs.getTime(index);
                yield t != null ? t.toLocalTime() : null;
            }
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> {
                // Without a Calendar argument, the driver reads the value in the JVM default time
                // zone before it becomes an Instant.
                Timestamp ts = rs.getTimestamp(index);
                yield ts != null ? ts.toInstant() : null;
            }
            case Types.CLOB, Types.NCLOB -> {
                Clob clob = rs.getClob(index);
                if (clob != null) {
                    try {
                        // CLOB positions start at 1. The free() in the finally block releases the
                        // CLOB even if reading it throws.
                        yield clob.getSubString(1, (int) clob.length());
                    } finally {
                        clob.free();
                    }
                }
                yield null;
            }
            default -> {
                log.trace("Unmapped SQL type {} at column {}, falling back to getObject", sqlType, index);
                yield rs.getObject(index);
            }
        };
        // Report SQL NULL as null whatever the getter returned
        return rs.wasNull() ? null : value;
    }
}
