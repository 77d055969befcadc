/*
 * Loads named SQL statement definitions from XML, renders them as MyBatis dynamic SQL against a
 * parameter map, and runs them on a DatabaseCommonUtil while logging each step to a
 * JobEnvironment. readByXmlStr adds definitions to list. toMap must then index them by id, because
 * every key-based method goes through bSql, which throws until that map exists. Key-based calls
 * render through buildByKey and build, then go either to a query method or to execute, whose
 * switch on the statement type picks the database action. A stop statement can set a flag that
 * callers poll through isStop.
 */
package com.github.obmemex.schedule2.bsql;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.DateUtil;
import com.github.obmemex.core.util.ObjectUtil;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.BSqlInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.bsql.model.DefaultExecute;
import com.github.obmemex.schedule2.bsql.model.ExecuteSql;
import com.github.obmemex.schedule2.bsql.model.LockExecute;
import com.github.obmemex.schedule2.tools.MybatisSqlBuilder;
import com.github.obmemex.schedule2.tools.MybatisSqlSource;
import com.github.obmemex.schedule2.tools.SqlWaitUtil;
import com.github.obmemex.schedule2.tools.TableMergeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BSqlHandler {

    /**
     * Set to true by a stop statement whose query returns zero or less, and read through isStop;
     * nothing in this class sets it back to false.
     */
    private boolean stop = false;

    private MybatisSqlBuilder mybatisSqlBuilder;
    /**
     * Holds every definition read so far. Repeated readByXmlStr calls append to it, so ids from
     * separate XML strings share one namespace and are checked together by toMap.
     */
    private List<SQLParameters> list = new ArrayList<>();
    /**
     * Null until toMap runs, and bSql refuses lookups before then. Later readByXmlStr calls do not
     * update it, so call toMap again after adding XML.
     */
    private Map<String, SQLParameters> bSqlMap;

    BSqlxmlReader bSqlxmlReader=new BSqlxmlReader();

    private final static Logger logger = LoggerFactory.getLogger(BSqlHandler.class);

    /**
     * Starts with no definitions; call readByXmlStr and then toMap before using any key-based
     * method.
     */
    public BSqlHandler(Configuration configuration) throws Exception {
        mybatisSqlBuilder = new MybatisSqlBuilder(configuration);
    }

    /**
     * Reads the BSqlInfo's published XML at once, which throws SysException when it is empty. The
     * id map is still left for toMap to build.
     */
    public BSqlHandler(BSqlInfo bSqlInfo, Configuration configuration) throws Exception {
        mybatisSqlBuilder = new MybatisSqlBuilder(configuration);
        readByXmlStr(bSqlInfo.getPublishParams());
    }

    /**
     * Returns the whole accumulated list, not just the statements parsed from this string.
     */
    public List<SQLParameters> readByXmlStr(String xmlStr) throws Exception {
        if (StringUtil.isNull(xmlStr)) {
            throw new SysException("sql xml为空 或 未发布");
        }
        List<SQLParameters> data = bSqlxmlReader.readXMLString(xmlStr);
        list.addAll(data);
        return list;
    }

    /**
     * Runs an ad hoc script after initScript, binding params through MyBatis, with no logging and
     * no type dispatch.
     */
    public void execute(DatabaseCommonUtil databaseCommonUtil, String script, Map<String, Object> params) throws Exception {
        script = SQLParameters.initScript(script);
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        String sql = boundSql.getSql();
        Object[] parameters = mybatisSqlSource.params(params);
        databaseCommonUtil.execute(sql,parameters);
    }

    public void executeByKey(DatabaseCommonUtil databaseCommonUtil, String key, Map<String, Object> params,
                             JobEnvironment jobEnvironment) throws Exception{
        // buildByKey writes the rendered SQL and parameters into the stored definition before
        // execute dispatches on its type.
        SQLParameters sqlParameters = buildByKey(key, params);
        execute(databaseCommonUtil, sqlParameters, jobEnvironment);
    }

    /**
     * The query methods from here on share one pattern: render by key, log the SQL and bound
     * parameters, then call a different DatabaseCommonUtil read. They ignore the definition's
     * type.
     */
    public List<Map<String,Object>> executeQueryByKey(DatabaseCommonUtil databaseCommonUtil,String key,
                                                      Map<String, Object> params,
                                                      JobEnvironment jobEnvironment) throws Exception{
        SQLParameters sqlParameters = buildByKey(key, params);
        String sql=sqlParameters.formatSql();
        jobEnvironment.addLog("execute sql",sql);
        Object[] parameters = sqlParameters.getParameters();
        jobEnvironment.addLog("execute params",parameters);
        return databaseCommonUtil.executeQuery(sql,parameters);
    }

    public <T> List<T> executeQueryBeanByKey(DatabaseCommonUtil databaseCommonUtil, String key,
                                         Map<String, Object> params,Class<T> clazz,
                                         JobEnvironment jobEnvironment) throws Exception{
        SQLParameters sqlParameters = buildByKey(key, params);
        String sql=sqlParameters.formatSql();
        jobEnvironment.addLog("execute sql",sql);
        Object[] parameters = sqlParameters.getParameters();
        jobEnvironment.addLog("execute params",parameters);
        // Each row is mapped onto an instance of clazz.
        return databaseCommonUtil.selectBean(sql,clazz,parameters);
    }

    public <T> T selectValueByKey(DatabaseCommonUtil databaseCommonUtil, String key,
                                         Map<String, Object> params,
                                         JobEnvironment jobEnvironment) throws Exception{
        SQLParameters sqlParameters = buildByKey(key, params);
        String sql=sqlParameters.formatSql();
        jobEnvironment.addLog("execute sql",sql);
        Object[] parameters = sqlParameters.getParameters();
        jobEnvironment.addLog("execute params",parameters);
        // The cast to T is unchecked, so a mismatch between T and the returned value fails only
        // where the caller uses the result.
        return (T)databaseCommonUtil.value(sql,parameters);
    }

    public <T> T selectBeanByKey(DatabaseCommonUtil databaseCommonUtil, String key,
                                         Map<String, Object> params,Class<T> clazz,
                                         JobEnvironment jobEnvironment) throws Exception{
        SQLParameters sqlParameters = buildByKey(key, params);
        String sql=sqlParameters.formatSql();
        jobEnvironment.addLog("execute sql",sql);
        Object[] parameters = sqlParameters.getParameters();
        jobEnvironment.addLog("execute params",parameters);
        // Maps a single row onto clazz.
        return databaseCommonUtil.selectOne(sql,clazz,parameters);
    }

    public Map<String,Object> selectMapByKey(DatabaseCommonUtil databaseCommonUtil, String key,
                                         Map<String, Object> params,
                                         JobEnvironment jobEnvironment) throws Exception{
        SQLParameters sqlParameters = buildByKey(key, params);
        String sql=sqlParameters.formatSql();
        jobEnvironment.addLog("execute sql",sql);
        Object[] parameters = sqlParameters.getParameters();
        jobEnvironment.addLog("execute params",parameters);
        // Returns a single row as a column-to-value map.
        return databaseCommonUtil.selectMap(sql,parameters);
    }


    /**
     * Logs the definition, resolves its attributes, and then chooses the action by type. Only
     * insert, update2 and delete2 fill count; other types log a count of 0. Any exception is
     * logged with id, type, SQL and parameters and rethrown.
     */
    public void execute(DatabaseCommonUtil databaseCommonUtil, SQLParameters sqlParameters,
                        JobEnvironment jobEnvironment) throws Exception {
        long start = System.currentTimeMillis();
        String type = sqlParameters.getType();
        String sql = sqlParameters.formatSql();
        Object[] parameters = sqlParameters.getParameters();
        String id = sqlParameters.getId();
        String description = sqlParameters.getDescription();
        jobEnvironment.addLog("execute info", id, type, description);
        jobEnvironment.addLog("execute sql", sql);
        jobEnvironment.addLog("execute param", parameters);
        try {
            JSONObject jsonObject = sqlParameters.getAttribute();
            Map<String, Object> param = sqlParameters.getParams();
            // Every attribute is read before the switch, whatever the type. A missing one comes
            // back as an empty string, not null.
            String database = valueOf(jsonObject, "database", param);
            String tableName = valueOf(jsonObject, "tableName", param);
            // An absent newDatabase keeps the table in its own database.
            String newDatabase = StringUtil.valueOf(valueOf(jsonObject, "newDatabase", param), database);
            String newTableName = valueOf(jsonObject, "newTableName", param);
            String bakName = valueOf(jsonObject, "bakName", param);
            String tempName = valueOf(jsonObject, "tempName", param);
            String deleteBak = valueOf(jsonObject, "deleteBak", param);
            int count = 0;
            // A null type throws NullPointerException on this String switch, and the catch logs
            // and rethrows it.
            switch (type) {
                case "create": {
                    String tableType = valueOf(jsonObject, "type", param);
                    jobEnvironment.createTable(databaseCommonUtil, database, tableName, tableType);
                    break;
                }
                case "update": {
                    jobEnvironment.addLog("UPDATE {}.{}", database, tableName);

                    SqlWaitUtil waitUtil = new SqlWaitUtil(jobEnvironment, databaseCommonUtil);
                    // Update and delete go through SqlWaitUtil with the target table and an
                    // operation label, not through a direct execute.
                    waitUtil.executeAlert(sql, parameters, database, tableName, "UPDATE");
                    break;
                }
                case "delete": {
                    jobEnvironment.addLog("DELETE {}.{}", database, tableName);
                    SqlWaitUtil waitUtil = new SqlWaitUtil(jobEnvironment, databaseCommonUtil);
                    waitUtil.executeAlert(sql, parameters, database, tableName, "DELETE");
                    break;
                }
                case "truncate": {
                    jobEnvironment.addLog("truncate {}.{}", database, tableName);
                    // Truncate ignores the statement's SQL and parameters and builds the command
                    // from the attributes alone.
                    databaseCommonUtil.execute("truncate table " + DatabaseCommonUtil.$(database, tableName));
                    break;
                }
                case "rename": {
                    String oldTable = DatabaseCommonUtil.$(database, tableName);
                    // With database=a, tableName=t, newTableName=t2 and no newDatabase, the table
                    // is renamed within a, from t to t2.
                    String newTable = DatabaseCommonUtil.$(newDatabase, newTableName);
                    databaseCommonUtil.renameTable(oldTable, newTable);
                    break;
                }
                case "bak": {
                    String dbTableName = DatabaseCommonUtil.$(database, tableName);
                    String dbBakName = DatabaseCommonUtil.$(database, bakName);
                    String dbTempName = DatabaseCommonUtil.$(database, tempName);
                    // true is passed as the fallback for deleteBak.
                    boolean flag = ObjectUtil.toBoolean(deleteBak, true);
                    databaseCommonUtil.bakTable(dbTableName, dbBakName, dbTempName, flag);
                    break;
                }
                case "merge":{
                    // The merge helper is given the current date string. The pk attribute is split
                    // on commas, so "id,day" gives two key columns, and an absent pk gives "",
                    // which splits into one empty key.
                    TableMergeUtil tableMergeUtil = new TableMergeUtil(DateUtil.dateString());
                    String pk = valueOf(jsonObject, "pk", param);
                    String tempDatabase = valueOf(jsonObject, "tempDatabase", param);
                    tableMergeUtil.setPk(pk.split(","))
                            .setCommonUtil(databaseCommonUtil)
                            .setTarget(database,tableName)
                            .setMid(tempDatabase,tempName)
                            .executeDelete(jobEnvironment);
                    break;
                }
                case "put": {
                    String paramKey = valueOf(jsonObject, "paramKey", param);
                    String paramValue = valueOf(jsonObject, "paramValue", param);
                    // Only stores attribute values into the job's params; no SQL runs.
                    jobEnvironment.putParams(paramKey, paramValue);
                    break;
                }case "set": {
                    String key = valueOf(jsonObject, "paramKey", param);
                    // The query's single value is cast to String, so a non-String result throws
                    // ClassCastException here.
                    String value=(String)databaseCommonUtil.value(sql,parameters);
                    jobEnvironment.putParams(key, value);
                    break;
                }
                case "insert":
                case "update2":
                case "delete2": {
                    // count receives the affected-row count that the end log reports.
                    count = databaseCommonUtil.executeUpdate(sql, parameters);
                    break;
                }
                case "println": {
                    Object obj = databaseCommonUtil.value(sql, parameters);
                    // A collection result is not printed; only a note is logged.
                    if (obj instanceof Collection) {
                        jobEnvironment.addLog("不支持打印list");
                    } else {
                        jobEnvironment.addLog(id, description, obj);
                    }
                    break;
                }
                case "stop":{
                    Integer num=databaseCommonUtil.intValue(sql,parameters);
                    // A result of zero or less sets stop; a positive result lets the job go on.
                    if(num<=0){
                        jobEnvironment.addLog(id, description,"stop");
                        stop=true;
                    }
                    break;
                }
                default: {
                    // Any type without its own case, such as select or drop, runs the SQL as is.
                    databaseCommonUtil.execute(sql, parameters);
                    break;
                }
            }
            // Elapsed time is measured from start, taken before logging and attribute reads.
            jobEnvironment.addLog(id, description, "end", "count", count, DateUtil.getTimeDes(System.currentTimeMillis() - start));
        } catch (Exception e) {
            jobEnvironment.addLog("error execute sql {} - {} - {} - {}", id, type, description, sql);
            jobEnvironment.addLog("error parameters {}", Arrays.toString(parameters));
            throw e;
        }
    }

    /**
     * Returns "" for a null or empty attribute; otherwise placeholders in the value are filled
     * from param through StringUtil.replace.
     */
    public static String valueOf(JSONObject jsonObject,String key,Map<String, Object> param){
        String value=StringUtil.valueOf(jsonObject.getString(key));
        if(StringUtil.isNull(value)){
            return "";
        }
        value= StringUtil.replace(value,param);
        return value;
    }


    /**
     * Demonstrates valueOf with a ${database} placeholder and a matching entry in param.
     */
    public static void main(String[] args) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("database","${database}");
        Map<String, Object> param=new HashMap<>();
        param.put("database","test");
        System.out.println(valueOf(jsonObject,"database",param));
    }

    /**
     * Writes the rendered SQL and parameters into the passed object itself. An empty context keeps
     * whatever SQL it already had. Unlike build(String, …) the context does not pass through
     * initScript. putParam attaches params so execute's attribute lookups can resolve
     * placeholders.
     */
    public SQLParameters build(SQLParameters sqlParameters, Map<String, Object> params) throws Exception {
        String script=sqlParameters.getContext();
        if(StringUtil.notNull(script)){
            MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
            BoundSql boundSql = mybatisSqlSource.boundSql(params);
            String sql = boundSql.getSql();
            Object[] parameters = mybatisSqlSource.params(params);
            sqlParameters.setSql(sql);
            sqlParameters.setParameters(parameters);
        }
        sqlParameters.putParam(params);
        return sqlParameters;
    }

    /**
     * Gives a fresh object with the script kept as its context, no initScript pass and no params
     * attached.
     */
    public SQLParameters buildByScript(String script, Map<String, Object> params) throws Exception {
        SQLParameters sqlParameters=new SQLParameters();
        sqlParameters.setContext(script);
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        String sql = boundSql.getSql();
        Object[] parameters = mybatisSqlSource.params(params);
        sqlParameters.setSql(sql);
        sqlParameters.setParameters(parameters);
        return sqlParameters;
    }

    public SQLParameters buildByKey(String key, Map<String, Object> params) throws Exception {
            return build(bSql(key), params);
    }

    /**
     * Gives a fresh object holding only the SQL and parameters, with no context, id, type or
     * params.
     */
    public SQLParameters build(String script, Map<String, Object> params) throws Exception {
        script = SQLParameters.initScript(script);
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        String sql = boundSql.getSql();
        Object[] parameters = mybatisSqlSource.params(params);
        SQLParameters sqlParameters = new SQLParameters();
        sqlParameters.setSql(sql);
        sqlParameters.setParameters(parameters);
        return sqlParameters;
    }

    /**
     * Returns the SQL with ? placeholders; the bound values are dropped.
     */
    public String buildSql(String script, Map<String, Object> params) throws Exception {
        script = SQLParameters.initScript(script);
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        return boundSql.getSql();
    }

    /**
     * Returns the SQL with the values written inline, for display or logging.
     */
    public String buildFullSql(String script, Map<String, Object> params) throws Exception {
        script = SQLParameters.initScript(script);
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(script, Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        String sql = boundSql.getSql();
        return fullSql(sql, mybatisSqlSource.params(params));
    }

    /**
     * Renders from the stored context without writing into the definition, unlike buildByKey.
     */
    public String buildSqlByKey(String key, Map<String, Object> params) throws Exception {
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(context(key), Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        return boundSql.getSql();
    }

    public String buildFullSqlByKey(String key, Map<String, Object> params) throws Exception {
        MybatisSqlSource mybatisSqlSource = mybatisSqlBuilder.builder(context(key), Map.class);
        BoundSql boundSql = mybatisSqlSource.boundSql(params);
        String sql = boundSql.getSql();
        return fullSql(sql, mybatisSqlSource.params(params));
    }

    /**
     * Replaces each ? in order with the next parameter. For "a=? and b=?" with ["x", 5] the result
     * is "a='x' and b=5": strings are quoted and other values are written as text. A null
     * parameter leaves its ? in place. There must be at least as many parameters as ? marks, or
     * the array index throws.
     */
    private String fullSql(String sql, Object[] params) {
        Pattern p = Pattern.compile("\\?");
        Matcher m = p.matcher(sql);
        StringBuffer sr = new StringBuffer();
        int i = 0;
        while (m.find()) {
            Object value = params[i];
            if (value != null) {
                if (value instanceof String) {
                    // quoteReplacement is needed because appendReplacement treats $ and \ in the
                    // replacement as group references and escapes.
                    m.appendReplacement(sr, Matcher.quoteReplacement(StringUtil.append("'", value, "'")));
                } else {
                    m.appendReplacement(sr, Matcher.quoteReplacement(StringUtil.valueOf(value)));
                }
            }
            i++;
        }
        m.appendTail(sr);
        return sr.toString();
    }

    public List<SQLParameters> getList() {
        return list;
    }

    public Map<String, SQLParameters> toMap() {
        // The check comes first so that a duplicate id gives a SysException naming the id, not the
        // IllegalStateException from Collectors.toMap.
        checkReduplicate();
        bSqlMap = list.stream().collect(Collectors.toMap(SQLParameters::getId, o -> o));
        return bSqlMap;
    }

    /**
     * Throws on the first id seen twice in list, comparing with equals.
     */
    private void checkReduplicate() {
        Set<String> stringSet = new HashSet<>();
        for (SQLParameters sqlParameters : list) {
            String id = sqlParameters.getId();
            if (stringSet.contains(id)) {
                throw new SysException("id重复 " + id);
            }
            stringSet.add(id);
        }
    }

    public Map<String, SQLParameters> getBSqlMap() {
        // Returns null until toMap has run.
        return bSqlMap;
    }

    public String context(String key) {
        return bSql(key).getContext();
    }

    /**
     * Throws SysException both when the map is not built and when the key is absent, so callers
     * never get null.
     */
    public SQLParameters bSql(String key) {
        if (bSqlMap == null) {
            throw new SysException("没有初始化MAP");
        }
        if (bSqlMap.containsKey(key)) {
            return bSqlMap.get(key);
        } else {
            throw new SysException("找不到对应的配置 " + key);
        }
    }

    /**
     * Runs a definition's nested statements. A non-empty lock attribute, resolved against params,
     * selects LockExecute; otherwise DefaultExecute is used. This handler is passed in so the
     * strategy can call back into it. An empty nested list is logged and skipped.
     */
    public void executeList(DatabaseCommonUtil databaseCommonUtil, SQLParameters sqlParameterList,
                                          Map<String,Object> params, JobEnvironment jobEnvironment) throws Exception {
        List<SQLParameters> list = sqlParameterList.getSqlParametersList();
        if (StringUtil.listIsNull(list)) {
            jobEnvironment.addLog("执行sql list 为空");
            return;
        }
        String lock=sqlParameterList.getAttribute("lock",params);
        ExecuteSql executeSql;
        if(StringUtil.notNull(lock)){
            executeSql=new LockExecute();
        }else {
            executeSql=new DefaultExecute();
        }
        executeSql.executeList(list,lock,databaseCommonUtil,params,jobEnvironment,this);
    }


    public void executeList(DatabaseCommonUtil databaseCommonUtil,String key,
                                            Map<String,Object> params,JobEnvironment jobEnvironment) throws Exception {
        // Resolves the parent definition through bSql, which needs toMap to have run.
        SQLParameters sqlParameterList=bSql(key);
        executeList(databaseCommonUtil,sqlParameterList,params,jobEnvironment);
    }


    /**
     * Callers poll this between statements to see whether a stop statement has fired.
     */
    public boolean isStop() {
        return stop;
    }
}
