/*
 * Converts time values between the forms a schedule stores them in: Timestamp objects, epoch
 * milliseconds as a number or as a string, and formatted text. A caller picks a subclass once
 * through the static factory by a type key. After that it uses the same instance both ways:
 * toValue produces the stored form from text, a Timestamp, a LocalDateTime or epoch millis.
 * toTimestamp and toLong read a stored value back. convertOracleDate is a separate static helper
 * that normalises JDBC and Oracle date objects to Timestamp.
 */
package com.github.obmemex.schedule2.time;

import com.github.obmemex.jdbc.util.ColumnUtil;
import com.github.obmemex.schedule2.time.impl.DefaultTimeProcessor;
import com.github.obmemex.schedule2.time.impl.LongStrTimeProcessor;
import com.github.obmemex.schedule2.time.impl.LongTimeProcessor;
import com.github.obmemex.schedule2.time.impl.StringTimeProcessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TimeProcessor{
    private static final Logger logger= LoggerFactory.getLogger(TimeProcessor.class);


    /**
     * Only the type key chooses the subclass. "timeString1" gives a text processor with the
     * compact yyyyMMddHHmmss pattern, and any unmatched key falls to DefaultTimeProcessor. A null
     * type throws NullPointerException from the String switch.
     */
    public static TimeProcessor createTimeProcessor(String type, String format){
        TimeProcessor timeProcessor=null;
        switch (type){
            case "timeLong":
                timeProcessor=new LongTimeProcessor();
                break;
            case "timeLongString":
                timeProcessor=new LongStrTimeProcessor();
                break;
            case "timeString":
                timeProcessor=new StringTimeProcessor();
                break;
            case "timeString1":
                timeProcessor=new StringTimeProcessor("yyyyMMddHHmmss");
                break;
            default:
                timeProcessor=new DefaultTimeProcessor();
        }
        return timeProcessor;
    }

    /**
     * The base form expects the JDBC escape layout yyyy-mm-dd hh:mm:ss[.f...]; Timestamp.valueOf
     * throws IllegalArgumentException for anything else.
     */
    public Object toValue(String time){
        return Timestamp.valueOf(time);
    }

    public Timestamp toTimestamp(Object time) throws SQLException {
        return ColumnUtil.toTimestamp(time);
    }

    public abstract Object localTime();

    public abstract long toLong(Object time) throws SQLException;

    /**
     * Subclasses treat sjc as epoch millis and step back by the given minutes; for example, 5
     * minutes removes 300000 ms before converting.
     */
    public abstract Object toValue(long sjc, long minutes);

    public abstract Object toValue(Timestamp timestamp);
    public String dateToString(Object time){
        return String.valueOf(time);
    }

    public abstract Object toValue(LocalDateTime localDateTime);

    /**
     * The checks are not exclusive and a later match overwrites an earlier one. Because
     * java.sql.Timestamp extends java.util.Date, a Timestamp input also reaches the last check and
     * is rebuilt from its milliseconds. An input of any other type returns null.
     */
    public static Timestamp convertOracleDate(Object date) throws Exception {
        Timestamp timestamp =null;
        if (date==null){
            return timestamp;
        }
        if (date instanceof String){
            timestamp=Timestamp.valueOf((String) date);
        }
        if (date instanceof TIMESTAMP){
            timestamp=((TIMESTAMP) date).timestampValue();
        }
        if (date instanceof DATE){
            timestamp=((DATE) date).timestampValue();
        }
        if (date instanceof Timestamp){
            timestamp=(Timestamp)date;
        }
        if (date instanceof Date){
            timestamp=new Timestamp(((Date) date).getTime());
        }
        return timestamp;
    }


    /**
     * Runs a round trip through the compact-pattern processor: text to stored form, then the
     * stored form back to a Timestamp.
     */
    public static void main(String[] args) throws SQLException {
        String type="timeString1";
        TimeProcessor timeProcessor=TimeProcessor.createTimeProcessor(type,"");
        Object value=timeProcessor.toValue("2022-12-20 12:21:54");
        System.out.println(value);
        System.out.println(timeProcessor.toTimestamp(value));
    }
}
