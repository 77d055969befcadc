/*
 * Implements the library's TaskInfoService in memory for ExampleHost, reading task definitions,
 * tables, BSqls, components, database configs and source sequences from one parsed JSON document.
 * Per-run state lives in maps keyed by the run id that createTaskInfo hands out, so createTaskInfo
 * must come before taskFlowInfo, updateFlowInfo, end or saveLog for that id. EPS end times are
 * keyed by the four table names, and read positions by "taskType/startType/source". updateParam
 * and the single-value updateSequence write back into the JSON document itself. The methods after
 * the existing note at the end do nothing or return null.
 */
package com.github.obmemex.schedule2.example;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.commons.http.HttpAPIService;
import com.github.obmemex.core.util.system.bean.DockerPs;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.api.TaskInfoService;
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
import com.github.obmemex.schedule2.tools.DefaultTaskLock;
import com.github.obmemex.schedule2.tools.SerialUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's side of the library, kept in memory: database configs, tables, published BSqls,
 * tasks, components and source sequences come from one JSON document; runs, step records, logs,
 * EPS end times and sequence positions are kept while the program runs.
 */
public class ExampleTaskInfoService implements TaskInfoService {

    /** What the host keeps of one run. */
    public static class Run {
        /**
         * Id of the task definition this run came from, not the run's own id.
         */
        public String taskId;
        /**
         * Stays 1 until end overwrites it; HelpProcessor asserts 2 for a run that must succeed.
         */
        public int state = 1;
        public String message;
        public long logSize;
        /**
         * Whole log text, copied from the TaskLogger by saveLog.
         */
        public String logText;
        /**
         * Starts empty for each run, and a LAST_FAIL run is given the failed run's version and
         * info in createTaskInfo.
         */
        public FlowInfo flowInfo = new FlowInfo();
    }

    /**
     * The parsed task file, read section by section and also written into by updateParam and
     * updateSequence.
     */
    private final JSONObject data;
    private final String localPath;
    /**
     * Counter behind run ids, so the first run of a process is "1", the next "2".
     */
    private final AtomicInteger runIds = new AtomicInteger();
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    /**
     * End time per table pair under epsKey, and epsCount reports only whether an entry exists.
     */
    private final Map<String, Long> epsTimes = new ConcurrentHashMap<>();
    /**
     * Last end sequence read, keyed "taskType/startKey/source", which sequenceInfos turns into the
     * next range's start.
     */
    private final Map<String, Long> positions = new ConcurrentHashMap<>();
    /**
     * One lock for every caller, so all runs share its state.
     */
    private final TaskLock taskLock = new DefaultTaskLock();
    private final SerialUtil serialUtil = new SerialUtil();
    private final HttpAPIService httpAPIService = new HttpAPIService();

    public ExampleTaskInfoService(JSONObject data, String localPath) {
        this.data = data;
        this.localPath = localPath;
    }

    public JSONArray runs() {
        JSONArray runs = data.getJSONArray("runs");
        // An absent "runs" entry gives an empty array, and main then runs nothing.
        return runs == null ? new JSONArray() : runs;
    }

    public Run run(String runId) {
        // null for an id that createTaskInfo never issued.
        return runs.get(runId);
    }

    private JSONObject section(String name) {
        JSONObject section = data.getJSONObject(name);
        // A missing section comes back as a fresh empty object, so lookups in it find nothing, and
        // a put into it is not kept in data.
        return section == null ? new JSONObject() : section;
    }

    private static String epsKey(TableInfo tableInfo) {
        // Joins origin database, origin table, target database and target table with dots, e.g.
        // src, t, dst, t2 gives "src.t.dst.t2".
        return String.join(".", tableInfo.getOriginDatabase(), tableInfo.getOriginTable(), tableInfo.getTargetDatabase(), tableInfo.getTargetTable());
    }

    @Override
    public DataBaseBean databaseInfo(String id) {
        JSONObject database = section("databases").getJSONObject(id);
        // null when the id is not in the "databases" section.
        return database == null ? null : database.to(DataBaseBean.class);
    }

    @Override
    public TableInfo tableInfo(String tableId) {
        // The id must be in "tables", or the chained to() call meets null and throws.
        TableInfo tableInfo = section("tables").getJSONObject(tableId).to(TableInfo.class);
        // Attaches the end time recorded for this table pair, or null when none was stored.
        tableInfo.setEndTime(epsTimes.get(epsKey(tableInfo)));
        return tableInfo;
    }

    @Override
    public BSqlInfo getBSqlById(String sqlId) {
        return section("bsqls").getObject(sqlId, BSqlInfo.class);
    }

    @Override
    public List<ComponentInfo> componentList(String taskId) {
        // A task with no entry in "components" gets an empty list rather than null.
        JSONArray components = section("components").getJSONArray(taskId);
        return components == null ? new ArrayList<>() : components.toJavaList(ComponentInfo.class);
    }

