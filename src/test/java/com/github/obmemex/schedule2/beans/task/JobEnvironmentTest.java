/*
 * Tests the job environment that HelpProcessor hands to each callback. It covers param reads with
 * defaults and conversion errors, template building and binding params onto objects, host and
 * database lookups, stored EPS end times and versioned table names. HTTP posts go to a local
 * server, and a block and its result are passed between threads through ProcessQueue. The values
 * asserted on, such as count, blank, bad and flag, come from the environment HelpProcessor builds.
 * The last test skips the environment and drives ProcessQueue from eight threads at once, to show
 * that keyed latches and results never mix.
 */
package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.commons.http.HttpRequestInfo;
import com.github.obmemex.commons.http.HttpRequestJsonInfo;
import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.schedule2.exception.ParamNotFoundException;
import com.github.obmemex.schedule2.tools.DataBaseManager;
import com.github.obmemex.schedule2.tools.ProcessQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JobEnvironmentTest {

    /**
     * Target for paramToObject with the prefix "db.", so its fields are read from the dotted param
     * names; the test expects user to come out as "u".
     */
    public static class Db {
        public String url;
        public String user;
    }

    /**
     * Bound from the whole param map: the nested db field is filled from the dotted keys and size
     * is converted to an int, 3 here.
     */
    public static class Conf {
        public Db db;
        public int size;
    }

    @Test
    void paramsGiveTheirValueTheDefaultOrTheConversionError() throws Exception {
        HelpProcessor.run(env -> {
            assertEquals("12", env.getParam("count"));
            assertEquals("d", env.getParam("missing", "d"));
            // A param that exists but is blank falls back to the default, just like an absent one.
            assertEquals("d", env.getParam("blank", "d"));
            assertEquals(12, env.getIntParam("count"));
            assertEquals(7, env.getIntParam("missing", 7));
            assertEquals(123456789012L, env.getLongParam("big"));
            assertEquals(5L, env.getLongParam("blank", 5L));
            assertTrue(env.getBooleanParam("flag"));
            // Without a default, a value that is not a boolean reads as false; with a default the
            // same value throws, as the next block shows.
            assertFalse(env.getBooleanParam("bad"));
            assertTrue(env.getBooleanParam("missing", true));
            assertEquals(LocalDateTime.of(2024, 3, 5, 6, 7, 8), env.getDateTimeParam("when"));
            assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), env.getDateTimeParam("day", "yyyy/MM/dd"));
            // The message is the fixed prefix, then the target type joined to the param name, a
            // space and the raw value. So "bad" holding "x1" gives "intbad x1", and a missing
            // param leaves the value empty after the space. A default does not rescue a value that
            // fails to parse.
            assertEquals("参数转换出错 intbad x1", assertThrows(SysException.class, () -> env.getIntParam("bad")).getMessage());
            assertEquals("参数转换出错 intbad x1", assertThrows(SysException.class, () -> env.getIntParam("bad", 7)).getMessage());
            assertEquals("参数转换出错 longmissing ", assertThrows(SysException.class, () -> env.getLongParam("missing")).getMessage());
            assertThrows(SysException.class, () -> env.getBooleanParam("bad", true));
            assertEquals("参数转换出错 LocalDateTimebad x1", assertThrows(SysException.class, () -> env.getDateTimeParam("bad")).getMessage());

            // build fills a template from other params, so count 12 turns "path" into "12/x". A
            // template whose param is blank throws ParamNotFoundException instead of producing
            // partial text.
            assertEquals("12/x", env.build("path"));
            assertThrows(ParamNotFoundException.class, () -> env.build("blank"));

            Conf conf = env.paramToObject(Conf.class);
            assertEquals("jdbc:x", conf.db.url);
            assertEquals(3, conf.size);
            assertEquals("u", env.paramToObject("db.", Db.class).user);
        });
    }

    @Test
    void hostLookupsManagersEpsTimesAndTableNames() throws Exception {
        HelpProcessor.run(env -> {
            assertNotNull(env.server("s1"));
            assertEquals("服务器配置找不到 s9", assertThrows(SysException.class, () -> env.server("s9")).getMessage());
            assertNotNull(env.dockerContainer("c1"));
            assertEquals("服务器配置找不到 c9", assertThrows(SysException.class, () -> env.dockerContainer("c9")).getMessage());
            assertNotNull(env.ftpInfo(21));

            DataBaseManager maria = env.createManager("maria");
            // assertSame shows the manager and createJdbcDao hand back the same dao instance for
            // one database name.
            assertSame(env.createJdbcDao("maria"), maria.getJdbcDaoFace());
            assertEquals(1, maria.getDatabaseCommonUtil().intValue("select 1"));
            assertEquals("数据库配置不存在 none", assertThrows(SysException.class, () -> env.createManager("none")).getMessage());

            // updateEPSTime stores 1000 for this key, and the later createEPSTime on the same key
            // does not reset it. A key that was never stored still returns a TableInfo, but its
            // end time is null.
            TableInfo stored = new TableInfo("help_a", "b", "c", "d");
            stored.setEndTime(1000L);
            env.updateEPSTime(stored);
            env.createEPSTime("help_a", "b", "c", "d");
            assertEquals(1000L, env.selectEPSTime("help_a", "b", "c", "d").getEndTime());
            assertNull(env.selectEPSTime("help_a", "b", "c", "e").getEndTime());

            String version = env.getVersion();
            // Table names get "_" plus the run's version; a third argument goes between the name
            // and the version. tempTableName has no schema prefix.
            assertEquals("db.t_" + version, env.tableName("db", "t"));
            assertEquals("db.t_tmp_" + version, env.tableName("db", "t", "tmp"));
            assertEquals("t_" + version, env.tempTableName("t"));
        });
    }

    @Test
    void blockWaitsForItsResultAndPostsNeedCode200() throws Exception {
        // Binding port 0 lets the system pick a free port. /down answers HTTP 503 with plain text,
        // /ok answers JSON code 200 echoing the body, and any other path answers JSON code 500
        // with the message "refused".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = path.equals("/down") ? "down"
                    : JSONObject.of("code", path.equals("/ok") ? 200 : 500, "message", "refused", "body", body).toString();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/down") ? 503 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HelpProcessor.run(env -> {
                // doPost sends the map as a form body, which comes back as "a=1"; doJson sends its
                // string unchanged.
                assertEquals("a=1", env.doPost(new HttpRequestInfo(url + "/ok", Map.of("a", 1))).getString("body"));
                assertEquals("{\"x\":1}", env.doJson(new HttpRequestJsonInfo(url + "/ok", "{\"x\":1}")).getString("body"));
                // A JSON code other than 200 fails with its message. A non-200 HTTP status fails
                // with that status and the response text.
                assertEquals("异常 refused", assertThrows(SysException.class,
                        () -> env.doJson(new HttpRequestJsonInfo(url + "/no", "{}"))).getMessage());
                assertEquals("异常 HTTP 503 down", assertThrows(SysException.class,
                        () -> env.doPost(new HttpRequestInfo(url + "/down", Map.of()))).getMessage());

                // block registers a latch under the task id, and ProcessQueue.count on another
                // thread with the same taskId stores the result and releases it. The result can be
                // read once: the second getResult is empty.
                CountDownLatch latch = env.block("help-1");
                new Thread(() -> ProcessQueue.count(JSONObject.of("taskId", "help-1", "rows", 3))).start();
                assertTrue(latch.await(5, TimeUnit.SECONDS));
                assertEquals(3, env.getResult("help-1").getIntValue("rows"));
                assertTrue(env.getResult("help-1").isEmpty());
                // Removing a blocked id releases its latch without leaving a result.
                CountDownLatch cancelled = env.block("help-2");
                ProcessQueue.remove("help-2");
                assertEquals(0, cancelled.getCount());
                assertTrue(env.getResult("help-2").isEmpty());
            });
        } finally {
            server.stop(0);
        }
    }

    @Test
    void blocksAndCallbacksOnManyThreadsEachGetTheirOwnResult() throws Exception {
        // Eight threads each use 2000 ids of their own. A latch that is still held, a result that
        // does not match, or any RuntimeException adds to the wrong count, which must end at zero.
        Thread[] threads = new Thread[8];
        AtomicInteger wrong = new AtomicInteger();
        for (int t = 0; t < threads.length; t++) {
            String prefix = "many-" + t + "-";
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    try {
                        CountDownLatch latch = ProcessQueue.put(prefix + i);
                        ProcessQueue.count(JSONObject.of("taskId", prefix + i, "rows", i));
                        // The default -1 marks a lost result and cannot clash with any real rows
                        // value, since i starts at 0.
                        if (latch.getCount() != 0 || ProcessQueue.data(prefix + i).getIntValue("rows", -1) != i) {
                            wrong.incrementAndGet();
                        }
                    } catch (RuntimeException e) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}
