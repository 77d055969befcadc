/*
 * Records the progress of one scheduled task. Each add, addDebug or addWarn call turns a step name
 * and values into a numbered TaskLogInfo and writes it to a per-task TaskLogger and to the shared
 * "schedule" SLF4J logger. The constructor creates the TaskLogger from the service's local path,
 * the key and the task id, and close stops it. logSize reads the task's log file back so its size
 * and text travel on the same logger object.
 */
package com.github.obmemex.schedule2.listener;

import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.schedule2.api.TaskInfoService;
import com.github.obmemex.schedule2.beans.schedule.TaskInfo;
import com.github.obmemex.schedule2.beans.schedule.TaskLogInfo;
import com.github.obmemex.schedule2.log.TaskLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor {

    private String taskName;
    /**
     * Sequence number for each log entry, starting at 0 and rising by one on every add, addDebug
     * or addWarn call for the life of this instance.
     */
    private int step = 0;
    private String id;
    private TaskLogger logger;
    private static final Logger systemLogger = LoggerFactory.getLogger("schedule");

    public Executor(String taskName, String key, TaskInfoService taskInfoService, TaskInfo taskInfo) {
        this.id = taskInfo.getId();
        this.taskName = taskName;
        logger = TaskLogger.createLogger(taskInfoService.getLocalPath(), key, id);
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void add(String name, Object... values) {
        TaskLogInfo taskLogInfo = createLog(name, values);
        String log = StringUtil.append(taskLogInfo.getName(), "-", taskLogInfo.getValue());
        logger.info(log);
        systemLogger.info("{}-{} ", taskLogInfo.getKey(), log);
        send(taskLogInfo);
    }

    public void addDebug(String name, String... values) {
        TaskLogInfo taskLogInfo = createLog(name, values);
        String log = StringUtil.append(taskLogInfo.getName(), "-", taskLogInfo.getValue());
        logger.debug(log);
        systemLogger.debug("{}-{} ", taskLogInfo.getKey(), log);
        send(taskLogInfo);
    }

    public void addWarn(String name, Object... values) {
        TaskLogInfo taskLogInfo = createLog(name, values);
        String log = StringUtil.append(taskLogInfo.getName(), "-", taskLogInfo.getValue());
        logger.warn(log);
        systemLogger.warn("{}-{} ", taskLogInfo.getKey(), log);
        send(taskLogInfo);
    }

    private TaskLogInfo createLog(String name, Object[] values) {
        // Example: taskName "sync" and id "7" give the key "[sync]-[7] ", which prefixes the line
        // sent to the shared logger.
        String key = StringUtil.append("[", taskName, "]-[", id, "] ");
        String value = StringUtil.joinArray("[", "]", " , ", values);
        return new TaskLogInfo(key, name, value, this.id, this.step++);
    }

    private void send(TaskLogInfo taskLogInfo) {

    }


    public void close() {
        logger.stop();
    }

    public TaskLogger getLogger() {
        return logger;
    }

    public void setLogger(TaskLogger logger) {
        this.logger = logger;
    }



    public TaskLogger logSize() throws Exception {
        String path = logger.getLoggerDir();
        String name = logger.getFileName();
        if (StringUtil.notNull(path) && StringUtil.notNull(name)) {
            // The file is expected at loggerDir/fileName.log; if it is missing or is a directory,
            // the logger comes back with size and text unchanged.
            String fileName = String.join("/", path, name.concat(".log"));
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                long size = file.length();
                // Reads the whole file into memory and decodes it with the platform default
                // charset.
                String text = new String(Files.readAllBytes(Paths.get(fileName)));
                logger.setLogSize(size);
                logger.setText(text);
            }
        }
        return logger;
    }
}
