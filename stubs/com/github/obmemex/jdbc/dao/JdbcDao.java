// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.callback.ReadCallBack;
import com.github.obmemex.jdbc.datasource.SingleDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JdbcDaoFace over a SingleDataSource: each call takes a connection and gives it back.
 */
public class JdbcDao implements JdbcDaoFace {

    private SingleDataSource dataSource;

    public JdbcDao() {
    }

    public JdbcDao(SingleDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int execute(String sql, Object... params) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = prepare(connection, sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        }
    }

    @Override
    public int[] executeBatch(String sql, List<Object[]> rows) throws SQLException {
        boolean insert = sql.trim().regionMatches(true, 0, "insert", 0, 6);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            int[] counts = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                bind(ps, rows.get(i));
                if (insert) {
                    ps.addBatch();
                } else {
                    counts[i] = ps.executeUpdate();
                }
            }
            return insert ? ps.executeBatch() : counts;
        }
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql, List<ColumnBean> columns, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(row(rs, columns));
            }
        }
        return rows;
    }

    /**
     * The fetch size is batchSize: MariaDB Connector/J then streams the rows (MySQL Connector/J
     * needs useCursorFetch=true in the URL for it); ClickHouse streams its HTTP answer anyway.
     */
    @Override
    public void fetchRead(String sql, int batchSize, List<ColumnBean> columns, ReadCallBack<Map<String, Object>> callBack,
                          Object... params) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = prepare(connection, sql, params)) {
            ps.setFetchSize(batchSize);
            try (ResultSet rs = ps.executeQuery()) {
                int page = 0;
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(row(rs, columns));
                    if (rows.size() >= batchSize) {
                        callBack.readData(++page, batchSize, rows);
                        rows = new ArrayList<>();
                    }
                }
                if (!rows.isEmpty()) {
                    callBack.readData(++page, batchSize, rows);
                }
            }
        }
    }

    @Override
    public Integer getIntValue(String sql, Object... params) throws SQLException {
        Object value = getObject(sql, params);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(value.toString().trim());
    }

    @Override
    public Object getObject(String sql, Object... params) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    @Override
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static Map<String, Object> row(ResultSet rs, List<ColumnBean> columns) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        if (columns == null) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
        } else {
            for (ColumnBean column : columns) {
                row.put(column.targetParamKey(), rs.getObject(column.getName()));
            }
        }
        return row;
    }
}
