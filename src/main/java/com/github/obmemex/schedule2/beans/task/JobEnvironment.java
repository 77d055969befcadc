/*
 * Holds the context for one run of a scheduled task. The constructor gets the flow version and the
 * per-step state JSON from FlowInfo, adds TASK_VERSION, TASK_SEQUENCE and TASK_TYPE to the task
 * parameters, and gets a lock object from the TaskInfoService. Flow code calls executeFlow, which
 * runs a step only while its recorded state is 0, then saves the whole flowInfo JSON through the
 * service, so steps already marked in the loaded flowInfo are skipped. Typed parameter readers,
 * HTTP helpers, cached database beans and DAOs, and versioned temporary tables all share this
 * instance. finallyClear closes the cached DAOs and clear drops the recorded tables.
 */
package com.github.obmemex.schedule2.beans.task;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.commons.http.HttpAPIService;
import com.github.obmemex.commons.http.HttpRequestInfo;
import com.github.obmemex.commons.http.HttpRequestJsonInfo;
import com.github.obmemex.commons.http.HttpResult;
import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.ObjectUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.core.util.YamlParser;
import com.github.obmemex.core.util.system.bean.DockerPs;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.dao.JdbcUtil;
import com.github.obmemex.jdbc.datasource.SingleDataSource;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.jdbc.util.TableHandler;
import com.github.obmemex.jdbc.util.TableManager;
import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.FtpInfo;
import com.github.obmemex.schedule2.beans.SequenceHandler;
import com.github.obmemex.schedule2.beans.SequenceHandler2;
import com.github.obmemex.schedule2.beans.SequenceInfo;
import com.github.obmemex.schedule2.beans.Servers;
import com.github.obmemex.schedule2.bsql.BSqlHandler;
import com.github.obmemex.schedule2.face.TaskLock;
import com.github.obmemex.schedule2.listener.Executor;
import com.github.obmemex.schedule2.processor.FlowExecutor;
import com.github.obmemex.schedule2.tools.DataBaseManager;
import com.github.obmemex.schedule2.tools.LockResult;
import com.github.obmemex.schedule2.tools.ProcessQueue;
import com.github.obmemex.schedule2.tools.SerialUtil;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.ibatis.session.Configuration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

public class JobEnvironment {
    /**
     * Step state keyed by step key; each value is an object with state, remark and step. status
     * reads it, update writes it, and clearFlow swaps it for an empty object.
     */
    private JSONObject flowInfo;
    private String taskId;
    private TaskOriginalInfo originalInfo;
    private Executor executor;
    private TaskInfoService taskInfoService;
    private long timestamp;
    private String localPath;
    private HttpAPIService httpAPIService;
    /**
     * Only stored and returned through isDelete and setDelete; nothing else in this class reads
     * it.
     */
    private boolean delete = false;
    /**
     * Raised by each update call, so the first recorded step gets 1 and later steps follow call
     * order within this instance.
     */
    private int step = 0;
    private String version;
    private String runningType;
    /**
     * Records every table made through createTable so that clear can drop them later.
     */
    private TableHandler tableHandler = new TableHandler();
    /**
     * Caches database beans by id, so each id is fetched from the service once per instance.
     */
    private Map<String, DataBaseBean> dataBaseBeanMap = new HashMap<>();
    /**
     * Caches DAOs by database bean id; finallyClear closes each entry.
     */
    private Map<String, JdbcDaoFace> jdbcDaoFaceHashMap = new HashMap<>();
    /**
     * Current epoch milliseconds for TIMER runs and 0 for any other running type; set in
     * afterInit.
     */
    private long seq;
    private TaskLock taskLock;
    /**
     * Shared JSON handed out by getVariables; nothing else here reads or writes it.
     */
    private JSONObject variables = new JSONObject();
    /**
     * When false, clear returns without dropping the recorded tables.
     */
    private boolean deleteTempTable = true;
    /**
     * Set from outside through setStop; checkStop turns it into an exception.
     */
    private boolean stop = false;

