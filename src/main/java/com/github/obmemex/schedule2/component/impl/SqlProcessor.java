/*
 * Runs a stored SQL script against a configured database. execute loads the script record named by
 * xmlStr and parses its published XML into a list of SQLParameters with a MyBatis-backed
 * BSqlHandler. It then runs the entries in order: list-type ones go through executeList, and the
 * rest are built and executed one by one, stopping early when the handler reports stop. Statement
 * parameters come from StringUtil.objectValueOf over the constructor map and the job's parameter
 * map. main and setParameters bind a dynamic script to parameters outside any job.
 */
package com.github.obmemex.schedule2.component.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDao;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.jdbc.db.DatabaseCommonFactory;
import com.github.obmemex.jdbc.db.DatabaseCommonUtil;
import com.github.obmemex.schedule2.beans.task.BSqlInfo;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.SQLParameters;
import com.github.obmemex.schedule2.bsql.BSqlHandler;
import com.github.obmemex.schedule2.component.ComponentProcessor;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandlerRegistry;

public class SqlProcessor implements ComponentProcessor {

    private JobEnvironment jobEnvironment;
    /**
     * Optional map given to the constructor; it is null when the no-argument constructor is used.
     * It is passed with the job parameter map to StringUtil.objectValueOf for every statement.
     */
    private Map<String, Object> params;
    private ComponentInfo componentInfo;

    public SqlProcessor() {
    }

    public SqlProcessor(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public void execute() throws Exception {
        // A fresh MyBatis Configuration is created per execute and used only by this run's
        // BSqlHandler.
        Configuration configuration = new Configuration();
        JSONObject componentParams = componentInfo.getComponentParams();
        String xmlStr = componentParams.getString("xmlStr");
        BSqlInfo bSqlInfo = jobEnvironment.getTaskInfoService().getBSqlById(xmlStr);
        jobEnvironment.addLog("bsql name ", bSqlInfo.getName());
        String id = componentParams.getString("dbId");
        DataBaseBean dataBaseBean = jobEnvironment.loadDataBaseInfo(id);
        JdbcDaoFace jdbcDaoFace = jobEnvironment.createJdbcDao(dataBaseBean);
        DatabaseCommonUtil databaseCommonUtil = DatabaseCommonFactory.createCommonUtil(dataBaseBean, jdbcDaoFace);
        BSqlHandler bSqlHandler = new BSqlHandler(configuration);

        // The record's published params hold the XML text. Each parsed entry becomes one
        // statement, run in list order.
        List<SQLParameters> list = bSqlHandler.readByXmlStr(bSqlInfo.getPublishParams());
        String name = bSqlInfo.getName();
        jobEnvironment.addLog("当前sql数量", name, list.size());

        for (SQLParameters sqlParameters : list) {
            // Only type "list" goes to executeListSql; any other type, including null, goes to
            // executeSql.
            if ("list".equals(sqlParameters.getType())) {
                executeListSql(sqlParameters, bSqlHandler, name, databaseCommonUtil);
            } else {
                executeSql(sqlParameters, bSqlHandler, name, databaseCommonUtil);
            }

            // The flag is checked after each statement, so the statement that set it has already
            // run and only the remaining ones are skipped.
            if (bSqlHandler.isStop()) {
                jobEnvironment.addLog("终止运行");
                break;
            }
        }
    }

    private void executeSql(SQLParameters sqlParameters, BSqlHandler bSqlHandler, String name, DatabaseCommonUtil databaseCommonUtil) throws Exception {
        // Parameters are resolved anew for each statement rather than once per execute, so each
        // build uses the job parameter map as it is at that moment.
        Map<String, Object> finalParams = (Map<String, Object>) StringUtil.objectValueOf(params, jobEnvironment.getParamMap());
        SQLParameters builtParameters = bSqlHandler.build(sqlParameters, finalParams);
        try {
            bSqlHandler.execute(databaseCommonUtil, builtParameters, jobEnvironment);
        } catch (Exception e) {
            jobEnvironment.addLog("执行错误sql ", name, sqlParameters.getType(), sqlParameters.getDescription(), builtParameters.formatSql());
            jobEnvironment.addLog("执行错误参数 ", name, Arrays.toString(builtParameters.getParameters()));
            throw e;
        }
    }


    private void executeListSql(SQLParameters sqlParameters, BSqlHandler bSqlHandler, String name, DatabaseCommonUtil databaseCommonUtil) throws Exception {
        Map<String, Object> finalParams = (Map<String, Object>) StringUtil.objectValueOf(params, jobEnvironment.getParamMap());
        // Unlike executeSql, the unbuilt SQLParameters is passed along with the parameter map,
        // leaving building to executeList, and no extra error log is written here.
        bSqlHandler.executeList(databaseCommonUtil, sqlParameters, finalParams, jobEnvironment);
    }

    @Override
    public void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo) throws Exception {
        this.jobEnvironment = jobEnvironment;
        this.componentInfo = componentInfo;
    }

    @Override
    public void end() throws Exception {
    }

    @Override
    public void success() throws Exception {

    }

    @Override
    public void error(Exception e) throws Exception {

    }

