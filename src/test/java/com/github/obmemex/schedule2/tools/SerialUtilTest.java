package com.github.obmemex.schedule2.tools;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SerialUtilTest {

    @Test
    void aSerialIsTheTimeAndACounterThatWrapsToOne() {
        SerialUtil serialUtil = new SerialUtil(998, 3);
        String first = serialUtil.serialNumber();
        LocalDateTime.parse(first.substring(0, 17), DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
        assertEquals("998", first.substring(17));
        assertEquals("999", serialUtil.serialNumber().substring(17));
        assertEquals("001", serialUtil.serialNumber().substring(17));
        assertEquals(19, new SerialUtil().serialNumber().length());
    }
}
