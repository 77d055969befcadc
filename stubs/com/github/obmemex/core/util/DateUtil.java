// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * Dates in the local time zone. The default pattern is yyyy-MM-dd HH:mm:ss.
 */
public class DateUtil {

    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String dateFormat(LocalDateTime localDateTime) {
        return dateFormat(localDateTime, PATTERN);
    }

    public static String dateFormat(LocalDateTime localDateTime, String pattern) {
        return localDateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String dateFormat(Timestamp timestamp) {
        return dateFormat(timestamp, PATTERN);
    }

    public static String dateFormat(Timestamp timestamp, String pattern) {
        return dateFormat(timestamp.toLocalDateTime(), pattern);
    }

    /**
     * Now in the given pattern.
     */
    public static String dateFormat(String pattern) {
        return dateFormat(LocalDateTime.now(), pattern);
    }

    /**
     * Today as digits, such as 20240131.
     */
    public static String dateString() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public static LocalDateTime getLocalDateTime(String text) {
        return getLocalDateTime(text, PATTERN);
    }

    /**
     * Parses text in pattern; a pattern without a time of day (yyyy-MM-dd) gives midnight.
     */
    public static LocalDateTime getLocalDateTime(String text, String pattern) {
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern(pattern)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter();
        return LocalDateTime.parse(text, formatter);
    }

    public static LocalDateTime getLocalDateTime(long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }

    public static long toMilli(LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * A duration in milliseconds as text, largest unit first: 3723004 gives "1h 2m 3s 4ms".
     */
    public static String getTimeDes(long millis) {
        long hours = millis / 3600000;
        long minutes = millis / 60000 % 60;
        long seconds = millis / 1000 % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        if (millis >= 1000) {
            sb.append(seconds).append("s ");
        }
        return sb.append(millis % 1000).append("ms").toString();
    }
}
