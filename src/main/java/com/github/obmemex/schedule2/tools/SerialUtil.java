/*
 * Generates serial numbers from the current time to the millisecond plus a zero-padded rolling
 * counter. A per-instance lock keeps each call's read, format and increment of the counter
 * together.
 */
package com.github.obmemex.schedule2.tools;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialUtil {
    // 当前流水号
    private int counter;
    // 流水号长度
    private int length;

    /**
     * Exclusive upper bound for the counter, 10 to the power of length; for length 2 it is 100.
     */
    private int max;

    private Lock lock=new ReentrantLock();

    public SerialUtil(int counter, int length) {
        this.counter = counter;
        this.length = length;
        this.max=(int)Math.pow(10,length);
    }

    public SerialUtil() {
        this(1,2);
    }

    public String serialNumber(){
        lock.lock();
        try {
            LocalDateTime now = LocalDateTime.now();
            String timePart = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            // The counter wraps to 1, never 0, so values run 1 to max − 1. With counter 998 and
            // length 3 the outputs end in 998, 999, then 001 and 002.
            if (counter>=max) counter=1;
            // A 17-digit yyyyMMddHHmmssSSS stamp followed by exactly length digits, since the
            // counter stays below 10^length.
            String serialNumber = timePart + String.format("%0" + length + "d", counter);
            counter++;
            return serialNumber;
        }finally {
            lock.unlock();
        }

    }

    /**
     * Shows the wrap from 999 back to 001 with a three-digit counter.
     */
    public static void main(String[] args) {
        System.out.println(Math.pow(10,3));
        SerialUtil serialUtil=new SerialUtil(998,3);
        System.out.println(serialUtil.serialNumber());
        System.out.println(serialUtil.serialNumber());
        System.out.println(serialUtil.serialNumber());
        System.out.println(serialUtil.serialNumber());
    }
}
