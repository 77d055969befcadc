/*
 * Writes rows into the configured target table through a writer that gets insert, update and check
 * SQL plus the table's primary-key column. init builds all three statements from tableInfo,
 * substitutes the target table name into the insert statement and creates the
 * JdbcMapParseUpdateWriter. addData passes each row map to it unchanged, with no conversion or
 * counting, and success flushes it.
 */
package com.github.obmemex.schedule2.eps.writer.impl;

import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;
import com.github.obmemex.jdbc.dao.writer.JdbcMapParseUpdateWriter;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EPSWriterOrUpdateImpl implements EPSWriter {

    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private EpsWriterInfo epsWriterInfo;
    private JdbcWriter jdbcWriter;


    public EPSWriterOrUpdateImpl(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) {
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.epsWriterInfo = epsWriterInfo;
    }

    @Override
    public void addData(Map<String, Object> map) throws Exception {
        // init must come first, as jdbcWriter is null until then.
        jdbcWriter.add(map);
    }

    @Override
    public void init() throws Exception {
        jobEnvironment.addLog("EPSWriterOrUpdateImpl ",jobEnvironment.taskRunningType());

        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();
        String insertSql = tableSqlInfo.generateInsertSql(epsWriterInfo);
        String updateSql = tableSqlInfo.generateUpdateSql(epsWriterInfo);
        String checkSql = tableSqlInfo.generateCheckSql(epsWriterInfo);
        List<ColumnBean> columnBeanList = tableInfo.getColumns();
        // Takes the first column flagged as primary key; if none is flagged, get(0) throws
        // IndexOutOfBoundsException.
        ColumnBean columnBean = columnBeanList.stream().filter(x -> x.isPrimaryKey()).collect(Collectors.toList()).get(0);

        Map<String,Object> param = new HashMap<>();

        String targetTable = epsWriterInfo.getTargetTableName();

        JdbcDaoFace targetJdbcDao = jobEnvironment.createJdbcDao(epsWriterInfo.getTargetDB());

        param.put("targetTable",targetTable);

        // Only the insert statement goes through StringUtil.replace with the target table name;
        // the update and check statements reach the writer as generated.
        insertSql = StringUtil.replace(insertSql,param);

        jobEnvironment.addLog("insertSql",insertSql);

        jdbcWriter = new JdbcMapParseUpdateWriter(
                insertSql,
                updateSql,
                checkSql,
                20000,
                1000,
                targetJdbcDao,columnBean);



    }

    @Override
    public void success() throws Exception {
        jdbcWriter.end();
    }

    /**
     * Nothing to release; the flush happens in success.
     */
    @Override
    public void end() throws Exception {

    }
}
