/*
 * Declares the service contract the scheduler calls. It covers task and log records, per-task
 * progress counters, sequence bookkeeping, flow, component, table and SQL lookups, and EPS time
 * records. It also gives access to the HTTP, FTP, JDBC, lock, listener and serialization helpers.
 * Only signatures appear here, so behaviour, call order and shared state belong to each
 * implementation; the two sequence handler beans are among the argument types.
 */
package com.github.obmemex.schedule2.api;

import com.github.obmemex.commons.http.HttpAPIService;
import com.github.obmemex.core.util.system.bean.DockerPs;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.beans.FtpInfo;
import com.github.obmemex.schedule2.beans.JobState;
import com.github.obmemex.schedule2.beans.SequenceHandler;
import com.github.obmemex.schedule2.beans.SequenceHandler2;
import com.github.obmemex.schedule2.beans.SequenceInfo;
import com.github.obmemex.schedule2.beans.Servers;
import com.github.obmemex.schedule2.beans.schedule.OriginalParam;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;
import com.github.obmemex.schedule2.beans.schedule.TaskLogInfo;
import com.github.obmemex.schedule2.beans.schedule.TaskTimer;
import com.github.obmemex.schedule2.beans.task.BSqlInfo;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.FlowInfo;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.beans.task.TaskOriginalInfo;
import com.github.obmemex.schedule2.face.TaskLock;
import com.github.obmemex.schedule2.listener.ListenerService;
import com.github.obmemex.schedule2.log.TaskLogger;
import com.github.obmemex.schedule2.tools.SerialUtil;

import java.util.List;
import java.util.Map;

public interface TaskInfoService {
    void updateTime(String id,String time);

    void saveTaskInfo(TaskInfo info);

    void success(String taskId, int offset);

    /**
     * Takes a long size, unlike the int offset taken by success, update and insert, so a total
     * beyond the int range can be passed.
     */
    void total(String taskId, long size);

    void update(String taskId, int offset);

    void insert(String taskId, int offset);

    List<TaskInfo> list(String startType, String ENDForeignService);

    void end(String taskId, int state, String message,long logSize);

    /**
     * Declares a checked Exception, so every caller must catch or rethrow it.
     */
    DataBaseBean databaseInfo(String id) throws Exception;

    TaskOriginalInfo taskOriginalInfo(String taskOriginalId, Map<String, Object> param, List<OriginalParam> originalParams);

    /**
     * This is one of four updateSequence overloads. This one writes an explicit sequence of one
     * type for the given run.
     */
    void updateSequence(String taskId, String type, long sequence, String taskType);

    DockerPs dockerContainer(String containerName);

    Servers server(String serverId);

    void insertTaskInfo(TaskLogInfo scheduleInfo);

    void updateTaskInfo(TaskInfo taskInfo);

    HttpAPIService httpAPIService();

    FtpInfo ftpInfo(int ftpPorts);

    String getLocalPath();

    TaskTimer getTimer(String taskId);

    FlowInfo flowInfo(String s);

    void updateFlowInfo(String taskId, String info);

    FlowInfo taskFlowInfo(String taskId);

    void updateParam(String taskId, String taskType, String key, String value);

    void saveFlowInfo(FlowInfo flowInfo);

    FlowInfo lastFailTasKFlowInfo(String taskId);

    List<OriginalParam> paramsData(String taskId);

    List<OriginalParam> namespaceParams(String namespace);

    int epsCount(TableInfo tableInfo, String taskId);

    void updateEPSTime(TableInfo tableInfo, String taskId);

    void insertEPSTime(TableInfo tableInfo, String taskId);

    TableInfo selectEPSTime(String originDatabase, String originTable, String targetDatabase, String targetTable);

    void updateState(String taskId,int state);
    void updateReady(String taskId,int state);

    List<ComponentInfo> componentList(String taskId);

    ComponentInfo componentById(String nextNodeId);

    TableInfo tableInfo(String tableId);

    BSqlInfo getBSqlById(String sqlId);

    /**
     * Returns a primitive long, so unlike taskMaxSequence and taskMinSequence it cannot report
     * absence with null.
     */
    long taskSequence(String type,String taskType);

    /**
     * ClassNotFoundException is a subclass of Exception, so a single catch of Exception covers
     * both declared failures.
     */
    TaskLock createLock() throws ClassNotFoundException, Exception;

    /**
     * The result is an untyped Object, so callers must cast it to whatever the implementation
     * returns.
     */
    Object lockInfo();

    ListenerService getListenerService();

    void insertEPSTimeLog(TableInfo tableInfo, String taskId);

    SerialUtil serialUtil();

    void updateLogInfo(TaskLogger logger);

    TaskInfo createTaskInfo(TaskOriginalInfo originalInfo, String runningType, JobState jobState,String reloadTaskId);

    /**
     * Takes the same arguments as createTaskInfo but returns nothing and may throw
     * InterruptedException, so a caller must handle interruption.
     */
    void executeTask(TaskOriginalInfo originalInfo, String runningType, JobState jobState,String reloadTaskId) throws InterruptedException;

    /**
     * Takes several types, while taskMinSequence takes one. Both return a boxed Long, whose
     * type allows null.
     */
    Long taskMaxSequence(String[] types, String taskType);

    Long taskMinSequence(String startType, String taskType);

    /**
     * Takes one start type and several end types, the same shape in which both sequence handlers
     * request their ranges.
     */
    List<SequenceInfo> sequenceInfos(String startType, String[] endType, String taskType);

    /**
     * The handler carries the start and end keys, the folded start and end bounds and the row
     * list. The bounds are null for thread runs and -1 when a timer run found no rows.
     */
    void updateSequence(String taskId, SequenceHandler sequenceHandler, String taskType);

    /**
     * Receives the raw list of ranges, and a single end key as a String rather than the array held
     * by the handlers.
     */
    void updateSequence(String task, String key, List<SequenceInfo> sequenceRanges, String endKey);

    void saveLog(TaskLogger logger);

    JdbcDaoFace getMysql();

    /**
     * Unlike the SequenceHandler overload, this handler has no folded start or end; only its keys
     * and its per-row ranges are available.
     */
    void updateSequence(String taskId, SequenceHandler2 sequenceHandler, String taskType);
}
