// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a database column type (MySQL/MariaDB or ClickHouse) to the simple name of its Java type.
 */
public class DataFactory {

    private static final DataFactory INSTANCE = new DataFactory();

    private final Map<String, String> javaTypes = new HashMap<>();

    private DataFactory() {
        put("String", "char", "varchar", "tinytext", "text", "mediumtext", "longtext", "enum", "set",
                "json", "string", "fixedstring", "uuid", "enum8", "enum16");
        put("Integer", "tinyint", "smallint", "mediumint", "int", "integer", "int8", "int16", "int32",
                "uint8", "uint16");
        put("Long", "bigint", "int64", "uint32", "uint64");
        put("Double", "float", "double", "real", "float32", "float64");
        put("BigDecimal", "decimal", "numeric", "decimal32", "decimal64", "decimal128");
        put("Date", "date");
        put("Timestamp", "datetime", "timestamp");
    }

    private void put(String javaType, String... dbTypes) {
        for (String dbType : dbTypes) {
            javaTypes.put(dbType, javaType);
        }
    }

    public static DataFactory getInstance() {
        return INSTANCE;
    }

    /**
     * "varchar(32)", "Nullable(String)", "LowCardinality(String)" and "int unsigned" are reduced
     * to their base type first. An unknown type gives "Object".
     */
    public String javaType(String dbType) {
        if (dbType == null) {
            return "Object";
        }
        String type = dbType.trim().toLowerCase(Locale.ROOT);
        while (type.startsWith("nullable(") || type.startsWith("lowcardinality(")) {
            type = type.substring(type.indexOf('(') + 1, type.lastIndexOf(')')).trim();
        }
        int end = type.length();
        for (int i = 0; i < type.length(); i++) {
            char c = type.charAt(i);
            if (c == '(' || c == ' ') {
                end = i;
                break;
            }
        }
        return javaTypes.getOrDefault(type.substring(0, end), "Object");
    }
}
