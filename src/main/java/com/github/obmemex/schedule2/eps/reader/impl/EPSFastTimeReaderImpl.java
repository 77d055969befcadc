/*
 * Reads the table's rows in one query bounded by the last recorded end time and by the source's
 * local time, then forwards them to the writer manager. readData computes both bounds with a
 * TimeProcessor chosen by sjcType and runs the select. While forwarding rows, it keeps the largest
 * sjc value in a field. end, called after readData, writes that maximum into tableInfo as the next
 * start and hands it to jobEnvironment.updateEPSTime.
 */
package com.github.obmemex.schedule2.eps.reader.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.ObjectUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.data.DataFactory;
import com.github.obmemex.jdbc.util.ColumnBeanUtil;
import com.github.obmemex.jdbc.util.ColumnUtil;
import com.github.obmemex.schedule2.beans.task.EpsWriterManager;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TableSqlInfo;
import com.github.obmemex.schedule2.eps.reader.EPSReader;
import com.github.obmemex.schedule2.time.TimeProcessor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class EPSFastTimeReaderImpl implements EPSReader {

    private TableInfo tableInfo;
    private JdbcDaoFace originJdbcDao;
    private JobEnvironment jobEnvironment;
    private TimeProcessor timeProcessor;
    private DataBaseBean dataBaseBean;
    /**
     * Query bounds, held as Object because they carry either time processor values or, with
     * timestamp format on, strings.
     */
    private Object finalStartTime;
    private Object finalEndTime;
    private JSONObject componentParams;
    /**
     * Largest sjc value read so far; 0 means no row was seen, and end then leaves the stored time
     * unchanged.
     */
    private long sjc = 0;

    public EPSFastTimeReaderImpl(TableInfo tableInfo,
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
        String fastReadSql = tableSqlInfo.generateSelectSql(tableInfo);
        jobEnvironment.addLog("fastReadSql", fastReadSql);
        String startTime = tableInfo.getStartTime();
        timeProcessor = createTimeFormat();
        jobEnvironment.addLog("初始时间", startTime);
        jobEnvironment.addLog("EPSTimeReader ", jobEnvironment.taskRunningType());
        // The start bound is resolved before localTimeSql runs, so a missing initial time fails
        // before the source is queried.
        finalStartTime = initStartTime(tableInfo, timeProcessor);

        String localTimeSql = tableSqlInfo.generateLocalTimeSql(tableInfo);
        jobEnvironment.addLog("localTimeSql", localTimeSql);
        // The end bound is the single value returned by localTimeSql on the source, turned into a
        // Timestamp and then into the processor's value type.
        Timestamp timestamp = ColumnUtil.toTimestamp(originJdbcDao.getObject(localTimeSql));
        finalEndTime = timeProcessor.toValue(timestamp);
        jobEnvironment.addLog("数据范围", finalStartTime, finalEndTime);
        jobEnvironment.addLog("数据范围", timeProcessor.toTimestamp(finalStartTime),timeProcessor.toTimestamp(finalEndTime));
        boolean format = tableInfo.getTimestampFormat();
        jobEnvironment.addLog("数据转换", format);
        if (format) {
            finalStartTime = timeProcessor.dateToString(finalStartTime);
            finalEndTime = timeProcessor.dateToString(finalEndTime);
        }

        String originDatabase = tableInfo.getOriginDatabase();
        String originTable = tableInfo.getOriginTable();

        List<ColumnBean> columnBeanList = tableInfo.getColumns();
        DataFactory dataFactory = DataFactory.getInstance();
        ColumnBeanUtil.initJavaType(dataFactory, columnBeanList);

            jobEnvironment.addLog("读取数据", originDatabase, originTable);
            // The whole range comes back as one list held in memory, unlike the batched fetch in
            // EPSReaderImpl.
            List<Map<String, Object>> data = originJdbcDao.executeQuery(fastReadSql, columnBeanList, finalStartTime, finalEndTime);


            double count = data.size();
            jobEnvironment.addLog("当前数据量 ", count);
            // An empty result returns without calling success, and sjc stays 0, so end records
            // nothing.
            if (count < 1) {
                jobEnvironment.addLog("没有新数据");
                return;
            }

            for (Map<String, Object> map : data) {
                // Each row's sjc column goes through toLong before the maximum is updated, so the
                // saved next start is the latest time actually read.
                long time = timeProcessor.toLong(map.get(tableInfo.getSjc()));
                checkMax(time);
                epsWriterManager.addData(map);
            }


        epsWriterManager.success();
    }

    private void checkMax(long time) {
        if (time > sjc) {
            sjc = time;
        }
    }
    public TimeProcessor createTimeFormat() {
        String timeType = tableInfo.getSjcType();
        return TimeProcessor.createTimeProcessor(timeType, "");
    }


    /**
     * Uses the table's saved end time, or else the startTime job parameter parsed by
     * Timestamp.valueOf, which throws IllegalArgumentException unless given yyyy-mm-dd hh:mm:ss;
     * with neither, the job fails. The minutes parameter, 0 when absent, goes to toValue with it.
     */
    private Object initStartTime(TableInfo tableInfo, TimeProcessor timeProcessor) throws Exception {
        Object finalStartTime = null;
        Long end = tableInfo.getEndTime();
        if (end == null) {
            String startTime = jobEnvironment.getParam("startTime");
            if (StringUtil.notNull(startTime)) {
                end = Timestamp.valueOf(startTime).getTime();
            }
        }
        if (StringUtil.isNull(end)) {
            throw new SysException("未设置初始化时间无法执行。");
        }

        long minutes = ObjectUtil.toLong(componentParams.getLong("minutes"), 0);
        jobEnvironment.addLog("上次结束时间",end,minutes);
        finalStartTime = timeProcessor.toValue(end,minutes);
        return finalStartTime;
    }




    @Override
    public void end() throws SQLException {
        jobEnvironment.addLog("update eps ", jobEnvironment.isTimer());
        jobEnvironment.addLog("local timestamp", sjc);
        if (sjc > 0) {
            Timestamp end = new Timestamp(sjc);
            jobEnvironment.addLog("下次开始时间 ", tableInfo.getOriginDatabase(), tableInfo.getOriginTable(), end);
            // The previous end time moves to lastTime before sjc overwrites it, so tableInfo holds
            // both when updateEPSTime is called.
            tableInfo.setLastTime(tableInfo.getEndTime());
            tableInfo.setEndTime(sjc);
            tableInfo.setEndTimeFormat(DateUtil.dateFormat(end));
            jobEnvironment.updateEPSTime(tableInfo);
        }
    }
}
