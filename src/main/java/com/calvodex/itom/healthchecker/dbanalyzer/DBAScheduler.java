/*
 * Holds one SCHEDULER-type DBAStarter behind a singleton and forwards start and stop requests to
 * it, passing a DBAType of SCHEDULER when starting.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class invokes the scheduler through DBAStarter to perform DB analysis at regular intervals.
 */
public class DBAScheduler {

    private static Logger logger;
    private static DBAScheduler dbaSchedulerInstance = null;
    /**
     * Static, so each constructor call replaces the starter used by every instance.
     */
    private static DBAStarter starter;

    public DBAScheduler()
    {
        starter = new DBAStarter(DBAConstants.DBAType.SCHEDULER);
    }

    public static synchronized DBAScheduler getInstance()
    {
        if (dbaSchedulerInstance == null)
        {
            dbaSchedulerInstance = new DBAScheduler();
        }
        return dbaSchedulerInstance;
    }

    public void invokeScheduler(){

        // Fetched on each invocation; stopScheduler does not log.
        logger = Logger.getLogger("dbanalyzer");
        logger.log(Level.CONFIG, "!!!!************** DBAnalyzer scheduler invoked **************!!!!");
        Properties initializeProps = new Properties();
        initializeProps.put("DBAType",DBAConstants.DBAType.SCHEDULER);

        starter.invokeScheduler(initializeProps);
    }

    public void stopScheduler(){
        starter.stopScheduler();
    }
}
