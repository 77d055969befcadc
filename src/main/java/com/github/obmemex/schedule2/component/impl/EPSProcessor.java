/*
 * Runs a data extraction step for one table. execute looks up the table configuration by the
 * tableId parameter, opens a DAO on the origin database, builds one reader plus one writer per
 * writer entry, and lets the reader push data through an EpsWriterManager. init only stores the
 * environment and component info, so it must come before execute. success calls end on the reader
 * that execute created, so it relies on execute having run.
 */
package com.github.obmemex.schedule2.component.impl;

import com.alibaba.fastjson2.JSONObject;
import com.github.obmemex.core.exception.SysException;
import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.bean.DataBaseBean;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.beans.task.ComponentInfo;
import com.github.obmemex.schedule2.beans.task.EpsWriterInfo;
import com.github.obmemex.schedule2.beans.task.EpsWriterManager;
import com.github.obmemex.schedule2.beans.task.JobEnvironment;
import com.github.obmemex.schedule2.beans.task.TableInfo;
import com.github.obmemex.schedule2.component.ComponentProcessor;
import com.github.obmemex.schedule2.eps.EPSFactory;
import com.github.obmemex.schedule2.eps.reader.EPSReader;
import com.github.obmemex.schedule2.eps.writer.EPSWriter;

import java.util.ArrayList;
import java.util.List;

public class EPSProcessor implements ComponentProcessor {
    private TableInfo tableInfo;
    private JobEnvironment jobEnvironment;
    private JdbcDaoFace originJdbcDao;
    private EPSReader epsReader;
    private ComponentInfo componentInfo;

    @Override
    public void execute() throws Exception {
        JSONObject componentParams = componentInfo.getComponentParams();
        String tableId = componentParams.getString("tableId");
        // A missing tableId stops the step with an exception naming the component, before any
        // lookup or connection is made.
        if (StringUtil.isNull(tableId)) {
            throw new SysException("未添加数据抽取配置 " + componentInfo.getComponentName() + " " + componentInfo.getName());
        }
        String tableTemplate = componentParams.getString("tableTemplate");

        tableInfo = jobEnvironment.getTaskInfoService().tableInfo(tableId);
        // The writer infos are gathered before initParam runs and before the template is set. The
        // reader and writers below are created only after both calls.
        List<EpsWriterInfo> epsWriterInfos = tableInfo.writer(componentParams);
        tableInfo.initParam();
        tableInfo.setTableTemplate(tableTemplate);

        String originDBID = tableInfo.getOriginDB(componentParams);
        DataBaseBean originDB = jobEnvironment.loadDataBaseInfo(originDBID);
        originJdbcDao = jobEnvironment.createJdbcDao(originDB);

        // The reader and every writer share the same TableInfo instance. Each EpsWriterInfo yields
        // its own writer, so an empty writer list gives a manager with no writers.
        epsReader = EPSFactory.createReader(tableInfo, originDB, originJdbcDao, jobEnvironment, componentParams);
        List<EPSWriter> writers = new ArrayList<>();
        for (EpsWriterInfo epsWriterInfo : epsWriterInfos) {
            EPSWriter epsWriter = EPSFactory.createWriter(tableInfo, epsWriterInfo, jobEnvironment);
            writers.add(epsWriter);
        }
        EpsWriterManager epsWriterManager = new EpsWriterManager(writers);
        epsReader.readData(epsWriterManager);
    }

    @Override
    public void init(JobEnvironment jobEnvironment, ComponentInfo componentInfo) throws Exception {
        this.componentInfo = componentInfo;
        this.jobEnvironment = jobEnvironment;
    }

    @Override
    public void end() throws Exception {

    }

    @Override
    public void success() throws Exception {
        epsReader.end();
    }

    @Override
    public void error(Exception e) throws Exception {

    }

    /**
     * Returns the compare value when the task runs as THREAD and the sjc value otherwise. It reads
     * tableInfo, so it only works after execute has set that field.
     */
    protected String times() {
        String time;
        if ("THREAD".equals(jobEnvironment.taskRunningType())) {
            time = tableInfo.getCompare();
        } else {
            time = tableInfo.getSjc();
        }
        return time;
    }
}
