/*
 * Declares how to record the largest timestamp reached and how to build a TimeBean from time
 * strings.
 */
package com.github.obmemex.schedule2.time;

import com.github.obmemex.schedule2.beans.schedule.TimeBean;

import java.sql.Timestamp;

public interface MaxTime {
    void updateMaxTime(Timestamp maxTime);
    TimeBean initTime(String minTime, String localTime);
    TimeBean initTime(String localTime) throws Exception;

}