    /**
     * Standalone run: the first script assignment is overwritten, so only the second script is
     * built with the sample parameters. It prints the formatted SQL and its values, then executes
     * it through a new JdbcDao.
     */
    public static void main(String[] args) throws Exception {
        String script = "<script>select * from table1 where a=#{aaa} and eef=#{fff} <if test=\"bbb!=null and bbb!=''\"> and b=#{bbb}</if> and ssf=?  and c like ${qqq}</script>";
        script = "<script>insert into ${targetMidDatabase}.d_person_suicide_way(case_no, ways) select case_no, arrayDistinct(groupArray(way)) from (select case_no,arrayStringConcat(extractAll(arrayJoin(arrayDistinct(extractAll(concat(case_desc, deal_desc), '自刎|以死.{0,5}威胁|自缢|自焚|割腕|割脉|喝.{0,5}敌敌畏|服毒|卧轨|上吊|喝.{0,5}硫酸|喝.{0,5}除草|喝.{0,5}洗衣液|喝.{0,5}消毒液|跳.{0,5}高铁|跳楼|跳桥|跳.{0,5}湖|跳.{0,5}河|跳海|跳江|跳.{0,5}坝|跳.{0,5}水库|跳井|跳.{0,5}塔吊|跳.{0,5}吊塔|投河|投海|投湖|投江|吞.{0,5}刀片|喝酒.{0,5}头孢|喝.{0,5}餐洗净|咬舌|掐自己'))), '自刎|以死|威胁|自缢|自焚|割腕|割脉|敌敌畏|服毒|卧轨|上吊|硫酸|除草|洗衣液|消毒液|高铁|跳楼|跳桥|湖|河|跳海|跳江|坝|水库|跳井|塔吊|跳|吊塔|投河|投海|投湖|投江|吞|刀片|喝酒|头孢|喝|餐洗净|咬舌|掐自己'), '') way from ${targetMidDatabase}.bs_base_case_sequence where 1=1 \n" +
                "    <if test=\"startSequence!=null\">\n" +
                "      and sequence&gt;#{startSequence}\n" +
                "     </if>\n" +
                "     <if test=\"endSequence!=null\">\n" +
                "      and sequence&lt;=#{endSequence}\n" +
                "     </if>\n" +
                "    ) group by case_no;</script>".replaceAll("\\s+|\n|\r", " ");
        BSqlHandler bSqlHandler = new BSqlHandler(new Configuration());
        Map<String, Object> params = new HashMap<>();
        params.put("bbb", "");
        params.put("aaa", "hehehe");
        params.put("qqq", "111");
        params.put("fff", 5555);
        params.put("targetMidDatabase", "database");
        Long start = 111L;
        Long end = null;
        // endSequence is null, so the block guarded by endSequence!=null is dropped and only the
        // lower bound on sequence, 111, is bound.
        params.put("startSequence", start);
        params.put("endSequence", end);
        SQLParameters sqlParameters = bSqlHandler.buildByScript(script, params);
        String sql = sqlParameters.formatSql();
        Object[] parameters = sqlParameters.getParameters();
        System.out.println(sql);
        System.out.println(Arrays.toString(parameters));

        JdbcDaoFace jdbcDaoFace = new JdbcDao();
        jdbcDaoFace.execute(sql, parameters);
    }


    /**
     * Builds the positional value array for a BoundSql using the MyBatis lookup order. An
     * additional parameter wins; a null parameter object gives null; an object with its own type
     * handler is used as the value itself; anything else is read as a property through a
     * MetaObject. OUT-mode mappings leave their slot null, and the PreparedStatement argument is
     * not read.
     */
    public static Object[] setParameters(PreparedStatement ps, BoundSql boundSql, Object parameterObject, Configuration configuration) {
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        System.out.println("parameterMappings " + parameterMappings.size());
        System.out.println("parameterMappings " + parameterMappings);
        Object[] params = null;
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
        if (parameterMappings != null) {
            int size = parameterMappings.size();
            // The array length equals the mapping count, so index i lines up with the i-th
            // placeholder.
            params = new Object[size];
            Object value;
            for (int i = 0; i < size; i++) {
                ParameterMapping parameterMapping = parameterMappings.get(i);
                if (parameterMapping.getMode() != ParameterMode.OUT) {
                    String propertyName = parameterMapping.getProperty();
                    if (boundSql.hasAdditionalParameter(propertyName)) {
                        value = boundSql.getAdditionalParameter(propertyName);
                    } else if (parameterObject == null) {
                        value = null;
                    } else if (typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                        value = parameterObject;
                    } else {
                        // For a map or a bean such as Test, MetaObject reads the property by name;
                        // property bbb, for instance, calls getBbb.
                        MetaObject metaObject = configuration.newMetaObject(parameterObject);
                        value = metaObject.getValue(propertyName);
                    }
                    System.out.println(params.length + " " + i);
                    System.out.println(params + " " + i);
                    params[i] = value;
                }
            }
        }
        return params;
    }


    /**
     * A bean with a bbb getter and setter. Passed to setParameters it has no type handler, so it
     * would be read through MetaObject.
     */
    static class Test {
        private String bbb;

        public String getBbb() {
            return bbb;
        }

        public void setBbb(String bbb) {
            this.bbb = bbb;
        }
    }
}
