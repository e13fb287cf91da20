package com.braterel.travelsense.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.android.SQLiteAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.android.AndroidContextUtil;

/**
 * Sets logback up in code, once for each app: every logger writes to logcat and to the log
 * database that DBLogReader reads.
 */
public class LoggerManager {
    private static final String DATABASE_NAME = "travelsense_logs.db";
    private static String configuredDatabase;

    /**
     * synchronized so two threads asking for loggers at once cannot configure the context twice.
     */
    public static synchronized Logger getLogger(Class<?> forClass) {
        String database = getDatabasePath();
        // The database lives in the app's own folder, so a new app (or a new test app) is set up
        // again rather than writing into the folder of the one before.
        if (!database.equals(configuredDatabase)) {
            configure(database);
        }
        return LoggerFactory.getLogger(forClass);
    }

    static String getDatabasePath() {
        return new AndroidContextUtil().getDatabasePath(DATABASE_NAME);
    }

    private static void configure(String database) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping the context drops the appenders of an earlier configuration, so each event is
        // written only once.
        context.stop();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // Logcat shows the thread and message. The tag comes from the logger name, abbreviated by
        // logback to about 12 characters.
        encoder.setPattern("[%thread] %msg%n");
        encoder.start();
        PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
        tagEncoder.setContext(context);
        tagEncoder.setPattern("%logger{12}");
        tagEncoder.start();
        LogcatAppender logcat = new LogcatAppender();
        logcat.setContext(context);
        logcat.setEncoder(encoder);
        logcat.setTagEncoder(tagEncoder);
        logcat.start();

        SQLiteAppender sqlite = new SQLiteAppender();
        sqlite.setContext(context);
        sqlite.setFilename(database);
        // logback ignores encoders and appenders that are not started, so every start call is
        // needed.
        sqlite.start();

        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);
        root.addAppender(logcat);
        root.addAppender(sqlite);
        // This is set last, so if configure throws, the next getLogger call tries again.
        configuredDatabase = database;
    }
}
