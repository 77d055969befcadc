// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.db;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common statements over one DAO in its database's dialect: "ck" is ClickHouse, anything else
 * MySQL/MariaDB. Table names are given as "database.table" or built with $(database, table).
 */
public class DatabaseCommonUtil {

    private final JdbcDaoFace jdbcDao;
    private final boolean ck;

    public DatabaseCommonUtil(String type, JdbcDaoFace jdbcDao) {
        this.jdbcDao = jdbcDao;
        this.ck = "ck".equals(type);
    }

    /**
     * "database.table", or just table when database is blank.
     */
    public static String $(String database, String table) {
        return StringUtil.isNull(database) ? table : database + "." + table;
    }

    public void execute(String sql, Object... params) throws SQLException {
        jdbcDao.execute(sql, params);
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        return jdbcDao.execute(sql, params);
    }

    public List<Map<String, Object>> executeQuery(String sql, Object... params) throws SQLException {
        return jdbcDao.executeQuery(sql, null, params);
    }

    /**
     * The first row, an empty map when there is none.
     */
    public Map<String, Object> selectMap(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = executeQuery(sql, params);
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    public <T> List<T> selectBean(String sql, Class<T> clazz, Object... params) throws SQLException {
        List<T> beans = new ArrayList<>();
        for (Map<String, Object> row : executeQuery(sql, params)) {
            beans.add(new JSONObject(row).to(clazz));
        }
        return beans;
    }

    /**
     * The first row as a bean, null when there is none.
     */
    public <T> T selectOne(String sql, Class<T> clazz, Object... params) throws SQLException {
        List<T> beans = selectBean(sql, clazz, params);
        return beans.isEmpty() ? null : beans.get(0);
    }

    public Object value(String sql, Object... params) throws SQLException {
        return jdbcDao.getObject(sql, params);
    }

    public Integer intValue(String sql, Object... params) throws SQLException {
        return jdbcDao.getIntValue(sql, params);
    }

    /**
     * Same statement in both dialects.
     */
    public void renameTable(String from, String to) throws SQLException {
        jdbcDao.execute("rename table " + from + " to " + to);
    }

    /**
     * table becomes bak and temp becomes table; when the second rename fails, bak is renamed back
     * to table. bak is dropped afterwards when deleteBak is true.
     */
    public void bakTable(String table, String bak, String temp, boolean deleteBak) throws SQLException {
        renameTable(table, bak);
        try {
            renameTable(temp, table);
        } catch (SQLException e) {
            renameTable(bak, table);
            throw e;
        }
        if (deleteBak) {
            dropTable(bak);
        }
    }

    /**
     * Makes newDatabase.newTable shaped like database.table when it does not exist yet (MySQL
     * "create table ... like ...", ClickHouse "create table ... as ..." which also copies the
     * engine). True when it was made.
     */
    public boolean createTableIfNotExits(String database, String table, String newDatabase, String newTable) throws SQLException {
        if (tableExists(newDatabase, newTable)) {
            return false;
        }
        String keyword = ck ? " as " : " like ";
        jdbcDao.execute("create table " + $(newDatabase, newTable) + keyword + $(database, table));
        return true;
    }

    /**
     * Looks in the catalog; a blank database means the connection's current one.
     */
    public boolean tableExists(String database, String table) throws SQLException {
        String sql = ck
                ? "select count() from system.tables where database = %s and name = ?"
                : "select count(1) from information_schema.tables where table_schema = %s and table_name = ?";
        if (StringUtil.isNull(database)) {
            sql = String.format(sql, ck ? "currentDatabase()" : "database()");
            return jdbcDao.getIntValue(sql, table) > 0;
        }
        return jdbcDao.getIntValue(String.format(sql, "?"), database, table) > 0;
    }

    public void dropTable(String database, String table) throws SQLException {
        dropTable($(database, table));
    }

    public void dropTable(String databaseTable) throws SQLException {
        jdbcDao.execute("drop table if exists " + databaseTable);
    }

    /**
     * Copies every row of the from table into the to table, columns in table order.
     */
    public void importData(String fromDatabase, String fromTable, String toDatabase, String toTable) throws SQLException {
        jdbcDao.execute("insert into " + $(toDatabase, toTable) + " select * from " + $(fromDatabase, fromTable));
    }
}
