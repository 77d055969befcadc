/*
 * Copies all rows returned by the table's select into the writer manager, without tracking a time
 * column. readData first runs the count query and stops if it returns zero. It then streams the
 * select through fetchRead inside a named executeFlow step, adding rows one by one and logging
 * progress against the count. end keeps no state and does nothing.
 */
package com.github.obmemex.schedule2.eps.reader.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.data.NumberUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.callback.ReadCallBack;
import com.github.obmemex.jdbc.data.DataFactory;
import com.github.obmemex.jdbc.util.ColumnBeanUtil;
import com.github.obmemex.schedule2.beans.task.EpsWriterManager;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.reader.EPSReader;

import java.util.List;
import java.util.Map;

public class EPSReaderImpl implements EPSReader {

    private TableInfo tableInfo;
    private JdbcDaoFace originJdbcDao;
    private JobEnvironment jobEnvironment;
    private DataBaseBean dataBaseBean;

    private JSONObject componentParams;

    public EPSReaderImpl(TableInfo tableInfo,
                                DataBaseBean originDB, JdbcDaoFace originJdbcDao, JobEnvironment jobEnvironment, JSONObject componentParams) {
        this.tableInfo = tableInfo;
        this.originJdbcDao = originJdbcDao;
        this.jobEnvironment = jobEnvironment;
        this.dataBaseBean = originDB;
        this.componentParams = componentParams;
    }

    @Override
    public void readData(EpsWriterManager epsWriterManager) throws Exception {

        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();

        String countSql = tableSqlInfo.generateCountSql(tableInfo);
        String dataSql = tableSqlInfo.generateSelectSql(tableInfo);
        jobEnvironment.addLog("EPSReaderImpl ", jobEnvironment.taskRunningType());

            // The count feeds only the empty check and the progress log; it does not limit how
            // many rows are read.
            double count = originJdbcDao.getIntValue(countSql).intValue();
            jobEnvironment.addLog("当前数据量 ", count);


            if (count < 1) {
                jobEnvironment.addLog("没有新数据");
                return;
            }

            String originDatabase = tableInfo.getOriginDatabase();
            String originTable = tableInfo.getOriginTable();

            List<ColumnBean> columnBeanList = tableInfo.getColumns();
            DataFactory dataFactory = DataFactory.getInstance();
            ColumnBeanUtil.initJavaType(dataFactory, columnBeanList);

        // fetchRead is given 20000 and the initialised column beans and hands rows to the callback
        // as lists; dataLoad- plus the table name keys this flow step.
        jobEnvironment.executeFlow("dataLoad-"+originTable, "读取数据 " + originTable, () -> originJdbcDao.fetchRead(dataSql, 20000, columnBeanList, new ReadCallBack<Map<String, Object>>() {
            // Running total shared by all callback invocations: after batches of 20000 and 20000
            // against a count of 50000, progress reads 40000.0/50000.0.
            double total = 0;

            @Override
            public void readData(int page, int batch, List<Map<String, Object>> list) throws Exception {

                jobEnvironment.addLog("当前批次", list.size());
                for (Map<String, Object> map : list) {
                    epsWriterManager.addData(map);
                    this.total += 1;
                }
                jobEnvironment.addLog("当前进度", originDatabase, originTable, total + "/" + count + " --> " + NumberUtil.percent(total, count));

            }

        }));

        // Reached only when the count was positive and executeFlow returned without throwing.
        epsWriterManager.success();
    }

    @Override
    public void end() throws Exception {
    }
}
