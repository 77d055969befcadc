package com.github.obmemex.schedule2.tools;

import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.schedule2.beans.task.HelpProcessor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlBuilderTest {

    @Test
    void bothStatementsReadTheHalfOpenRangeInMariaDb() throws Exception {
        JdbcDao maria = new JdbcDao(HelpProcessor.service().databaseInfo("maria").createDataSource());
        maria.execute("create or replace table schedule2.help_sjc (id int, sjc bigint)");
        maria.execute("insert into schedule2.help_sjc values (1, 10), (2, 20), (3, 30)");
        SqlBuilder builder = new SqlBuilder("schedule2", "help_sjc", "sjc");
        // maxSql binds the upper bound first, readSql the lower
        assertEquals(20, maria.getIntValue(builder.maxSql(), 25, 10).intValue());
        List<Map<String, Object>> rows = maria.executeQuery(builder.readSql(), null, 10, 30);
        assertEquals(List.of(2, 3), rows.stream().map(row -> row.get("id")).toList());
        maria.execute("drop table schedule2.help_sjc");
        maria.close();
    }
}