    /**
     * The version is set up from the task key and the serial util before flowInfo and version are
     * read from info. runningType must be assigned before afterInit, because afterInit calls
     * isTimer and taskRunningType.
     */
    public JobEnvironment(String taskId, String runningType, TaskOriginalInfo originalInfo, Executor executor, TaskInfoService taskInfoService, FlowInfo info) throws Exception {
        this.originalInfo = originalInfo;
        this.executor = executor;
        this.taskInfoService = taskInfoService;
        this.taskId = taskId;
        // Creation time of this environment in milliseconds, returned by getTimestamp.
        this.timestamp = System.currentTimeMillis();
        this.localPath = taskInfoService.getLocalPath();
        this.httpAPIService = taskInfoService.httpAPIService();
        SerialUtil serialUtil = taskInfoService.serialUtil();
        info.initVersion(originalInfo.taskKey(), serialUtil);
        info.initInfo();
        this.flowInfo = info.getJsonInfo();
        this.version = info.getVersion();
        putParams("TASK_VERSION", this.version);
        this.runningType = runningType;
        afterInit();
    }

    public void clearFlow() {
        this.flowInfo = new JSONObject();
    }

    /**
     * Picks the run sequence, logs the sequence and the version, publishes them as parameters and
     * creates the task lock used by lock and unLock.
     */
    private void afterInit() throws Exception {
        if (isTimer()) {
            this.seq = System.currentTimeMillis();
        } else {
            this.seq = 0L;
        }
        addLog("生成序列号", this.seq);
        addLog("生成版本号", this.version, this.originalInfo.taskKey());
        putParams("TASK_SEQUENCE", this.seq);
        this.taskLock = this.taskInfoService.createLock();
        putParams("TASK_TYPE", taskRunningType());
    }

    /**
     * Turns the flat parameter map into YAML text and loads it into tClass. Because
     * skipMissingProperties is on, parameters that match no property of tClass are ignored instead
     * of failing the load.
     */
    public <T> T paramToObject(Class<T> tClass) {
        String yamlText = YamlParser.flattenedMapToYaml(this.originalInfo.getParams());
        DumperOptions dumperOptions = new DumperOptions();
        Representer representer = new Representer(dumperOptions);
        representer.getPropertyUtils().setSkipMissingProperties(true);
        Yaml yaml = new Yaml(representer, dumperOptions);
        return yaml.loadAs(yamlText, tClass);
    }

