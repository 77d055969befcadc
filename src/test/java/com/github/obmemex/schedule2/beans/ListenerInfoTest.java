/*
 * Checks ListenerInfo's digest per cycle name with an interval of 5000: the same two listeners in
 * opposite order must give different digests, so list order counts. A name missing from the map
 * ("net") must still get a digest and an empty listener list.
 */
package com.github.obmemex.schedule2.beans;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListenerInfoTest {

    @Test
    void theDigestHashesTheCycleAndTheListenerIdsInOrder() {
        MonitorListener a = new MonitorListener();
        a.setId("a");
        MonitorListener b = new MonitorListener();
        b.setId("b");
        Map<String, List<MonitorListener>> listeners = Map.of("cpu", List.of(a, b), "disk", List.of(b, a));
        // md5("5000ab"), md5("5000ba"), md5("5000")
        assertEquals("416c16223f6922531d36636a122f13b9", new ListenerInfo("cpu", true, 5000, listeners).getMd5());
        assertEquals("a954bb26cb1c2d3dd295a03629545670", new ListenerInfo("disk", true, 5000, listeners).getMd5());
        ListenerInfo none = new ListenerInfo("net", true, 5000, listeners);
        assertEquals("a35fe7f7fe8217b4369a0af4244d1fca", none.getMd5());
        assertTrue(none.getListenerList().isEmpty());
    }
}
