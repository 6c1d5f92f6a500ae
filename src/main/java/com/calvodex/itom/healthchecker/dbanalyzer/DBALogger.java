/*
 * Sets up a named java.util.logging logger for a DBA run, writing to a rotating file and, for some
 * run types, to the console as well. A single shared instance comes from getInstance, and
 * getLogger first removes the logger's existing handlers before adding new ones. The console
 * handler prints only CONFIG records as the bare message, while the file handler prefixes each
 * record with time, date, source, level and thread.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DBALogger
{
    /**
     * Created lazily on the first getInstance call; the synchronized method keeps concurrent first
     * callers from creating two instances.
     */
    private static DBALogger dbaLogInstance = null;

    protected static synchronized DBALogger getInstance()
    {
        if (dbaLogInstance == null)
        {
            dbaLogInstance = new DBALogger();
        }
        return dbaLogInstance;
    }

    private class ConsoleLogFilter implements Filter
    {
        @Override
        public boolean isLoggable(LogRecord log)
        {
            // The console handler's FINE level would also admit INFO, WARNING and SEVERE records,
            // so this filter narrows console output to CONFIG records only.
            return (log.getLevel() == Level.CONFIG);
        }
    }

    private class ConsoleFormatter extends Formatter
    {
        @Override
        public String format(LogRecord rec)
        {
            StringBuffer message = new StringBuffer();
            message.append(formatMessage(rec));
            // The stack trace follows the message directly; if rendering it fails, the error goes
            // to stderr and the message is still returned.
            if (rec.getThrown() != null)
            {
                try
                {
                    try (StringWriter sw = new StringWriter()) {
                        try (PrintWriter pw = new PrintWriter(sw)) {
                            rec.getThrown().printStackTrace(pw);
                            message.append(sw.toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }

    private class FileFormatter extends Formatter
    {
        @Override
        public String format(LogRecord rec)
        {
            StringBuffer message = new StringBuffer();
            // Time and date come from two separate new Date() calls made while formatting, not
            // from the record's own timestamp, giving a line such as
            // "[hh:mm:ss:SSS]|[MM-dd-yyyy]|[Class.method]|[INFO]|[threadId] : message".
            message.append("[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]" + "|" + "[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]" + "|" + "[" + rec.getSourceClassName() + "." + rec.getSourceMethodName() + "]" + "|" + "[" + rec.getLevel().toString() + "]" + "|" + "[" + rec.getThreadID() + "]" + " : ");
            message.append(formatMessage(rec));
            if (rec.getThrown() != null)
            {
                try
                {
                    try (StringWriter sw = new StringWriter()) {
                        try (PrintWriter pw = new PrintWriter(sw)) {
                            rec.getThrown().printStackTrace(pw);
                            message.append(sw.toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }

    protected synchronized Logger getLogger(String loggerName, String fileName, boolean append, DBAConstants.DBAType dbaType)
    {
        Logger logger = null;
        try
        {
            logger = Logger.getLogger(loggerName);
            // A new set-up (each scheduled period) replaces the handlers of the last, which its
            // run closed.
            for (Handler handler : logger.getHandlers()) {
                handler.close();
                logger.removeHandler(handler);
            }
            // Without this, each record would also go to the root logger's handlers and could be
            // printed twice.
            logger.setUseParentHandlers(false);
            if (isCmdLineLogRequired(dbaType))
            {
                ConsoleHandler consoleHandler = new ConsoleHandler();
                consoleHandler.setLevel(Level.FINE);
                consoleHandler.setFormatter(new ConsoleFormatter());
                consoleHandler.setFilter(new ConsoleLogFilter());
                logger.addHandler(consoleHandler);
            }

            // Rotates over at most 10 files of about 10,000,000 bytes each; with append false an
            // existing file is truncated, and because the count is above 1 a pattern without %g
            // gets the generation number added.
            FileHandler fileHandler = new FileHandler(fileName, 10000000, 10, append);
            fileHandler.setLevel(Level.FINE);
            fileHandler.setFormatter(new FileFormatter());
            logger.setLevel(Level.FINE);
            logger.addHandler(fileHandler);
        }
        catch (Exception e)
        {
            // On failure the logger is returned with only the handlers added so far, or null if
            // the lookup itself threw.
            e.printStackTrace();
        }
        return logger;
    }

    /**
     * Only STANDALONE, BACKUP and DBMIGRATION runs get console output; any other type, such as
     * SCHEDULER or PPM, logs to the file only.
     */
    private boolean isCmdLineLogRequired(DBAConstants.DBAType dbaType){
        Set<DBAConstants.DBAType> cmdLineLogRequiredTypes = new HashSet<>();
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.STANDALONE);
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.BACKUP);
        cmdLineLogRequiredTypes.add(DBAConstants.DBAType.DBMIGRATION);
        return cmdLineLogRequiredTypes.contains(dbaType);
    }

}
