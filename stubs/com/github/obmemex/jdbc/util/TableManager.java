// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.util;

import com.github.obmemex.jdbc.db.DatabaseCommonUtil;

import java.sql.SQLException;

/**
 * One work table: tableName in targetDatabase, shaped like database.template. It keeps the
 * DatabaseCommonUtil it was created with, for dropTable.
 */
public class TableManager {

    private final String database;
    private final String template;
    private final String targetDatabase;
    private final String tableName;
    private DatabaseCommonUtil commonUtil;

    public TableManager(String database, String template, String targetDatabase, String tableName) {
        this.database = database;
        this.template = template;
        this.targetDatabase = targetDatabase;
        this.tableName = tableName;
    }

    /**
     * True when the table was made, false when it was there already.
     */
    public boolean createTableIfNotExits(DatabaseCommonUtil commonUtil) throws SQLException {
        this.commonUtil = commonUtil;
        return commonUtil.createTableIfNotExits(database, template, targetDatabase, tableName);
    }

    public void dropTable() throws SQLException {
        commonUtil.dropTable(targetDatabase, tableName);
    }

    /**
     * The database the table is in.
     */
    public String getDatabase() {
        return targetDatabase;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDatabaseTable() {
        return DatabaseCommonUtil.$(targetDatabase, tableName);
    }
}
