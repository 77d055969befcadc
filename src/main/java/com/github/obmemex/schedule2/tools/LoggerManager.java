/*
 * Keeps a per-thread SLF4J logger: createLogger fetches a named logger and binds it to the calling
 * thread, and getLogger returns that binding. Both helpers are private.
 */
package com.github.obmemex.schedule2.tools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerManager{
    private static Map<String, Logger> loggerMap=new HashMap<>();
    private static final Logger logger=LoggerFactory.getLogger(LoggerManager.class);
    private static ThreadLocal<Logger> threadLocal=new ThreadLocal<>();

    private static Logger createLogger(String name){
        Logger logger= LoggerFactory.getLogger(name);
        threadLocal.set(logger);
        return  logger;
    }

    private static Logger getLogger(){

        // Returns null on a thread that has not called createLogger.
        return threadLocal.get();
    }
}
