/*
 * Reads a time-bounded range of rows from a source table and streams them, batch by batch, into an
 * EpsWriterManager. readData picks the count and select SQL by whether the job is a timer run. It
 * resolves the start and end bounds through initStartTime, initEndTime and a TimeProcessor, counts
 * the rows, then reads either the whole range or consecutive minute slices. The run's state is
 * kept in fields, so end() must be called after readData: it relies on timeProcessor and
 * finalEndTime to save the new end time for the next timer run.
 */
package com.github.obmemex.schedule2.eps.reader.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.ObjectUtil;
import com.github.obmemex.core.util.StringUtil;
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
import com.github.obmemex.schedule2.time.TimeProcessor;
import com.github.obmemex.schedule2.tools.DataCounter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class EPSTimeReaderImpl implements EPSReader {

    private TableInfo tableInfo;
    private JdbcDaoFace originJdbcDao;
    private JobEnvironment jobEnvironment;
    private TimeProcessor timeProcessor;
    private DataBaseBean dataBaseBean;
    private JSONObject componentParams;
    /**
     * Upper bound of the current run, set by readData and saved by end(); it holds the
     * dateToString form when the format flag was true.
     */
    private Object finalEndTime;
    private Object finalStartTime;


    public EPSTimeReaderImpl(TableInfo tableInfo, DataBaseBean originDB, JdbcDaoFace originJdbcDao, JobEnvironment jobEnvironment, JSONObject componentParams) {
        this.tableInfo = tableInfo;
        this.originJdbcDao = originJdbcDao;
        this.jobEnvironment = jobEnvironment;
        this.dataBaseBean = originDB;
        this.componentParams = componentParams;

    }

    @Override
    public void readData(EpsWriterManager epsWriterManager) throws Exception {

        TableSqlInfo tableSqlInfo = tableInfo.getTableSqlInfo();

        // Timer runs use the regular incremental SQL and the timestamp-format flag; all other runs
        // use the compare SQL and the compare-format flag.
        boolean format;
        String countSql ;
        String dataSql ;
        if(jobEnvironment.isTimer()){
            countSql = tableSqlInfo.generateCountSql(tableInfo);
            dataSql = tableSqlInfo.generateSelectSql(tableInfo);
            format =  tableInfo.getTimestampFormat();
        }else {
            countSql = tableSqlInfo.generateCompareCount(tableInfo);
            dataSql = tableSqlInfo.generateCompareSelect(tableInfo);
            format =  tableInfo.getCompareFormat();
        }
        jobEnvironment.addLog("countSql",countSql);
        jobEnvironment.addLog("dataSql",dataSql);

        String startTime = tableInfo.getStartTime();
        Long endTime = tableInfo.getEndTime();

        timeProcessor = createTimeFormat();
        jobEnvironment.addLog("初始时间",startTime, endTime);

        jobEnvironment.addLog("EPSTimeReader ", jobEnvironment.taskRunningType() );
        // Both bounds are resolved before any query runs, and each falls back to a min or max
        // query on the table when no saved or supplied value exists.
        finalStartTime = initStartTime(tableInfo, timeProcessor);
        finalEndTime = initEndTime(tableInfo, timeProcessor);
        jobEnvironment.addLog("数据范围",finalStartTime, finalEndTime);


        // Timestamp forms are needed both for logging and to build the LocalDateTime bounds used
        // for slicing below.
        Timestamp startTimeStamp = timeProcessor.toTimestamp(finalStartTime);
        Timestamp endTimeStamp = timeProcessor.toTimestamp(finalEndTime);
        jobEnvironment.addLog("数据范围",startTimeStamp, endTimeStamp);


        jobEnvironment.addLog("数据转换", format);
        // When the flag is set, the bounds passed to the count query and to the unsliced read
        // become strings from dateToString instead of raw values.
        if(format){
            finalStartTime = timeProcessor.dateToString(finalStartTime);
            finalEndTime =  timeProcessor.dateToString(finalEndTime) ;
        }

        // The count only sizes the progress counter and decides the early return; it comes back
        // through intValue, so it is always a whole number.
        double count = originJdbcDao.getIntValue( countSql, finalStartTime, finalEndTime).intValue();

        jobEnvironment.addLog("当前数据量 ", count);
        // An empty range returns before epsWriterManager.success() is reached, so writers are not
        // finished on this path.
        if(count<1){
            jobEnvironment.addLog("没有新数据");
            return;
        }
        DataCounter dataCounter = new DataCounter(count);



        String baseDatabase = tableInfo.getOriginDatabase();
        String baseTable = tableInfo.getOriginTable();
        List<ColumnBean> columnBeanList = tableInfo.getColumns();
        DataFactory dataFactory = DataFactory.getInstance();
        ColumnBeanUtil.initJavaType(dataFactory,columnBeanList);

        LocalDateTime startLocalDate = startTimeStamp.toLocalDateTime();
        LocalDateTime endLocalDate = endTimeStamp.toLocalDateTime();

        // A missing or zero timeSplit reads the whole range in one query; otherwise the range is
        // cut into slices of that many minutes.
        int timeSplit = componentParams.getIntValue("timeSplit");
        if(timeSplit==0){

            readData(finalStartTime,finalEndTime,dataSql,columnBeanList,
                    epsWriterManager,baseDatabase,baseTable,dataCounter);

        }else {
            // read the range in slices of timeSplit minutes
            boolean flag = true;
            LocalDateTime start = startLocalDate;
            // Example with 10:00 to 10:25 and timeSplit 10: the slices are 10:00-10:10 and
            // 10:10-10:20, then 10:20-10:30 is clamped to 10:25 and the loop stops. If the end
            // falls exactly on a slice boundary, compareTo returns 0, so one more slice from the
            // end to itself is read before the loop stops.
            while (flag){
                LocalDateTime end = start.plusMinutes(timeSplit);
                if(endLocalDate.compareTo(end)<0){
                    end = endLocalDate;
                    flag = false;
                }
                // Slice bounds are converted back through toValue, so they do not go through the
                // dateToString formatting applied above.
                Object readStartTime = timeProcessor.toValue(start);
                Object readEndTime = timeProcessor.toValue(end);
                Timestamp s = timeProcessor.toTimestamp(readStartTime);
                Timestamp e = timeProcessor.toTimestamp(readEndTime);
                jobEnvironment.addLog("当前数据范围",s,e,DateUtil.dateFormat(endLocalDate) );
                readData(readStartTime,readEndTime,dataSql,columnBeanList,
                        epsWriterManager,baseDatabase,baseTable,dataCounter);
                // Moving the start to the previous end keeps the slices contiguous, with no gap
                // between them.
                start = end;
            }

        }
        // Reached only when at least one row was counted.
        epsWriterManager.success();

    }

    /**
     * The parameters hide the fields of the same name, so each call binds the bounds it is given,
     * which may be a single slice rather than the whole range.
     */
    private void readData(Object finalStartTime, Object finalEndTime, String dataSql,
                          List<ColumnBean> columnBeanList,
                          EpsWriterManager epsWriterManager,String baseDatabase,String baseTable,
                          DataCounter dataCounter) throws Exception {
        // The callback runs once per fetched batch; 20000 is passed along with the SQL, the
        // columns and the two bound values.
        originJdbcDao.fetchRead( dataSql, 20000,columnBeanList, new ReadCallBack<Map<String, Object>>() {
            @Override
            public void readData(int page, int batch, List<Map<String, Object>> list) throws Exception {
                // Called at the start of every batch, before any row from that batch reaches the
                // writer.
                jobEnvironment.interrupt();
                jobEnvironment.addLog("当前批次",list.size() );
                for (Map<String, Object> map : list) {
                    epsWriterManager.addData(map);
                    dataCounter.add(1);
                }
                jobEnvironment.addLog("当前进度"
                        , baseDatabase,baseTable
                        , dataCounter.getCount()+"/"+dataCounter.getTotal() +" --> "+ dataCounter.percent());

            }
        },finalStartTime, finalEndTime);
    }

    /**
     * THREAD runs take the compare column type; every other run type takes the regular time column
     * type.
     */
    public TimeProcessor createTimeFormat() {
        String timeType;
        if("THREAD".equals(jobEnvironment.taskRunningType())){
            timeType = tableInfo.getCompareType();
        }else {
            timeType = tableInfo.getSjcType() ;
        }
        return TimeProcessor.createTimeProcessor(timeType, "");
    }

    private Object initStartTime(TableInfo tableInfo, TimeProcessor timeProcessor) throws Exception {
        Object finalStartTime = null;

        // A timer run resumes from the end time that end() saved on the previous run, shifted by
        // the optional minutes parameter (default 0); other runs use the startTime job parameter.
        if("TIMER".equals(jobEnvironment.taskRunningType())){
            if(tableInfo!=null){
                Long endTime = tableInfo.getEndTime();
                if(StringUtil.notNull(endTime)){
                    long minutes = ObjectUtil.toLong(componentParams.getLong("minutes"), 0L);
                    jobEnvironment.addLog("上次结束时间",new Timestamp(endTime),minutes);
                    finalStartTime = timeProcessor.toValue(tableInfo.getEndTime().longValue(),minutes);
                }
            }
        }else {
            String startTime = jobEnvironment.getParam("startTime");
            if(StringUtil.notNull(startTime)){
                finalStartTime = timeProcessor.toValue(startTime);
            }
        }
        // With no saved or supplied start, the table's minimum from getMinSql becomes the start.
        if(finalStartTime==null){
            finalStartTime = originJdbcDao.getObject(tableInfo.getTableSqlInfo().getMinSql(tableInfo));
        }
        return finalStartTime;
    }

    private Object initEndTime(TableInfo tableInfo, TimeProcessor timeProcessor) throws Exception {
        Object finalEndTime;

        String endTime = jobEnvironment.getParam("endTime");
        // Timer runs always read up to the table's current maximum; other runs use the endTime
        // parameter when it is present and that maximum otherwise.
        if(jobEnvironment.isTimer()){
            finalEndTime = originJdbcDao.getObject(tableInfo.getTableSqlInfo().generateMaxSql(tableInfo));
        } else {
            if(StringUtil.isNull(endTime)){
                finalEndTime = originJdbcDao.getObject(tableInfo.getTableSqlInfo().generateMaxSql(tableInfo));
            }else {
                finalEndTime=   timeProcessor.toValue(endTime);
            }
        }
        return finalEndTime;
    }

    @Override
    public void end() throws SQLException {

        jobEnvironment.addLog("update eps ", jobEnvironment.isTimer());
        // Only timer runs save anything: the previous end becomes lastTime, and finalEndTime
        // becomes the new end in both long and formatted form, which initStartTime reads on the
        // next run.
        if(jobEnvironment.isTimer()){

            // Requires readData to have run first, since timeProcessor and finalEndTime are only
            // set there.
            Timestamp end = timeProcessor.toTimestamp(finalEndTime);
            jobEnvironment.addLog("下次开始时间 ", tableInfo.getOriginDatabase(), tableInfo.getOriginTable(), end);
            tableInfo.setLastTime(tableInfo.getEndTime());
            tableInfo.setEndTime(timeProcessor.toLong(finalEndTime));
            tableInfo.setEndTimeFormat(DateUtil.dateFormat(end));

            jobEnvironment.updateEPSTime(tableInfo);
        }

    }

}
