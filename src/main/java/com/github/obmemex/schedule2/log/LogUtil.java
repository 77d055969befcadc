/*
 * Builds log4j2 loggers at run time, one per name, each writing to its own rolling file under a
 * given directory. getLogger checks the shared configuration under a lock and calls start only for
 * names not yet registered. start adds a file appender and a console appender and registers two
 * logger configs, one named after the logger and one with a "Console" suffix. stop removes the
 * file half for a name, and main runs the flow against a dated directory.
 */
package com.github.obmemex.schedule2.log;

import java.io.File;
import java.time.LocalDateTime;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LogUtil {

    private static final String LOGDIR = "/logs";
    /**
     * The context and its configuration are shared by every method here; appenders and loggers
     * added to CONFIG take effect only after CTX.updateLoggers.
     */
    private static final LoggerContext CTX = (LoggerContext) LogManager.getContext(false);
    private static final Configuration CONFIG = CTX.getConfiguration();


    private static void start(String path,String loggerName) {
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(CONFIG).withPattern("%date{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n").build();
        // Rolls the file once it reaches 1024 MB; the archive name carries the date and a counter,
        // and the strategy keeps counters up to 30.
        SizeBasedTriggeringPolicy tp = SizeBasedTriggeringPolicy.createPolicy("1024 MB");
        CompositeTriggeringPolicy policyComposite = CompositeTriggeringPolicy.createPolicy(tp);
        // Example on a Unix-like system: path "/var/app" and name "job1" give the live file
        // /var/app/job1.log and gzip archives named /var/app/job1.<date>.<n>.log.gz.
        String loggerDir = String.join(File.separator,path, loggerName);
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax("30").withConfig(CONFIG).build();
        ThresholdFilter infoFilter = ThresholdFilter.createFilter(Level.INFO, Filter.Result.ACCEPT, Filter.Result.DENY);
        ThresholdFilter debugFilter = ThresholdFilter.createFilter(Level.DEBUG, Filter.Result.ACCEPT, Filter.Result.DENY);
        ThresholdFilter errorFilter = ThresholdFilter.createFilter(Level.ERROR, Filter.Result.ACCEPT, Filter.Result.NEUTRAL);
        RollingFileAppender appender = RollingFileAppender.newBuilder().withFileName(loggerDir +".log").withFilePattern(loggerDir + ".%d{yyyy-MM-dd}.%i.log.gz").withAppend(true).withPolicy(policyComposite).withStrategy(strategy)
                .setName(loggerName).setFilter(infoFilter).setFilter(errorFilter).setFilter(debugFilter).setLayout(layout).setConfiguration(CONFIG).build();
        appender.start();
        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder().setName(loggerName + "Console").setFilter(infoFilter).setFilter(errorFilter).setLayout(layout).setConfiguration(CONFIG).setTarget(ConsoleAppender.Target.SYSTEM_OUT).build();
        consoleAppender.start();
        CONFIG.addAppender(appender);
        CONFIG.addAppender(consoleAppender);

        // Additivity is false, so this logger's events reach only its file appender and not parent
        // loggers; console output goes through the separate logger named loggerName plus
        // "Console".
        LoggerConfig loggerConfig = new LoggerConfig(loggerName, Level.ALL, false);
        loggerConfig.addAppender(appender, Level.ALL, null);
        CONFIG.addLogger(loggerName, loggerConfig);

        LoggerConfig consoleLoggerConfig = new LoggerConfig(loggerName + "Console", Level.ALL, false);
        consoleLoggerConfig.addAppender(consoleAppender, Level.ALL, null);
        CONFIG.addLogger(loggerName + "Console", consoleLoggerConfig);

        // Without this call, existing Logger objects keep the old configuration and the new
        // appenders go unused.
        CTX.updateLoggers();

    }

    public static void stop(String loggerName) {
        // Locks on CONFIG like getLogger, so removal and registration of names never interleave.
        synchronized (CONFIG) {
            CONFIG.getAppender(loggerName).stop();
            CONFIG.getLoggerConfig(loggerName).removeAppender(loggerName);
            CONFIG.removeLogger(loggerName);

            CTX.updateLoggers();
        }
    }

    public static Logger getLogger(String path, String loggerName) {
        synchronized (CONFIG) {
            // Only unregistered names are set up, so a second call with the same name reuses the
            // existing appenders and ignores the path argument.
            if(!CONFIG.getLoggers().containsKey(loggerName)) {
                start(path, loggerName);
            }
        }
        return LogManager.getLogger(loggerName);
    }

    public static void main(String[] args) {
        LocalDateTime localDateTime = LocalDateTime.now();
        String year = String.valueOf(localDateTime.getYear());
        String month = String.valueOf(localDateTime.getMonthValue());
        String day = String.valueOf(localDateTime.getDayOfMonth());
        String loggerDir = String.join(File.separator,"/mnt", LOGDIR, year, month, day);
        // The first call registers both test1 and test1Console, so the second call finds
        // test1Console already present and just returns its logger, which writes to standard
        // output.
        Logger logger = getLogger(loggerDir, "test1");
        Logger logger1 = getLogger(loggerDir,"test1Console");
        logger.info("11111111");
        logger.debug("1122222");
        logger1.info("333333333");
        logger1.debug("33444444");
        System.out.println(logger);
        System.out.println(logger1);
        System.out.println(logger1.equals(logger));
        System.out.println(localDateTime.getYear());
        System.out.println(localDateTime.getMonthValue());
        System.out.println(localDateTime.getDayOfMonth());
    }
}
