package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.HelpProcessor;
import com.github.obmemex.schedule2.beans.task.TableInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The ClickHouse merge tools on help_merge (target) and help_merge_mid: rows id 1 a, 2 b merged
 * with 2 B (and a duplicate 2 BB of higher ver), 3 C.
 */
class TableMergeUtilTest {

    private static void prepare(DatabaseCommonUtil ck, boolean duplicate) throws Exception {
        ck.execute("drop table if exists schedule2.help_merge");
        ck.execute("drop table if exists schedule2.help_merge_mid");
        ck.execute("create table schedule2.help_merge (id Int32, name String, ver Int32) engine = MergeTree order by id");
        ck.execute("create table schedule2.help_merge_mid as schedule2.help_merge");
        ck.execute("insert into schedule2.help_merge values (1, 'a', 1), (2, 'b', 1)");
        ck.execute("insert into schedule2.help_merge_mid values (2, 'B', 1), (3, 'C', 1)");
        if (duplicate) {
            ck.execute("insert into schedule2.help_merge_mid values (2, 'BB', 2)");
        }
    }

    private static String rows(DatabaseCommonUtil ck, String table) throws Exception {
        return (String) ck.value("select arrayStringConcat(groupArray(concat(toString(id), name))) from (select id, name from schedule2."
                + table + " order by id, name)");
    }

    @Test
    void exchangeSwapsInTheMergedTableAndDropsOrKeepsTheBackup() throws Exception {
        HelpProcessor.run(env -> {
            DataBaseManager manager = env.createManager("ck");
            DatabaseCommonUtil ck = manager.getDatabaseCommonUtil();
            prepare(ck, false);
            String version = env.getVersion();
            TableMergeUtil merge = new TableMergeUtil("schedule2", "help_merge_mid", "schedule2", "help_merge",
                    manager.getJdbcDaoFace(), ck, new String[]{"id"}, version);
            merge.execute(env, true);
            assertEquals("1a2B3C", rows(ck, "help_merge"));
            assertFalse(ck.tableExists("schedule2", "help_merge_temp_" + version));
            assertFalse(ck.tableExists("schedule2", "help_merge_bak_" + version));

            ck.execute("insert into schedule2.help_merge_mid values (4, 'D', 1)");
            merge.setDelete(false).executeExchange(env);
            assertEquals("1a2B3C4D", rows(ck, "help_merge"));
            assertEquals("1a2B3C", rows(ck, "help_merge_bak_" + version));
            ck.dropTable("schedule2", "help_merge_bak_" + version);
        });
    }

    @Test
    void deleteReplacesTheKeysOfTheMidRowsAndWaitsForTheMutation() throws Exception {
        HelpProcessor.run(env -> {
            DataBaseManager manager = env.createManager("ck");
            DatabaseCommonUtil ck = manager.getDatabaseCommonUtil();
            prepare(ck, true);
            new TableMergeUtil("schedule2", "help_merge_mid", "schedule2", "help_merge", manager.getJdbcDaoFace(), ck,
                    new String[]{"id"}, env.getVersion()).executeDelete(env, true, "ver");
            assertEquals("1a2BB3C", rows(ck, "help_merge"));

            prepare(ck, false);
            TableInfo tableInfo = new TableInfo();
            tableInfo.setPk("id");
            EpsWriterInfo writer = EpsWriterInfo.create(tableInfo, "ck", "schedule2", "help_merge");
            new TableDeleteUtil(tableInfo, writer, env, ck).execute("help_merge_mid");
            assertEquals("1a2B3C", rows(ck, "help_merge"));

            SqlWaitUtil wait = new SqlWaitUtil(env, ck);
            wait.sqlWait("schedule2", "help_merge", "DELETE");
            assertEquals("找不到记录", assertThrows(SysException.class, () -> wait.sqlWait("schedule2", "help_merge_none", "DELETE")).getMessage());
            ck.dropTable("schedule2", "help_merge");
            ck.dropTable("schedule2", "help_merge_mid");
        });
    }

    @Test
    void compositeKeysCompareTheirColumnsNotTheirJoinedText() throws Exception {
        HelpProcessor.run(env -> {
            DataBaseManager manager = env.createManager("ck");
            DatabaseCommonUtil ck = manager.getDatabaseCommonUtil();
            ck.execute("drop table if exists schedule2.help_merge2");
            ck.execute("drop table if exists schedule2.help_merge2_mid");
            ck.execute("create table schedule2.help_merge2 (a String, b String) engine = MergeTree order by a");
            ck.execute("create table schedule2.help_merge2_mid as schedule2.help_merge2");
            ck.execute("insert into schedule2.help_merge2 values ('1', '23')");
            ck.execute("insert into schedule2.help_merge2_mid values ('12', '3')");
            TableMergeUtil merge = new TableMergeUtil("schedule2", "help_merge2_mid", "schedule2", "help_merge2",
                    manager.getJdbcDaoFace(), ck, new String[]{"a", "b"}, env.getVersion());
            String keys = "select arrayStringConcat(groupArray(concat(a, '-', b))) from (select a, b from schedule2.help_merge2 order by a)";
            merge.executeExchange(env);
            assertEquals("1-2312-3", ck.value(keys));
            merge.executeDelete(env);
            assertEquals("1-2312-3", ck.value(keys));
            ck.dropTable("schedule2", "help_merge2");
            ck.dropTable("schedule2", "help_merge2_mid");
        });
    }
}
