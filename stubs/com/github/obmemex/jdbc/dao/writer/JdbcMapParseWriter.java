// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao.writer;

import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes row maps with a SQL whose values are written #{name}: each #{name} becomes a "?" bound
 * from the row's value under name (null when absent). Rows go out in JDBC batches of batchSize.
 */
public class JdbcMapParseWriter implements JdbcWriter {

    private static final Pattern PARAM = Pattern.compile("#\\{([^}]*)}");

    private final String sql;
    private final List<String> names = new ArrayList<>();
    private final int batchSize;
    private final JdbcDaoFace jdbcDao;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public JdbcMapParseWriter(String sql, int batchSize, JdbcDaoFace jdbcDao) {
        // "#{id,jdbcType=VARCHAR}" binds id
        Matcher m = PARAM.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            names.add(m.group(1).split(",")[0].trim());
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        this.sql = sb.toString();
        this.batchSize = batchSize;
        this.jdbcDao = jdbcDao;
    }

    @Override
    public void add(Map<String, Object> row) throws Exception {
        rows.add(row);
        if (rows.size() >= batchSize) {
            write(rows);
            rows = new ArrayList<>();
        }
    }

    @Override
    public void end() throws Exception {
        if (!rows.isEmpty()) {
            write(rows);
            rows = new ArrayList<>();
        }
    }

    /**
     * Writes the given rows at once, in batches of batchSize.
     */
    void write(List<Map<String, Object>> data) throws Exception {
        for (int start = 0; start < data.size(); start += batchSize) {
            List<Object[]> params = new ArrayList<>();
            for (Map<String, Object> row : data.subList(start, Math.min(start + batchSize, data.size()))) {
                params.add(params(row));
            }
            jdbcDao.executeBatch(sql, params);
        }
    }

    /**
     * Runs the SQL as a query for one row and gives the first column of its first row.
     */
    Object value(Map<String, Object> row) throws Exception {
        return jdbcDao.getObject(sql, params(row));
    }

    private Object[] params(Map<String, Object> row) {
        Object[] params = new Object[names.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = row.get(names.get(i));
        }
        return params;
    }
}
