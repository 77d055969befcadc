package com.github.obmemex.schedule2.beans.task;

import java.util.HashMap;
import java.util.Map;

/**
 * One write target of an EPS table. params fill the writer-side SQL templates of TableSqlInfo.
 */
public class EpsWriterInfo {
    private String targetDB;
    private String targetDatabase;
    private String targetTableName;
    private Map<String, Object> params = new HashMap<>();

    public static EpsWriterInfo create(TableInfo tableInfo, String targetDB, String targetDatabase, String targetTable) {
        EpsWriterInfo epsWriterInfo = new EpsWriterInfo();
        epsWriterInfo.setTargetDB(targetDB);
        epsWriterInfo.setTargetDatabase(targetDatabase);
        epsWriterInfo.setTargetTableName(targetTable);
        epsWriterInfo.initParam(tableInfo);
        return epsWriterInfo;
    }

    /**
     * TableInfo.initParam has not run yet when the writers are made, so the names come from its
     * fields. Writers that make a versioned table put "targetTable" over it later.
     */
    public void initParam(TableInfo tableInfo) {
        params.put("originDatabase", tableInfo.getOriginDatabase());
        params.put("originTable", tableInfo.getOriginTable());
        params.put("targetDatabase", targetDatabase);
        params.put("targetTable", targetTableName);
        params.put("targetTableName", targetTableName);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getTargetDB() {
        return targetDB;
    }

    public void setTargetDB(String targetDB) {
        this.targetDB = targetDB;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }
}