    @Override
    public TaskOriginalInfo taskOriginalInfo(String taskOriginalId, Map<String, Object> param, List<OriginalParam> originalParams) {
        // The id must be in "tasks", since the result is dereferenced at once.
        TaskOriginalInfo originalInfo = section("tasks").getObject(taskOriginalId, TaskOriginalInfo.class);
        Map<String, Object> params = originalInfo.getParams() == null ? new HashMap<>() : originalInfo.getParams();
        if (param != null) {
            // Caller params override the definition's values for the same keys; ExampleHost passes
            // null, so only the definition's own params are used.
            params.putAll(param);
        }
        originalInfo.setParams(params);
        originalInfo.setParams$(new HashMap<>());
        // Builds the placeholder map, e.g. key db becomes "${db}" mapped to the same value.
        params.forEach((key, value) -> originalInfo.getParams$().put("${" + key + "}", value));
        return originalInfo;
    }

    @Override
    public TaskInfo createTaskInfo(TaskOriginalInfo originalInfo, String runningType, JobState jobState, String reloadTaskId) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(String.valueOf(runIds.incrementAndGet()));
        taskInfo.setType(runningType);
        taskInfo.setOriginalInfo(originalInfo);
        Run run = new Run();
        run.taskId = originalInfo.getId();
        // reloadTaskId must name a run created earlier in this process, or the lookup yields null
        // and the copy throws; ExampleHost picks it from the list of ids it has run.
        if (jobState == JobState.LAST_FAIL) {
            // a retried run gets the failed run's step record and version back
            FlowInfo failed = runs.get(reloadTaskId).flowInfo;
            run.flowInfo.setVersion(failed.getVersion());
            run.flowInfo.setInfo(failed.getInfo());
        }
        // Registered before returning, so the library's later calls by this id find the run.
        runs.put(taskInfo.getId(), run);
        return taskInfo;
    }

    @Override
    public FlowInfo taskFlowInfo(String taskId) {
        // Returns the run's live FlowInfo, so changes made by the caller are kept without a save.
        return runs.get(taskId).flowInfo;
    }

    @Override
    public void updateFlowInfo(String taskId, String info) {
        runs.get(taskId).flowInfo.setInfo(info);
    }

    @Override
    public void end(String taskId, int state, String message, long logSize) {
        Run run = runs.get(taskId);
        run.state = state;
        run.message = message;
        run.logSize = logSize;
    }

    @Override
    public void saveLog(TaskLogger logger) {
        // The logger's taskId must be set to a registered run id before this is called.
        runs.get(logger.getTaskId()).logText = logger.getText();
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public TaskLock createLock() {
        return taskLock;
    }

    @Override
    public SerialUtil serialUtil() {
        return serialUtil;
    }

    @Override
    public HttpAPIService httpAPIService() {
        return httpAPIService;
    }

    @Override
    public int epsCount(TableInfo tableInfo, String taskId) {
        // Answers 1 or 0 by whether an end time is stored for the table pair; taskId is not used.
        return epsTimes.containsKey(epsKey(tableInfo)) ? 1 : 0;
    }

    @Override
    public void updateEPSTime(TableInfo tableInfo, String taskId) {
        // Unlike insertEPSTime there is no null check here, and a ConcurrentHashMap rejects a null
        // value with NullPointerException.
        epsTimes.put(epsKey(tableInfo), tableInfo.getEndTime());
    }

    @Override
    public void insertEPSTime(TableInfo tableInfo, String taskId) {
        if (tableInfo.getEndTime() != null) {
            epsTimes.put(epsKey(tableInfo), tableInfo.getEndTime());
        }
    }

    @Override
    public TableInfo selectEPSTime(String originDatabase, String originTable, String targetDatabase, String targetTable) {
        // The returned TableInfo carries the stored end time, or null when this pair has none.
        TableInfo tableInfo = new TableInfo(originDatabase, originTable, targetDatabase, targetTable);
        tableInfo.setEndTime(epsTimes.get(epsKey(tableInfo)));
        return tableInfo;
    }

    @Override
    public void updateParam(String taskId, String taskType, String key, String value) {
        // Changes the definition in data, so later taskOriginalInfo calls for this task see the
        // value; the task and its "params" object must both exist, and taskType is not used.
        section("tasks").getJSONObject(taskId).getJSONObject("params").put(key, value);
    }

    /**
     * A source's range runs from where this task type last stopped reading it to the source's
     * current sequence.
     */
    @Override
    public List<SequenceInfo> sequenceInfos(String startType, String[] endType, String taskType) {
        List<SequenceInfo> sequenceInfos = new ArrayList<>();
        for (String source : endType) {
            // Sources without a current sequence in "sequences" give no range.
            Long end = section("sequences").getLong(source);
            if (end != null) {
                // Start is the last stored position, 0 at first. E.g. taskType T, startType S,
                // source A at 50 with nothing stored gives 0 to 50; once 50 is stored and A
                // reaches 80, the range is 50 to 80.
                long start = positions.getOrDefault(String.join("/", taskType, startType, source), 0L);
                sequenceInfos.add(new SequenceInfo(taskType, source, start, end));
            }
        }
        return sequenceInfos;
    }

    @Override
    public void updateSequence(String taskId, String type, long sequence, String taskType) {
        // Sets the source's current sequence inside data, which sequenceInfos and taskSequence
        // then read.
        section("sequences").put(type, sequence);
    }

    @Override
    public void updateSequence(String taskId, SequenceHandler sequenceHandler, String taskType) {
        for (String source : sequenceHandler.getEndKey()) {
            // The one end value is stored for every end key, and only when it is present and not
            // negative.
            if (sequenceHandler.getEnd() != null && sequenceHandler.getEnd() >= 0) {
                positions.put(String.join("/", taskType, sequenceHandler.getStartKey(), source), sequenceHandler.getEnd());
            }
        }
    }

    @Override
    public void updateSequence(String taskId, SequenceHandler2 sequenceHandler, String taskType) {
        if (sequenceHandler.getSequenceInfos() != null) {
            for (SequenceInfo sequenceInfo : sequenceHandler.getSequenceInfos()) {
                // Each range's own end is stored under its source, with no check of its value.
                positions.put(String.join("/", taskType, sequenceHandler.getStartKey(), sequenceInfo.getSourceTask()), sequenceInfo.getEndSequence());
            }
        }
    }

    @Override
    public long taskSequence(String type, String taskType) {
        Long sequence = section("sequences").getLong(type);
        // 0 when the source has no sequence.
        return sequence == null ? 0L : sequence;
    }

    @Override
    public Long taskMaxSequence(String[] types, String taskType) {
        Long max = null;
        for (String source : types) {
            Long sequence = section("sequences").getLong(source);
            // A null max is replaced by whatever comes next, so the result is null only when no
            // source has a value. E.g. A=5, B absent, C=9 steps 5, 5, 9.
            max = max == null || (sequence != null && sequence > max) ? sequence : max;
        }
        return max;
    }

    @Override
    public Long taskMinSequence(String startType, String taskType) {
        // The empty last element leaves a trailing slash, "T/S/", so a startType S does not match
        // keys stored under S2.
        String prefix = String.join("/", taskType, startType, "");
        return positions.entrySet().stream().filter(entry -> entry.getKey().startsWith(prefix))
                .map(Map.Entry::getValue).min(Long::compare).orElse(null);
    }

    @Override
    public Servers server(String serverId) {
        // Only presence in the section is checked, and the answer is a new empty bean, not data
        // from the JSON.
        return section("servers").containsKey(serverId) ? new Servers() : null;
    }

    @Override
    public DockerPs dockerContainer(String containerName) {
        return section("containers").containsKey(containerName) ? new DockerPs() : null;
    }

    @Override
    public FtpInfo ftpInfo(int ftpPorts) {
        // The port is looked up as its decimal string in "ftps".
        return section("ftps").containsKey(String.valueOf(ftpPorts)) ? new FtpInfo() : null;
    }

    // What follows nothing in the library reads back: a host may keep it, this one does not.

    @Override
    public void updateLogInfo(TaskLogger logger) {
    }

    @Override
    public void updateReady(String taskId, int state) {
    }

    @Override
    public void updateTaskInfo(TaskInfo taskInfo) {
    }

    @Override
    public void insertEPSTimeLog(TableInfo tableInfo, String taskId) {
    }

    @Override
    public void total(String taskId, long size) {
    }

    @Override
    public void updateTime(String id, String time) {
    }

    @Override
    public void saveTaskInfo(TaskInfo info) {
    }

    @Override
    public void success(String taskId, int offset) {
    }

    @Override
    public void update(String taskId, int offset) {
    }

    @Override
    public void insert(String taskId, int offset) {
    }

    /**
     * Gives callers null, not an empty list.
     */
    @Override
    public List<TaskInfo> list(String startType, String ENDForeignService) {
        return null;
    }

    @Override
    public void insertTaskInfo(TaskLogInfo scheduleInfo) {
    }

    @Override
    public TaskTimer getTimer(String taskId) {
        return null;
    }

    @Override
    public FlowInfo flowInfo(String s) {
        return null;
    }

    @Override
    public void saveFlowInfo(FlowInfo flowInfo) {
    }

    @Override
    public FlowInfo lastFailTasKFlowInfo(String taskId) {
        return null;
    }

    @Override
    public List<OriginalParam> paramsData(String taskId) {
        return null;
    }

    @Override
    public List<OriginalParam> namespaceParams(String namespace) {
        return null;
    }

    @Override
    public void updateState(String taskId, int state) {
    }

    @Override
    public ComponentInfo componentById(String nextNodeId) {
        return null;
    }

    @Override
    public Object lockInfo() {
        return null;
    }

    /**
     * No listener service, so a caller gets null.
     */
    @Override
    public ListenerService getListenerService() {
        return null;
    }

    @Override
    public void executeTask(TaskOriginalInfo originalInfo, String runningType, JobState jobState, String reloadTaskId) {
    }

    @Override
    public void updateSequence(String task, String key, List<SequenceInfo> sequenceRanges, String endKey) {
    }

    @Override
    public JdbcDaoFace getMysql() {
        return null;
    }
}
