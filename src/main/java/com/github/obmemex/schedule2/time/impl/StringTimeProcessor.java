/*
 * Stores schedule times as text formatted with one date pattern per instance. Every write path
 * formats through DateUtil with that pattern, and both read paths parse the stored text back with
 * the same pattern. Values written and read must therefore use the same instance or the same
 * pattern.
 */
package com.github.obmemex.schedule2.time.impl;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.schedule2.time.TimeProcessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class StringTimeProcessor extends TimeProcessor {
    /**
     * Pattern shared by formatting and parsing; the no-arg constructor keeps this default, and the
     * factory passes yyyyMMddHHmmss for the compact variant.
     */
    private String format="yyyy-MM-dd HH:mm:ss";

    public StringTimeProcessor() {
    }

    public StringTimeProcessor(String format) {
        this.format = format;
    }

    @Override
    public Object toValue(String time){
        // The incoming text is parsed by the one-argument DateUtil overload, not with this
        // instance's pattern. Only the output is written in the pattern.
        return DateUtil.dateFormat(DateUtil.getLocalDateTime(time), format);
    }

    @Override
    public Timestamp toTimestamp(Object time) throws SQLException {
        if (time==null) return null;
        // Parsing uses this instance's pattern, so a value written in another pattern fails here.
        LocalDateTime localDateTime=DateUtil.getLocalDateTime(String.valueOf(time),format);
        return Timestamp.valueOf(localDateTime);
    }

    @Override
    public Object localTime() {
        // Current time is produced directly as text in this instance's pattern.
        return DateUtil.dateFormat(format);
    }

    @Override
    public long toLong(Object time) throws SQLException {
        if (time==null) return 0L;
        LocalDateTime localDateTime=DateUtil.getLocalDateTime(String.valueOf(time),format);
        return DateUtil.toMilli(localDateTime);
    }

    @Override
    public Object toValue(long sjc, long minutes) {
        sjc-=minutes*60*1000;
        // The offset is applied to epoch millis before they are turned into a LocalDateTime and
        // formatted.
        LocalDateTime localDateTime=DateUtil.getLocalDateTime(sjc);
        return DateUtil.dateFormat(localDateTime,format);
    }

    @Override
    public Object toValue(Timestamp timestamp){
        return DateUtil.dateFormat(timestamp,format);
    }

    @Override
    public Object toValue(LocalDateTime localDateTime) {
        return DateUtil.dateFormat(localDateTime,format);
    }
}
