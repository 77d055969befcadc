/*
 * Writes rows into a target table that init obtains through jobEnvironment.createTable, converting
 * each row for the target database first. The constructor loads the target database details and a
 * WriterConvert. init resolves the table name, keys the columns by target parameter name and
 * builds a JdbcMapParseWriter for the insert. success ends that writer, then hands the table name
 * to TableDeleteUtil, so the delete step starts only after writing is finished.
 */
package com.github.obmemex.schedule2.eps.writer.impl;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;
import com.github.obmemex.jdbc.dao.writer.JdbcMapParseWriter;
import com.github.obmemex.jdbc.db.DatabaseCommonFactory;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.jdbc.util.TableManager;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.EPSFactory;
import com.github.obmemex.schedule2.eps.convert.WriterConvert;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;
import com.github.obmemex.schedule2.tools.TableDeleteUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EPSDeleteBeforeWriterTempImpl implements EPSWriter {

    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private DataBaseBean dataBaseBean;
    private JdbcWriter jdbcWriter;
    /**
     * Number of rows accepted by addData, logged in success.
     */
    private int count = 0;
    /**
     * Stays empty until init replaces it with the columns keyed by targetParamKey; it is passed to
     * convert with every row.
     */
    private Map<String, ColumnBean> columnBeanMap = new HashMap<>();
    private WriterConvert writerConvert;
    private String targetTable;
    private EpsWriterInfo epsWriterInfo;
    private DatabaseCommonUtil databaseCommonUtil;



    public EPSDeleteBeforeWriterTempImpl(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) throws Exception {
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.dataBaseBean = jobEnvironment.loadDataBaseInfo(epsWriterInfo.getTargetDB());
        writerConvert = EPSFactory.createConvert(dataBaseBean);
        this.epsWriterInfo = epsWriterInfo;
    }


    @Override
    public void addData(Map<String, Object> map) throws Exception {
        // The map is passed to convert before it is queued, so any changes convert makes to it are
        // what gets inserted.
        writerConvert.convert(map, columnBeanMap);
        jdbcWriter.add(map);
        count += 1;
    }

    @Override
    public void init() throws Exception {
        jobEnvironment.addLog("EPSDeleteBeforeWriterTempImpl ", jobEnvironment.taskRunningType() );
        String targetDatabase = epsWriterInfo.getTargetDatabase();
        JdbcDaoFace targetJdbcDao = jobEnvironment.createJdbcDao(epsWriterInfo.getTargetDB());
        String tableTemplate = tableInfo.getTableTemplate();
        databaseCommonUtil = DatabaseCommonFactory.createCommonUtil(dataBaseBean, targetJdbcDao);
        jobEnvironment.addLog("tableTemplate", tableTemplate);

        jobEnvironment.addLog("create table ", targetDatabase, epsWriterInfo.getTargetTableName());
        TableManager tableManager = jobEnvironment.createTable(databaseCommonUtil, targetDatabase, epsWriterInfo.getTargetTableName());
        // The name reported by TableManager, not the requested one, is used for the insert and for
        // the final delete step.
        targetTable = tableManager.getTableName();
        jobEnvironment.addLog("create table ", targetDatabase, targetTable);
        List<ColumnBean> columnBeans = tableInfo.getColumns();
        // toMap throws IllegalStateException if two columns share a targetParamKey.
        columnBeanMap = columnBeans.stream().collect(Collectors.toMap(ColumnBean::targetParamKey, columnBean -> columnBean));
        // Stored on epsWriterInfo before generateInsertSql reads that object, and TableDeleteUtil
        // later receives the same object.
        epsWriterInfo.put("targetTable", targetTable);
        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();
        String insertSql = tableSqlInfo.generateInsertSql(epsWriterInfo);
        jobEnvironment.addLog("insertSql", insertSql);
        jdbcWriter = new JdbcMapParseWriter(insertSql, 20000, targetJdbcDao);
    }

    @Override
    public void end() throws Exception {
    }

    @Override
    public void success() throws Exception {

        // Ends the writer before the delete step starts on the same table.
        jdbcWriter.end();
        jobEnvironment.addLog("写入数据数量", count);
        TableDeleteUtil tableDeleteUtil = new TableDeleteUtil(tableInfo, epsWriterInfo, jobEnvironment, databaseCommonUtil);
        tableDeleteUtil.execute(targetTable);

    }

    public String getTargetTable() {
        return targetTable;
    }

    /**
     * Overwritten by init, so a value set before init is lost; a value set after init changes what
     * success passes to TableDeleteUtil.
     */
    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }
}
