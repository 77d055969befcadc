/*
 * Checks TimeProcessor for each value form named by its type key: epoch milliseconds as a long or
 * as a string, text with separators, text of bare digits, and a Timestamp for "other". Every form
 * converts one instant, 2024-03-05 06:07:08, to and from text, Timestamp, milliseconds and
 * LocalDateTime. A second test checks which inputs convertOracleDate turns into Timestamps.
 */
package com.github.obmemex.schedule2.time;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class TimeProcessorTest {

    private static final String TEXT = "2024-03-05 06:07:08";
    /**
     * Timestamp.valueOf reads the text in the JVM's default zone, so ms depends on that zone, but
     * both sides of every check use it.
     */
    private static final Timestamp TS = Timestamp.valueOf(TEXT);

    @Test
    void eachValueFormRoundTripsOneInstant() throws Exception {
        long ms = TS.getTime();
        Map<String, Object> values = Map.of("timeLong", ms, "timeLongString", String.valueOf(ms),
                "timeString", TEXT, "timeString1", "20240305060708", "other", TS);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            TimeProcessor processor = TimeProcessor.createTimeProcessor(entry.getKey(), "");
            Object value = entry.getValue();
            String type = entry.getKey();
            assertEquals(value, processor.toValue(TEXT), type);
            assertEquals(TS, processor.toTimestamp(value), type);
            assertEquals(ms, processor.toLong(value), type);
            // A second argument of 30 takes 30 minutes off: 06:37:08 minus 30 minutes gives back
            // the value for 06:07:08.
            assertEquals(value, processor.toValue(ms + 30 * 60 * 1000, 30), type);
            assertEquals(value, processor.toValue(TS), type);
            assertEquals(value, processor.toValue(LocalDateTime.of(2024, 3, 5, 6, 7, 8)), type);
            // Timestamp.toString would add ".0", so the "other" form is expected to format to the
            // plain text.
            assertEquals(type.equals("other") ? TEXT : String.valueOf(value), processor.dateToString(value), type);
            // localTime yields a value of the same class as the form's values.
            assertInstanceOf(value.getClass(), processor.localTime(), type);
        }
    }

    @Test
    void oracleDatesTextAndJavaDatesBecomeTimestamps() throws Exception {
        assertEquals(TS, TimeProcessor.convertOracleDate(TEXT));
        assertEquals(TS, TimeProcessor.convertOracleDate(TS));
        assertEquals(TS, TimeProcessor.convertOracleDate(new Date(TS.getTime())));
        assertEquals(TS, TimeProcessor.convertOracleDate(new TIMESTAMP(TS)));
        assertEquals(TS, TimeProcessor.convertOracleDate(new DATE(TS)));
        assertNull(TimeProcessor.convertOracleDate(null));
        // An Integer is not a date form, so the result is null, just as for null.
        assertNull(TimeProcessor.convertOracleDate(5));
    }
}
