/*
 * Holds a set of SQL template strings for one table and fills them on request. Each generate
 * method passes one template and a parameter map to StringUtil.replace and returns the result
 * without storing it, so the templates stay reusable. The count, select, compare, max, min and
 * local-time templates take their map from a TableInfo. The insert, delete, update and check
 * templates take theirs from an EpsWriterInfo, so each writer's own parameters shape those
 * statements.
 */
package com.github.obmemex.schedule2.beans.task;

import com.github.obmemex.core.util.StringUtil;

public class TableSqlInfo {
    private String id;
    private String sqlTable;
    private String countSql;
    private String selectSql;
    private String insertSql;
    private String compareCount;
    private String compareTargetCount;
    private String compareSelect;
    private String maxSql;
    private String updateSql;
    private String deleteSql;
    private String checkSql;
    private String minSql;
    /**
     * Templates are stored unfilled. The plain getters return them as stored, and only the
     * generate methods and getMinSql(TableInfo) apply parameters.
     */
    private String localTimeSql;

    public String getLocalTimeSql() {
        return localTimeSql;
    }

    public void setLocalTimeSql(String localTimeSql) {
        this.localTimeSql = localTimeSql;
    }

    public String getCompareTargetCount() {
        return compareTargetCount;
    }

    public void setCompareTargetCount(String compareTargetCount) {
        this.compareTargetCount = compareTargetCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSqlTable() {
        return sqlTable;
    }

    public void setSqlTable(String sqlTable) {
        this.sqlTable = sqlTable;
    }

    public String getCountSql() {
        return countSql;
    }

    public void setCountSql(String countSql) {
        this.countSql = countSql;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public String getCompareCount() {
        return compareCount;
    }

    public void setCompareCount(String compareCount) {
        this.compareCount = compareCount;
    }

    public String getCompareSelect() {
        return compareSelect;
    }

    public void setCompareSelect(String compareSelect) {
        this.compareSelect = compareSelect;
    }

    public String getMaxSql() {
        return maxSql;
    }

    public void setMaxSql(String maxSql) {
        this.maxSql = maxSql;
    }

    public void setUpdateSql(String updateSql) {
        this.updateSql = updateSql;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public void setDeleteSql(String deleteSql) {
        this.deleteSql = deleteSql;
    }

    public String getDeleteSql() {
        return deleteSql;
    }

    public void setCheckSql(String checkSql) {
        this.checkSql = checkSql;
    }

    public String getCheckSql() {
        return checkSql;
    }

    public String getMinSql() {
        return minSql;
    }

    public void setMinSql(String minSql) {
        this.minSql = minSql;
    }

    /**
     * Uses the TableInfo's params map as it stands, so keys such as originTable are present only
     * once initParam or setParams has filled it.
     */
    public String generateSelectSql(TableInfo tableInfo) {
        return StringUtil.replace(selectSql,tableInfo.getParams());
    }
    public String generateLocalTimeSql(TableInfo tableInfo) {
        return StringUtil.replace(localTimeSql,tableInfo.getParams());
    }

    public String generateCountSql(TableInfo tableInfo) {
        return StringUtil.replace(countSql,tableInfo.getParams());
    }

    public String generateCompareCount(TableInfo tableInfo) {
        return StringUtil.replace(compareCount,tableInfo.getParams());
    }

    public String generateCompareSelect(TableInfo tableInfo) {
        return StringUtil.replace(compareSelect,tableInfo.getParams());
    }

    /**
     * Takes its values from the writer's params, so one insert template yields a different
     * statement for each entry in the list TableInfo.writer returns.
     */
    public String generateInsertSql(EpsWriterInfo epsWriterInfo) {
        return StringUtil.replace(insertSql,epsWriterInfo.getParams());
    }

    public String generateDeleteSql(EpsWriterInfo epsWriterInfo) {
        return StringUtil.replace(deleteSql,epsWriterInfo.getParams());
    }
    public String generateUpdateSql(EpsWriterInfo epsWriterInfo) {
        return StringUtil.replace(updateSql,epsWriterInfo.getParams());
    }

    public String generateCheckSql(EpsWriterInfo epsWriterInfo) {
        return StringUtil.replace(checkSql,epsWriterInfo.getParams());
    }

    /**
     * Like compareCount, this is filled from the TableInfo's params, not from an EpsWriterInfo.
     */
    public String generateCompareTargetCount(TableInfo tableInfo) {
        return StringUtil.replace(compareTargetCount,tableInfo.getParams());
    }

    public String generateMaxSql(TableInfo tableInfo) {
        return StringUtil.replace(maxSql,tableInfo.getParams());
    }

    /**
     * Despite its getter-style name, this overload fills minSql from the table's params as the
     * generate methods do. The no-argument getMinSql returns the template unfilled.
     */
    public String getMinSql(TableInfo tableInfo) {
        return StringUtil.replace(minSql,tableInfo.getParams());
    }
}
