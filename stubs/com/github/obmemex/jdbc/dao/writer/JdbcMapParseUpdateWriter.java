// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao.writer;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Insert or update by key. checkSql (bound by #{...} from the row) tells whether the row exists:
 * an answer that is neither null nor a zero number means it does (both "select count(1) ..." and
 * "select id ..." work). Rows are checked checkBatchSize at a time; existing rows go to updateSql,
 * new ones to insertSql, both written in batches of batchSize, inserts first. A key seen again
 * before its insert is written counts as existing.
 */
public class JdbcMapParseUpdateWriter implements JdbcWriter {

    private final JdbcMapParseWriter insertWriter;
    private final JdbcMapParseWriter updateWriter;
    private final JdbcMapParseWriter checkWriter;
    private final int batchSize;
    private final int checkBatchSize;
    private final ColumnBean pk;
    private List<Map<String, Object>> checkRows = new ArrayList<>();
    private List<Map<String, Object>> insertRows = new ArrayList<>();
    private List<Map<String, Object>> updateRows = new ArrayList<>();
    private final Set<Object> insertKeys = new HashSet<>();

    public JdbcMapParseUpdateWriter(String insertSql, String updateSql, String checkSql, int batchSize,
                                    int checkBatchSize, JdbcDaoFace jdbcDao, ColumnBean pk) {
        this.insertWriter = new JdbcMapParseWriter(insertSql, batchSize, jdbcDao);
        this.updateWriter = new JdbcMapParseWriter(updateSql, batchSize, jdbcDao);
        this.checkWriter = new JdbcMapParseWriter(checkSql, checkBatchSize, jdbcDao);
        this.batchSize = batchSize;
        this.checkBatchSize = checkBatchSize;
        this.pk = pk;
    }

    @Override
    public void add(Map<String, Object> row) throws Exception {
        checkRows.add(row);
        if (checkRows.size() >= checkBatchSize) {
            check();
            if (insertRows.size() >= batchSize || updateRows.size() >= batchSize) {
                flush();
            }
        }
    }

    @Override
    public void end() throws Exception {
        check();
        flush();
    }

    private void check() throws Exception {
        for (Map<String, Object> row : checkRows) {
            Object key = row.get(pk.targetParamKey());
            if (insertKeys.contains(key) || exists(checkWriter.value(row))) {
                updateRows.add(row);
            } else {
                insertRows.add(row);
                insertKeys.add(key);
            }
        }
        checkRows = new ArrayList<>();
    }

    private static boolean exists(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null;
    }

    private void flush() throws Exception {
        insertWriter.write(insertRows);
        updateWriter.write(updateRows);
        insertRows = new ArrayList<>();
        updateRows = new ArrayList<>();
        insertKeys.clear();
    }
}
