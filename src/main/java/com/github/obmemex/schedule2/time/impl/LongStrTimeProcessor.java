/*
 * Stores schedule times as epoch milliseconds written as a decimal string. Every write path yields
 * String.valueOf of a long, and both read paths parse it back with Long.valueOf.
 */
package com.github.obmemex.schedule2.time.impl;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.schedule2.time.TimeProcessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class LongStrTimeProcessor extends TimeProcessor {
    @Override
    public Object toValue(String time){
        // The text must use the Timestamp.valueOf layout; it is parsed, then the epoch millis are
        // written out as digits.
        return String.valueOf(Timestamp.valueOf(time).getTime());
    }

    @Override
    public Timestamp toTimestamp(Object time) throws SQLException {
        if (time==null) return null;
        // Any non-null value is printed with String.valueOf and parsed as a long, so a value that
        // is not plain digits throws NumberFormatException.
        return new Timestamp(Long.valueOf(String.valueOf(time)));
    }

    @Override
    public Object localTime() {
        return String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
    }

    @Override
    public long toLong(Object time) throws SQLException {
        if (time==null) return 0L;
        // A null value counts as epoch 0 instead of failing.
        return Long.valueOf(String.valueOf(time));
    }

    @Override
    public Object toValue(long sjc, long minutes) {
        // For example, sjc 1000000 and minutes 10 gives 1000000 − 600000 = 400000, returned as
        // "400000".
        sjc-=minutes*60*1000;
        return String.valueOf(sjc);
    }

    @Override
    public Object toValue(Timestamp timestamp){
        return String.valueOf(timestamp.getTime());
    }

    @Override
    public Object toValue(LocalDateTime localDateTime) {
        return String.valueOf(DateUtil.toMilli(localDateTime));
    }
}
