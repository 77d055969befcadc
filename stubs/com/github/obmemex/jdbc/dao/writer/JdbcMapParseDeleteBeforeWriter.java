// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao.writer;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Before a batch of rows is inserted, the target rows with the same keys are deleted (deleteSql
 * binds the key by #{...}, once per distinct key, in batches of deleteBatchSize), so a re-run
 * replaces rows instead of doubling them.
 */
public class JdbcMapParseDeleteBeforeWriter implements JdbcWriter {

    private final JdbcMapParseWriter insertWriter;
    private final JdbcMapParseWriter deleteWriter;
    private final int batchSize;
    private final ColumnBean pk;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public JdbcMapParseDeleteBeforeWriter(String insertSql, String deleteSql, int batchSize, int deleteBatchSize,
                                          JdbcDaoFace jdbcDao, ColumnBean pk) {
        this.insertWriter = new JdbcMapParseWriter(insertSql, batchSize, jdbcDao);
        this.deleteWriter = new JdbcMapParseWriter(deleteSql, deleteBatchSize, jdbcDao);
        this.batchSize = batchSize;
        this.pk = pk;
    }

    @Override
    public void add(Map<String, Object> row) throws Exception {
        rows.add(row);
        if (rows.size() >= batchSize) {
            flush();
        }
    }

    @Override
    public void end() throws Exception {
        if (!rows.isEmpty()) {
            flush();
        }
    }

    private void flush() throws Exception {
        Map<Object, Map<String, Object>> keys = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            keys.putIfAbsent(row.get(pk.targetParamKey()), row);
        }
        deleteWriter.write(new ArrayList<>(keys.values()));
        insertWriter.write(rows);
        rows = new ArrayList<>();
    }
}