    /**
     * Keeps only parameters whose key starts with pre and removes pre from the key. With pre "db."
     * the key "db.url" becomes "url". This overload uses a default Yaml, which does not skip
     * missing properties, so a leftover key with no matching property in tClass makes loadAs
     * throw.
     */
    public <T> T paramToObject(String pre, Class<T> tClass) {
        Map<String, Object> param = this.originalInfo.getParams();
        Map<String, Object> newParam = new HashMap<>();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith(pre)) {
                newParam.put(key.replace(pre, ""), value);
            }
        }
        String yamlText = YamlParser.flattenedMapToYaml(newParam);
        Yaml yaml = new Yaml();
        return yaml.loadAs(yamlText, tClass);
    }

    public HttpAPIService getHttpAPIService() {
        return this.httpAPIService;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public TaskInfoService getTaskInfoService() {
        return this.taskInfoService;
    }

    public Executor getExecutor() {
        return this.executor;
    }

    public TaskOriginalInfo getOriginalInfo() {
        return this.originalInfo;
    }

    public String build(String key) {
        return this.originalInfo.build(key);
    }

    /**
     * A parameter that is missing or empty comes back as the empty string.
     */
    public String getParam(String key) {
        return getParam(key, "");
    }

    /**
     * Has two fallbacks. A key that checkParam does not find is logged and gets the default. A key
     * that is present but null or empty by StringUtil.isNull logs a warning and also gets the
     * default.
     */
    public String getParam(String key, String defaultValue) {
        if (!this.originalInfo.checkParam(key)) {
            this.executor.add("参数不存在", key);
            return defaultValue;
        }
        String value = this.originalInfo.getString(key);
        if (StringUtil.isNull(value)) {
            this.executor.addWarn("参数为空 返回默认", key, value, defaultValue);
            return defaultValue;
        }
        return value;
    }

    private void checkParam(String key) {
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, so a missing parameter, which
     * arrives as "", gives false.
     */
    public boolean getBooleanParam(String key) {
        String stringValue = getParam(key);
        try {
            return Boolean.valueOf(stringValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 boolean " + key + " " + stringValue, e);
        }
    }

    /**
     * A missing parameter arrives as "", so Long.valueOf fails and the error surfaces as a
     * SysException that names the key.
     */
    public long getLongParam(String key) {
        String stringValue = getParam(key);
        try {
            return Long.valueOf(stringValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 long" + key + " " + stringValue, e);
        }
    }

    /**
     * Works the same as the long reader: an absent or empty parameter becomes "" and fails
     * parsing, wrapped in a SysException.
     */
    public int getIntParam(String key) {
        String stringValue = getParam(key);
        try {
            return Integer.valueOf(stringValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 int" + key + " " + stringValue, e);
        }
    }

    /**
     * getParam is called without a default and returns "" for a missing or empty value. The
     * default is applied by ObjectUtil.toBoolean.
     */
    public boolean getBooleanParam(String key, boolean defaultValue) {
        String stringValue = getParam(key);
        try {
            return ObjectUtil.toBoolean(stringValue, defaultValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 boolean " + key + " " + stringValue, e);
        }
    }

    /**
     * The fallback comes from ObjectUtil.toLong, which receives "" when the parameter is missing
     * or empty.
     */
    public long getLongParam(String key, long defaultValue) {
        String stringValue = getParam(key);
        try {
            return ObjectUtil.toLong(stringValue, defaultValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 long" + key + " " + stringValue, e);
        }
    }

    /**
     * The fallback comes from ObjectUtil.toInt, which receives "" when the parameter is missing or
     * empty.
     */
    public int getIntParam(String key, int defaultValue) {
        String stringValue = getParam(key);
        try {
            return ObjectUtil.toInt(stringValue, defaultValue);
        } catch (Exception e) {
            throw new SysException("参数转换出错 int" + key + " " + stringValue, e);
        }
    }

    /**
     * Parses the parameter with the given pattern. A parse failure becomes a SysException that
     * names the key and the raw value.
     */
    public LocalDateTime getDateTimeParam(String key, String format) {
        String stringValue = getParam(key);
        try {
            return DateUtil.getLocalDateTime(stringValue, format);
        } catch (Exception e) {
            throw new SysException("参数转换出错 LocalDateTime" + key + " " + stringValue);
        }
    }

    /**
     * Uses the pattern yyyy-MM-dd HH:mm:ss.
     */
    public LocalDateTime getDateTimeParam(String key) {
        return getDateTimeParam(key, "yyyy-MM-dd HH:mm:ss");
    }

    public void putParams(String key, String value) {
        this.originalInfo.putParams(key, value);
    }

    public void putParams(String key, Object value) {
        this.originalInfo.putParams(key, value);
    }

    public String buildBySql(String sqlTemp) {
        return this.originalInfo.buildBySql(sqlTemp);
    }

    public void addLog(String name, Object... value) {
        this.executor.add(name, value);
    }

    public void addWarn(String name, Object... value) {
        this.executor.addWarn(name, value);
    }

    public FtpInfo ftpInfo(int id) {
        return this.taskInfoService.ftpInfo(id);
    }

    public Map<String, Object> params() {
        return this.originalInfo.getParams();
    }

    public void addDebugLog(String name, String value) {
        this.executor.addDebug(name, value);
    }

    /**
     * Throws instead of returning null when the service has no server with this name.
     */
    public Servers server(String server) {
        Servers servers = this.taskInfoService.server(server);
        if (servers == null) {
            throw new SysException("服务器配置找不到 " + server);
        }
        return servers;
    }

    /**
     * Throws instead of returning null when the service has no such container.
     */
    public DockerPs dockerContainer(String container) {
        DockerPs dockerPs = this.taskInfoService.dockerContainer(container);
        if (dockerPs == null) {
            throw new SysException("服务器配置找不到 " + container);
        }
        return dockerPs;
    }

    /**
     * Returns the latch that ProcessQueue keeps for this key; removeBlock takes the key out again.
     */
    public CountDownLatch block(String key) {
        return ProcessQueue.put(key);
    }

    public void removeBlock(String key) {
        ProcessQueue.remove(key);
    }

    /**
     * Records a step and saves the full flowInfo JSON at once. A first call update("load", "ok",
     * 1) stores {"load":{"state":1,"remark":"ok","step":1}}. Calling it again with the same key
     * replaces that entry and takes the next step number.
     */
    public void update(String key, String remark, int state) {
        this.step++;
        JSONObject data = new JSONObject();
        data.put("state", state);
        data.put("remark", remark);
        data.put("step", this.step);
        this.flowInfo.put(key, data);
        addLog("步骤 ", this.step, data.toJSONString());
        this.taskInfoService.updateFlowInfo(this.taskId, this.flowInfo.toJSONString());
    }

    /**
     * Returns 0 when the key is absent or its entry has no non-null state. executeFlow treats 0 as
     * not yet run.
     */
    public int status(String key) {
        if (this.flowInfo.containsKey(key)) {
            JSONObject jsonObject = this.flowInfo.getJSONObject(key);
            if (jsonObject != null && jsonObject.containsKey("state")) {
                Integer status = jsonObject.getInteger("state");
                if (status != null) {
                    return status;
                }
            }
        }
        return 0;
    }

    /**
     * Drops each recorded table. On the first failure it logs and rethrows before
     * tableHandler.clear, so the tables not yet dropped stay recorded.
     */
    public void clear() throws Exception {
        if (!this.deleteTempTable) {
            return;
        }
        Map<String, TableManager> tableManagerMap = this.tableHandler.getTableManagerMap();
        for (Map.Entry<String, TableManager> entry : tableManagerMap.entrySet()) {
            TableManager tableManager = entry.getValue();
            try {
                addLog("删除表", tableManager.getDatabase(), tableManager.getTableName());
                tableManager.dropTable();
            } catch (Exception e) {
                addLog("删除异常", tableManager.getDatabase(), tableManager.getTableName(), e.getMessage());
                throw e;
            }
        }
        this.tableHandler.clear();
    }

    /**
     * Closes each cached DAO and then empties both caches, so a later createJdbcDao call builds a
     * new data source.
     */
    public void finallyClear() {
        for (Map.Entry<String, JdbcDaoFace> entry : this.jdbcDaoFaceHashMap.entrySet()) {
            JdbcUtil.close(entry.getValue());
            addLog("关闭连接", entry.getKey());
        }
        this.dataBaseBeanMap.clear();
        this.jdbcDaoFaceHashMap.clear();
    }

    public String getVersion() {
        return this.version;
    }

    public JSONObject getResult(String key) {
        return ProcessQueue.data(key);
    }

    public TableManager createTable(DatabaseCommonUtil commonUtil, String database, String tableName) throws Exception {
        return createTable(commonUtil, database, tableName, database, "");
    }

    public TableManager createTable(DatabaseCommonUtil commonUtil, String database, String tableName, String type) throws Exception {
        return createTable(commonUtil, database, tableName, database, type);
    }

    /**
     * With a null or empty type the table is registered with the version and the value 1.
     * Otherwise the type and the version are passed. The table is created if it does not exist,
     * and the returned flag is logged.
     */
    public TableManager createTable(DatabaseCommonUtil commonUtil, String database, String tableName, String targetDatabase, String type) throws Exception {
        TableManager tableManager;
        if (StringUtil.isNull(type)) {
            tableManager = this.tableHandler.create(database, tableName, targetDatabase, this.version, 1);
        } else {
            tableManager = this.tableHandler.create(database, tableName, targetDatabase, type, this.version);
        }
        boolean flag = tableManager.createTableIfNotExits(commonUtil);
        addLog("表状态", tableManager.getDatabaseTable(), flag);
        return tableManager;
    }

    /**
     * Adds the run version to the template name and qualifies it with the database. With template
     * "t_user" and version "7" the name is "t_user_7" before DatabaseCommonUtil.$ is applied.
     */
    public String tableName(String database, String templateTable) {
        String tableName = String.join("_", templateTable, this.version);
        return DatabaseCommonUtil.$(database, tableName);
    }

    /**
     * Same naming without the database qualifier: "t_user" and version "7" give "t_user_7".
     */
    public String tempTableName(String templateTable) {
        return String.join("_", templateTable, this.version);
    }

    /**
     * The type sits between template and version, so "t_user", type "x" and version "7" give
     * "t_user_x_7" before qualification.
     */
    public String tableName(String database, String templateTable, String type) {
        String tableName = String.join("_", templateTable, type, this.version);
        return DatabaseCommonUtil.$(database, tableName);
    }

    /**
     * The interrupt check runs before the step. Any non-zero state skips the step. If execute
     * throws, update is never reached, so the state stays 0 and the step runs again on a later
     * call with the same flowInfo.
     */
    public void executeFlow(String key, String remark, FlowExecutor flowExecutor) throws Exception {
        int status = status(key);
        interrupt();
        if (status == 0) {
            addLog("执行", key, remark);
            flowExecutor.execute();
            update(key, remark, 1);
            return;
        }
        addLog("跳过", key, remark);
    }

    public void interrupt() {
        // isInterrupted leaves the interrupt flag set; it is only read here and turned into a
        // SysException.
        Thread thread = Thread.currentThread();
        if (thread.isInterrupted()) {
            throw new SysException("外界因为某个原因中断了这个线程");
        }
    }

    public JSONObject doPost(HttpRequestInfo requestInfo) throws Exception {
        HttpResult httpResult = this.httpAPIService.doPost(requestInfo);
        return getData(httpResult);
    }

    public JSONObject doJson(HttpRequestJsonInfo requestInfo) throws Exception {
        HttpResult httpResult = this.httpAPIService.doJson(requestInfo);
        return getData(httpResult);
    }

    /**
     * Checks two things: the HTTP status must be 200, and the JSON body's code field must be 200.
     * A body without code reads as 0 with fastjson2's getIntValue and therefore throws.
     */
    private JSONObject getData(HttpResult httpResult) {
        if (httpResult.getCode() != 200) {
            throw new SysException("异常 " + httpResult.getResponse());
        }
        JSONObject responseData = JSONObject.parseObject(httpResult.getBody());
        if (responseData.getIntValue("code") != 200) {
            throw new SysException("异常 " + responseData.getString("message"));
        }
        addLog("返回结果", responseData.toJSONString());
        return responseData;
    }

    public boolean isDelete() {
        return this.delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String taskRunningType() {
        return this.runningType;
    }

    /**
     * Updates the parameter on this task's own original id.
     */
    public void updateParam(String key, String value) {
        updateParam(this.originalInfo.getId(), key, value);
    }

    public void updateParam(String oid, String key, String value) {
        this.taskInfoService.updateParam(oid, this.originalInfo.getTaskType(), key, value);
    }

    /**
     * Inserts a row only when none exists for these tables and this task; an existing row is left
     * unchanged.
     */
    public void createEPSTime(String originDatabase, String originTable, String targetDatabase, String targetTable) {
        TableInfo tableInfo = new TableInfo(originDatabase, originTable, targetDatabase, targetTable);
        int count = this.taskInfoService.epsCount(new TableInfo(originDatabase, originTable, targetDatabase, targetTable), this.taskId);
        if (count < 1) {
            this.taskInfoService.insertEPSTime(tableInfo, this.taskId);
        }
    }

    public TableInfo selectEPSTime(String originDatabase, String originTable, String targetDatabase, String targetTable) {
        return this.taskInfoService.selectEPSTime(originDatabase, originTable, targetDatabase, targetTable);
    }

    /**
     * Updates the row if one exists for this task and inserts it otherwise. In either case a log
     * row is then added through insertEPSTimeLog.
     */
    public void updateEPSTime(TableInfo tableInfo) {
        int count = this.taskInfoService.epsCount(tableInfo, this.taskId);
        if (count > 0) {
            this.taskInfoService.updateEPSTime(tableInfo, this.taskId);
        } else {
            this.taskInfoService.insertEPSTime(tableInfo, this.taskId);
        }
        this.taskInfoService.insertEPSTimeLog(tableInfo, this.taskId);
    }

    /**
     * The first call for an id asks the service and caches the result. Later calls return the
     * cached bean even if the stored settings have changed since. An unknown id throws a
     * SysException.
     */
    public DataBaseBean loadDataBaseInfo(String id) throws Exception {
        if (this.dataBaseBeanMap.containsKey(id)) {
            return this.dataBaseBeanMap.get(id);
        }
        DataBaseBean dataBaseBean = this.taskInfoService.databaseInfo(id);
        if (dataBaseBean == null) {
            throw new SysException("数据库配置不存在 " + id);
        }
        this.dataBaseBeanMap.put(id, dataBaseBean);
        return dataBaseBean;
    }

    public JdbcDaoFace createJdbcDao(String id) throws Exception {
        DataBaseBean dataBaseBean = loadDataBaseInfo(id);
        return createJdbcDao(dataBaseBean);
    }

    /**
     * Caches by the bean's own id. For type "mysql" the data source is set to test connections
     * while idle. The new DAO is stored so that finallyClear closes it.
     */
    public JdbcDaoFace createJdbcDao(DataBaseBean dataBaseBean) {
        String id = dataBaseBean.getId();
        if (this.jdbcDaoFaceHashMap.containsKey(id)) {
            return this.jdbcDaoFaceHashMap.get(id);
        }
        SingleDataSource singleDataSource = dataBaseBean.createDataSource();
        this.executor.add("db type ", dataBaseBean.getType());
        if ("mysql".equals(dataBaseBean.getType())) {
            singleDataSource.setTestWhileIdle(true);
        }
        this.executor.add("db info {}", dataBaseBean.toString());
        JdbcDaoFace jdbcDaoFace = new JdbcDao(singleDataSource);
        this.jdbcDaoFaceHashMap.put(id, jdbcDaoFace);
        return jdbcDaoFace;
    }

    /**
     * Uses the same cached bean and DAO as createJdbcDao, so closing through finallyClear affects
     * managers made here too.
     */
    public DataBaseManager createManager(String id) throws Exception {
        DataBaseBean dataBaseBean = loadDataBaseInfo(id);
        JdbcDaoFace jdbcDaoFace = createJdbcDao(dataBaseBean);
        return new DataBaseManager(dataBaseBean, jdbcDaoFace);
    }

    public Map<String, Object> getParamMap() {
        return this.originalInfo.getParams();
    }

    public void updateSequence(String type, long sequence) {
        this.taskInfoService.updateSequence(this.taskId, type, sequence, this.originalInfo.getTaskType());
    }

    public void updateSequence(SequenceHandler sequenceHandler) {
        this.taskInfoService.updateSequence(this.taskId, sequenceHandler, this.originalInfo.getTaskType());
    }

    public void updateSequence(SequenceHandler2 sequenceHandler) {
        this.taskInfoService.updateSequence(this.taskId, sequenceHandler, this.originalInfo.getTaskType());
    }

    public long taskSequence(String type) {
        return this.taskInfoService.taskSequence(type, this.originalInfo.getTaskType());
    }

    /**
     * Exact, case-sensitive comparison with the running type given to the constructor.
     */
    public boolean isTimer() {
        return "TIMER".equals(taskRunningType());
    }

    public boolean isThread() {
        return "THREAD".equals(taskRunningType());
    }

    public long getSeq() {
        return this.seq;
    }

    /**
     * Retries forever while the lock answers 501 and waits 3 seconds between tries. Code 500
     * throws with the lock's message, and any other code returns the lock id. An interrupt during
     * the wait ends the loop with InterruptedException.
     */
    public String lock(String server, String id) throws InterruptedException {
        while (true) {
            LockResult lockResult = this.taskLock.lock(server, this, id);
            if (lockResult.getCode() == 500) {
                throw new SysException(lockResult.getMessage());
            }
            if (lockResult.getCode() != 501) {
                return lockResult.getLid();
            }
            Thread.sleep(3000L);
        }
    }

    public void unLock(String server, String lid) {
        // Passes the empty string as the id; only the server and the lock id returned by lock say
        // what is released.
        this.taskLock.unlock(server, this, "", lid);
    }

    /**
     * Loads the stored SQL record by id, parses its publish parameters as XML into a handler built
     * on a new MyBatis Configuration, and calls toMap before returning the handler.
     */
    public BSqlHandler readSqlFile(String sqlId) throws Exception {
        BSqlInfo comBSql = this.taskInfoService.getBSqlById(sqlId);
        BSqlHandler bSqlHandler = new BSqlHandler(new Configuration());
        bSqlHandler.readByXmlStr(comBSql.getPublishParams());
        bSqlHandler.toMap();
        return bSqlHandler;
    }

    public JSONObject getVariables() {
        return this.variables;
    }

    public boolean isDeleteTempTable() {
        return this.deleteTempTable;
    }

    public void setDeleteTempTable(boolean deleteTempTable) {
        this.deleteTempTable = deleteTempTable;
    }

    public boolean isStop() {
        return this.stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Lets long-running code stop at safe points once setStop(true) has been called, by throwing a
     * SysException that names the task.
     */
    public void checkStop() {
        if (this.stop) {
            throw new SysException("任务中断 " + this.taskId);
        }
    }

    /**
     * Like the other sequence helpers below, this adds the task type of the original info and
     * hands the call to the service.
     */
    public Long taskMaxSequence(String[] types) {
        return this.taskInfoService.taskMaxSequence(types, this.originalInfo.getTaskType());
    }

    public Long taskMinSequence(String startType) {
        return this.taskInfoService.taskMinSequence(startType, this.originalInfo.getTaskType());
    }

    public List<SequenceInfo> sequenceInfos(String startType, String[] endType) {
        return this.taskInfoService.sequenceInfos(startType, endType, this.originalInfo.getTaskType());
    }
}
