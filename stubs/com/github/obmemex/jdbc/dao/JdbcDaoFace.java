// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.dao;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.callback.ReadCallBack;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * SQL access over one data source. Values are bound to the "?" marks in order.
 */
public interface JdbcDaoFace {

    /**
     * Runs any statement; gives its update count, -1 when it gave a result set.
     */
    int execute(String sql, Object... params) throws SQLException;

    /**
     * Runs sql once per parameter row in one JDBC batch (one statement at a time for other than
     * INSERT, which ClickHouse batches only).
     */
    int[] executeBatch(String sql, List<Object[]> rows) throws SQLException;

    /**
     * All rows. With columns each row is keyed by targetParamKey() and read by column name;
     * with null columns by the result's column labels.
     */
    List<Map<String, Object>> executeQuery(String sql, List<ColumnBean> columns, Object... params) throws SQLException;

    /**
     * Streams the result and calls back once per batch of up to batchSize rows.
     */
    void fetchRead(String sql, int batchSize, List<ColumnBean> columns, ReadCallBack<Map<String, Object>> callBack,
                   Object... params) throws Exception;

    /**
     * The first column of the first row as an Integer, null when there is none.
     */
    Integer getIntValue(String sql, Object... params) throws SQLException;

    /**
     * The first column of the first row, null when there is none.
     */
    Object getObject(String sql, Object... params) throws SQLException;

    void close();
}
