/*
 * Stores schedule times as epoch milliseconds held in a Long. On the way back it accepts either a
 * Long or a BigDecimal, which is how a numeric column may arrive from JDBC. A null value maps to a
 * null Timestamp or to 0 from toLong.
 */
package com.github.obmemex.schedule2.time.impl;

import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.schedule2.time.TimeProcessor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class LongTimeProcessor extends TimeProcessor {

    @Override
    public Object toValue(String time){
        // Text must follow the Timestamp.valueOf layout; a null string returns null instead of
        // throwing.
        if (time==null) return null;
        return Timestamp.valueOf(time).getTime();
    }

    @Override
    public Timestamp toTimestamp(Object time) throws SQLException {
        if (time==null) return null;
        long value;
        // BigDecimal.longValue drops any fraction. Any other type is cast straight to Long and
        // throws ClassCastException if it is not one.
        if (time instanceof BigDecimal){
            value= ((BigDecimal) time).longValue();
        }else{
            value=(Long)time;
        }
        return new Timestamp(value);
    }

    @Override
    public Object localTime() {
        return System.currentTimeMillis();
    }

    @Override
    public long toLong(Object time) throws SQLException {
        if (time!=null){
            long value;
            // Same conversion as toTimestamp, but the caller gets the raw millis and a null value
            // becomes 0.
            if (time instanceof BigDecimal){
                 value= ((BigDecimal) time).longValue();
            }else{
                value=(Long)time;
            }
            return value;
        }
        return 0L;
    }

    @Override
    public Object toValue(long sjc, long minutes) {
        // The result is autoboxed to Long, matching the type that toTimestamp and toLong cast back
        // from.
        sjc-=minutes*60*1000;
        return sjc;
    }

    @Override
    public Object toValue(Timestamp timestamp){
        // A null timestamp throws NullPointerException here, unlike the null checks on the read
        // paths.
        return timestamp.getTime();
    }

    @Override
    public Object toValue(LocalDateTime localDateTime) {
        return DateUtil.toMilli(localDateTime);
    }
}
