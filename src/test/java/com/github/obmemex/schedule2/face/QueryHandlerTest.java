/*
 * Checks the JdbcDao that QueryHandler.createJdbcDao builds over a ClickHouse connection. A count
 * on a table that is missing when the query starts is retried until another thread creates it a
 * second later. A query with a syntax error fails at once with the driver's error.
 */
package com.github.obmemex.schedule2.face;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.beans.task.HelpProcessor;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryHandlerTest {

    @Test
    void aMissingClickHouseTableIsRetriedAndOtherFailuresPassAtOnce() throws Exception {
        JdbcDao ck = new JdbcDao(HelpProcessor.service().databaseInfo("ck").createDataSource());
        JdbcDaoFace dao = QueryHandler.createJdbcDao(ck, null);
        // The table must be missing when the first query starts, or no retry would happen.
        ck.execute("drop table if exists schedule2.help_late");
        Thread maker = new Thread(() -> {
            try {
                Thread.sleep(1000);
                ck.execute("create table schedule2.help_late (id Int32) engine = Memory");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        maker.start();
        // A count of 0, rather than an exception, shows the query waited until the table existed.
        assertEquals(0, dao.getIntValue("select count() from schedule2.help_late"));
        maker.join();

        long start = System.currentTimeMillis();
        SQLException e = assertThrows(SQLException.class, () -> dao.getIntValue("selec 1"));
        assertTrue(e.getMessage().contains("code: 62"), e.getMessage());
        // Under two seconds shows this failure was passed on without the retry wait.
        assertTrue(System.currentTimeMillis() - start < 2000);
        ck.execute("drop table schedule2.help_late");
        ck.close();
    }
}
