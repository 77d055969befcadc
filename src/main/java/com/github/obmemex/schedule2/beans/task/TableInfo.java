/*
 * Describes one table to be copied from an origin database and table to a target one, along with
 * the settings for choosing its time field, SQL templates and execution model. initParam copies
 * the origin and target names into params, and TableSqlInfo reads that map to fill its table-level
 * SQL templates. writer builds the list of write destinations: this table's own target first, then
 * any entries listed under "writers" in the component parameters, each primed from this TableInfo.
 * The time type and the origin DB can also come from a global or component level; those values are
 * combined with the table's own field through StringUtil.valueOf.
 */
package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {
    private String id;
    private String originDB;
    private String name;
    private String remark;
    private String originDatabase;
    private String originTable;
    private String targetDB;
    private String targetDatabase;
    private String targetTable;
    private String pk;
    private String sjc;
    /**
     * compare and sjc are alternatives. getTime returns compare when the resolved time type is "C"
     * and returns sjc otherwise.
     */
    private String compare;
    private String targetCompare;
    private String timeType;
    private List<ColumnBean> columns;
    private String startTime;
    private String compareType;
    private String sjcType;
    private Long endTime;
    private String endTimeFormat;
    private String insertSql;
    private String selectSql;
    private String tableType;
    private String sqlCondition;
    private String exeModel;
    private TableSqlInfo tableSqlInfo;
    private String tableTemplate;
    private Long lastTime;
    private String taskId;
    /**
     * Both flags default to false, and their getters use the get prefix rather than is.
     */
    private boolean compareFormat=false;
    private boolean timestampFormat=false;
    /**
     * Shared with TableSqlInfo's generate methods, which read it through getParams. It starts
     * empty and is filled by initParam or replaced by setParams.
     */
    private Map<String,Object> params=new HashMap<>();

    public TableInfo(){}

    /**
     * Sets only the four name fields; params stays empty until initParam runs.
     */
    public TableInfo(String originDatabase, String originTable, String targetDatabase, String targetTable) {
        this.originDatabase = originDatabase;
        this.originTable = originTable;
        this.targetDatabase = targetDatabase;
        this.targetTable = targetTable;
    }

    public boolean getCompareFormat() {
        return compareFormat;
    }

    public void setCompareFormat(boolean compareFormat) {
        this.compareFormat = compareFormat;
    }

    public boolean getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(boolean timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    public String getEndTimeFormat() {
        return endTimeFormat;
    }

    public void setEndTimeFormat(String endTimeFormat) {
        this.endTimeFormat = endTimeFormat;
    }

    public String getTableTemplate() {
        return tableTemplate;
    }

    public void setTableTemplate(String tableTemplate) {
        this.tableTemplate = tableTemplate;
    }

    public String getTargetCompare() {
        return targetCompare;
    }

    public void setTargetCompare(String targetCompare) {
        this.targetCompare = targetCompare;
    }

    public TableSqlInfo getTableSqlInfo() {
        return tableSqlInfo;
    }

    public void setTableSqlInfo(TableSqlInfo tableSqlInfo) {
        this.tableSqlInfo = tableSqlInfo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    public void setSqlCondition(String sqlCondition) {
        this.sqlCondition = sqlCondition;
    }

    public String getExeModel() {
        return exeModel;
    }

    public void setExeModel(String exeModel) {
        this.exeModel = exeModel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginDB() {
        return originDB;
    }

    public void setOriginDB(String originDB) {
        this.originDB = originDB;
    }

    public String getTargetDB() {
        return targetDB;
    }

    public void setTargetDB(String targetDB) {
        this.targetDB = targetDB;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getSjcType() {
        return sjcType;
    }

    public void setSjcType(String sjcType) {
        this.sjcType = sjcType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getSjc() {
        return sjc;
    }

    public void setSjc(String sjc) {
        this.sjc = sjc;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    /**
     * Only the exact, case-sensitive string "C" selects compare. Any other resolved type,
     * including null, selects sjc.
     */
    public String getTime(String globalTimeType) {
        String type = type(globalTimeType);
        return "C".equals(type) ? compare : sjc;
    }


    /**
     * Combines this table's timeType with the global value passed in through StringUtil.valueOf,
     * with the table's value as the first argument.
     */
    public String type(String globalTimeType) {
        return StringUtil.valueOf(this.timeType, globalTimeType);
    }

    public List<ColumnBean> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnBean> columns) {
        this.columns = columns;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginDatabase() {
        return originDatabase;
    }

    public void setOriginDatabase(String originDatabase) {
        this.originDatabase = originDatabase;
    }

    public String getOriginTable() {
        return originTable;
    }

    public void setOriginTable(String originTable) {
        this.originTable = originTable;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    /**
     * These fixed keys are the names templates refer to. The target table goes under
     * "targetTableName", not "targetTable". Calling this again overwrites the same four keys, and
     * a null field is stored as a null value.
     */
    public void initParam () {
        params.put("originDatabase",this.originDatabase);
        params.put("originTable",this.originTable);
        params.put("targetDatabase",this.targetDatabase);
        params.put("targetTableName",this.targetTable);
    }

    /**
     * The first element is always this table's own target, built by EpsWriterInfo.create from
     * targetDB, targetDatabase and targetTable. Each entry of the "writers" array is then turned
     * into an EpsWriterInfo and passed this TableInfo through initParam, in array order. With two
     * writers the list has three elements.
     */
    public List<EpsWriterInfo> writer(JSONObject componentParams) {
        EpsWriterInfo epsWriterInfo = EpsWriterInfo.create(this,this.targetDB,this.targetDatabase,this.targetTable);
        JSONArray jsonArray = componentParams.getJSONArray("writers");
        List<EpsWriterInfo> epsWriterInfos = new ArrayList<>();
        epsWriterInfos.add(epsWriterInfo);
        // getJSONArray gives null when "writers" is absent; the loop is then skipped and the list
        // holds only the table's own writer.
        if (jsonArray!=null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                EpsWriterInfo writerInfo = jsonArray.getObject(i,EpsWriterInfo.class);
                writerInfo.initParam(this);
                epsWriterInfos.add(writerInfo);
            }
        }

        return epsWriterInfos;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replacing the map also changes what TableSqlInfo's generate methods see, since they read
     * this reference directly.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Looks up "originDB" in the component parameters and combines it with this table's own
     * originDB through StringUtil.valueOf, passing the component value first. The field itself is
     * not changed.
     */
    public String getOriginDB(JSONObject componentParams) {
        String originDB = componentParams.getString("originDB");
        originDB = StringUtil.valueOf(originDB,this.originDB);
        return originDB;
    }
}
