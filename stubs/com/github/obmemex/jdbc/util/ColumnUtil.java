// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class ColumnUtil {

    /**
     * A Timestamp from a Timestamp, Date, LocalDateTime, LocalDate, epoch milliseconds (a number
     * or digits) or text such as "2024-01-02 03:04:05", "2024-01-02T03:04:05" or "2024-01-02".
     * null stays null.
     */
    public static Timestamp toTimestamp(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+")) {
            return new Timestamp(Long.parseLong(text));
        }
        text = text.replace('T', ' ');
        if (text.length() == 10) {
            text = text + " 00:00:00";
        }
        return Timestamp.valueOf(text);
    }
}
