/*
 * Keeps schedule times as java.sql.Timestamp, so the stored form and the Timestamp form are the
 * same object type. Reading goes through ColumnUtil, and text output uses the yyyy-MM-dd HH:mm:ss
 * pattern.
 */
package com.github.obmemex.schedule2.time.impl;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.jdbc.util.ColumnUtil;
import com.github.obmemex.schedule2.time.TimeProcessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class DefaultTimeProcessor extends TimeProcessor {

    @Override
    public Object localTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    public long toLong(Object time) throws SQLException {
        // Delegates to ColumnUtil to turn whatever the column returned into a Timestamp before
        // taking its epoch millis.
        return ColumnUtil.toTimestamp(time).getTime();
    }

    @Override
    public Object toValue(long sjc, long minutes) {
        // The offset is in minutes and is turned into milliseconds (minutes × 60 × 1000) before
        // the subtraction.
        sjc-=minutes*60*1000;
        return new Timestamp(sjc);
    }

    @Override
    public Object toValue(Timestamp timestamp){
        return timestamp;
    }

    @Override
    public String dateToString(Object time) {
        // The cast requires a Timestamp; any other object throws ClassCastException.
        return DateUtil.dateFormat((Timestamp)time,"yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public Object toValue(LocalDateTime localDateTime) {
        return Timestamp.valueOf(localDateTime);
    }
}
