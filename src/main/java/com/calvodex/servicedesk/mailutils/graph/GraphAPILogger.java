/*
 * Bridges two logging interfaces onto one java.util.logging logger: the Graph SDK sets a level and
 * calls logDebug, logError and log, while OkHttp's logging interceptor calls log for each request
 * and response line. The stored level starts at ERROR.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Sends the Graph SDK's log and the OkHttp request/response log to java.util.logging.
 */
public class GraphAPILogger implements ILogger, HttpLoggingInterceptor.Logger {

    private static final Logger LOGGER = Logger.getLogger(GraphAPILogger.class.getName());

    private LoggerLevel loggingLevel = LoggerLevel.ERROR;

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        loggingLevel = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return loggingLevel;
    }

    @Override
    public void logDebug(String message) {
        // Debug messages reach INFO only when the SDK level is DEBUG; otherwise they go at FINE
        // and show only where this logger allows FINE.
        if (loggingLevel == LoggerLevel.DEBUG) {
            LOGGER.log(Level.INFO, message);
        } else {
            LOGGER.log(Level.FINE, message);
        }
    }

    @Override
    public void logError(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void log(String message) {
        // OkHttp lines always go at INFO, whatever the SDK level.
        LOGGER.log(Level.INFO, message);
    }
}
