/*
 * Writes rows to a target table through a JdbcMapParseDeleteBeforeWriter, which is given both an
 * insert and a delete statement plus the table's primary-key column. init builds the statements
 * and the writer, addData forwards each row, and success ends the writer, so init must be called
 * first.
 */
package com.github.obmemex.schedule2.eps.writer.impl;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcWriter;
import com.github.obmemex.jdbc.dao.writer.JdbcMapParseDeleteBeforeWriter;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EPSDeleteBeforeWriterImpl implements EPSWriter {

    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private EpsWriterInfo epsWriterInfo;
    private JdbcWriter jdbcWriter;

    public EPSDeleteBeforeWriterImpl(TableInfo tableInfo, EpsWriterInfo epsWriterInfo, JobEnvironment jobEnvironment) {
        this.tableInfo = tableInfo;
        this.jobEnvironment = jobEnvironment;
        this.epsWriterInfo = epsWriterInfo;
    }

    @Override
    public void addData(Map<String, Object> map) throws Exception {
        jdbcWriter.add(map);
    }

    @Override
    public void init() throws Exception {
        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();
        String insertSql = tableSqlInfo.generateInsertSql(epsWriterInfo);
        String deleteSql = tableSqlInfo.generateDeleteSql(epsWriterInfo);
        List<ColumnBean> columnBeanList = tableInfo.getColumns();
        // Takes the first primary-key column; a table with none makes get(0) throw
        // IndexOutOfBoundsException.
        ColumnBean pkColumn = columnBeanList.stream().filter(columnBean -> columnBean.isPrimaryKey()).collect(Collectors.toList()).get(0);
        JdbcDaoFace targetJdbcDao = jobEnvironment.createJdbcDao(epsWriterInfo.getTargetDB());
        jobEnvironment.addLog("insertSql", insertSql);
        // addData and success both use this writer, so init must run before either of them.
        jdbcWriter = new JdbcMapParseDeleteBeforeWriter(insertSql, deleteSql, 20000, 1000, targetJdbcDao, pkColumn);
        jobEnvironment.addLog("EPSDeleteBeforeWriterImpl ", jobEnvironment.taskRunningType() );
    }

    /**
     * Does nothing here; the writer is only ended in success.
     */
    @Override
    public void end() throws Exception {

    }

    @Override
    public void success() throws Exception {
        jdbcWriter.end();
    }
}
