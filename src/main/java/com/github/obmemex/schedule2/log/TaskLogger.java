/*
 * Wraps a log4j Logger that LogUtil opens for the folder and a file name of key and run id joined
 * by a dash, e.g. "load-7". createLogger is the only place that sets the folder, name and logger;
 * info, debug and warn write through it, and stop hands the same name to LogUtil. taskId, logSize
 * and text start unset and are filled by callers; the example host's saveLog reads taskId and
 * text.
 */
package com.github.obmemex.schedule2.log;

import org.apache.logging.log4j.Logger;

/**
 * A run's own log file, "<loggerDir>/<fileName>.log", written through LogUtil. The file name
 * holds the run id, so each run registers its own logger.
 */
public class TaskLogger {
    private String loggerDir;
    private String fileName;
    private String taskId;
    private long logSize;
    private String text;
    private Logger logger;

    public static TaskLogger createLogger(String localPath, String key, String id) {
        TaskLogger taskLogger = new TaskLogger();
        taskLogger.loggerDir = localPath;
        taskLogger.fileName = String.join("-", key, id);
        taskLogger.logger = LogUtil.getLogger(localPath, taskLogger.fileName);
        return taskLogger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void stop() {
        LogUtil.stop(fileName);
    }

    public String getLoggerDir() {
        return loggerDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getLogSize() {
        return logSize;
    }

    public void setLogSize(long logSize) {
        this.logSize = logSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
